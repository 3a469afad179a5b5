/*
 * Builds, in code, a horizontal strip of a fixed-width brand image followed by three equal-width
 * text tabs. A tab click goes through select, which restyles all three tabs, and then calls the
 * matching SelectionListener method. reset uses the same select path but notifies no one. The
 * count setters rebuild the alert and closing labels from string resources.
 */
package com.cylara.news.weather.forecast

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylara.news.home.R
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The tab strip above the forecast: the brand image, then the forecast tab (default), the weather
 * alerts tab (primary) and the school closings tab (secondary). A tap selects the tab and tells the
 * [SelectionListener].
 */
class WeatherAlertsTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface SelectionListener {
        fun onPrimarySelected()
        fun onSecondarySelected()
        fun onDefaultSelected()
    }

    private val brandImage = SimpleDraweeView(context)
    /**
     * Property initializers run in order before init, so the three tabs are already in the layout
     * before the brand image is added.
     */
    private val defaultTab = addTab(context.getString(R.string.forecast_tab_forecast)) { it.onDefaultSelected() }
    private val primaryTab = addTab("") { it.onPrimarySelected() }
    private val secondaryTab = addTab("") { it.onSecondarySelected() }
    private var listener: SelectionListener? = null

    init {
        orientation = HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.forecast_tab_background))
        val size = resources.getDimensionPixelSize(R.dimen.forecast_brand_width)
        // Index 0 places the image ahead of the tabs that the property initializers added.
        addView(brandImage, 0, LayoutParams(size, LayoutParams.MATCH_PARENT))
        brandImage.visibility = GONE
        brandImage.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        // The alert tabs start with empty text, so these calls give them their first labels, with
        // a count of 0.
        setWeatherAlertsCount(0)
        setSchoolClosingAlertsCount(0)
        reset()
    }

    private fun addTab(text: String, notify: (SelectionListener) -> Unit) = TextView(context).also { tab ->
        tab.text = text
        tab.gravity = Gravity.CENTER
        tab.setOnClickListener {
            // Selection happens before the listener is called, so the listener already sees this
            // tab styled as selected.
            select(tab)
            listener?.let(notify)
        }
        // Zero width with weight 1 splits the space left after the brand image equally among the
        // three tabs. When the image is GONE, they share the whole strip.
        addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    private fun select(selected: TextView) {
        for (tab in listOf(defaultTab, primaryTab, secondaryTab)) {
            tab.isSelected = tab == selected
            tab.setTypeface(null, if (tab == selected) Typeface.BOLD else Typeface.NORMAL)
            tab.setTextColor(ContextCompat.getColor(context,
                if (tab == selected) R.color.forecast_tab_selected else R.color.forecast_tab_text))
        }
    }

    fun setWeatherAlertsCount(count: Int) {
        primaryTab.text = context.getString(R.string.forecast_tab_alerts, count)
    }

    fun setSchoolClosingAlertsCount(count: Int) {
        secondaryTab.text = context.getString(R.string.forecast_tab_closings, count)
    }

    /** A null URL hides the brand image. */
    fun setBrandImageUrl(url: String?) {
        // An empty URL also hides the image.
        brandImage.visibility = if (url.isNullOrEmpty()) GONE else VISIBLE
        brandImage.setImageURI(url)
    }

    fun setSelectionListener(l: SelectionListener) {
        listener = l
    }

    /** Selects the forecast tab again without telling the listener. */
    fun reset() {
        select(defaultTab)
    }
}
