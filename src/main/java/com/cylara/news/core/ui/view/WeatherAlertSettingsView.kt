/*
 * Inflates a weather-alert settings layout into this FrameLayout and applies a title and a shared
 * row height from XML attributes. The height falls back to a dimension resource when the attribute
 * is absent. Clicks on the permission button go to the most recently set listener, and the view
 * model is handed to the data binding.
 */
package com.cylara.news.core.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.cylara.news.home.R
import com.cylara.news.home.databinding.WeatherAlertSettingsBinding
import com.cylara.news.weather.settings.WeatherAlertViewModel

/**
 * Configuration view for Weather alert permissions
 *
 */
class WeatherAlertSettingsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding: WeatherAlertSettingsBinding
    private var permissionListener: OnClickListener? = null

    init {
        // The inflated layout is attached directly as a child of this view.
        binding = WeatherAlertSettingsBinding.inflate(LayoutInflater.from(context), this, true)
        with(context.obtainStyledAttributes(attrs, R.styleable.WeatherAlertSettingsView, 0, 0)) {
            setTitle(getString(R.styleable.WeatherAlertSettingsView_title))
            setAlertViewHeight(
                getDimensionPixelSize(
                    R.styleable.WeatherAlertSettingsView_alertViewHeight,
                    context.resources.getDimensionPixelSize(R.dimen.weather_alert_settings_view_height_default)
                )
            )
            recycle()
        }
    }

    private fun setTitle(title: String?) {
       binding.title.text = title
    }

    /**
     * The same height goes to the lightning, severe-weather and precipitation rows; reassigning
     * layoutParams makes each row lay out again.
     */
    fun setAlertViewHeight(height: Int) {
        binding.lightning.apply {
            layoutParams = layoutParams.apply { this.height = height }
        }
        binding.severeWeather.apply {
            layoutParams = layoutParams.apply { this.height = height }
        }
        binding.precipitation.apply {
            layoutParams = layoutParams.apply { this.height = height }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Clicks are always routed through onPermissionClick, so a listener set before or after
        // inflation both receive them.
        binding.permissionButton.setOnClickListener { onPermissionClick(it) }
    }

    fun setPermissionListener(listener: OnClickListener) {
        permissionListener = listener
    }

    fun setViewModel(viewModel: WeatherAlertViewModel) {
        binding.viewModel = viewModel
    }

    private fun onPermissionClick(view: View) {
        // With no listener set, the click is ignored.
        permissionListener?.onClick(view)
    }
}
