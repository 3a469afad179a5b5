package com.cylara.news.weather.settings

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.cylara.news.home.R

open class BaseSettingsFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    fun isTablet(): Boolean = resources.getBoolean(R.bool.is_tablet)

    /** Called by the weather screen once the settings panel has been put on screen. */
    open fun onDisplayed() {
    }
}
