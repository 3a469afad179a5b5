/*
 * Fragment base for weather screens that inflates its layout, reads the tablet flag from resources
 * and tells whether its view currently exists.
 */
package com.cylara.news.weather

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.cylara.news.home.R

open class BaseWeatherFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    fun isTablet(): Boolean = resources.getBoolean(R.bool.is_tablet)

    /** True between onCreateView and onDestroyView. */
    fun isViewAlive(): Boolean = view != null
}
