/*
 * Fragment base that inflates its given layout and reads the tablet flag from a boolean resource.
 */
package com.cylara.news.onboarding

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.cylara.news.home.R

open class BaseLayoutFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    fun isTablet(): Boolean = resources.getBoolean(R.bool.is_tablet)
}
