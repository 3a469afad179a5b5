package com.cylara.news.weather.interactiveradar

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import android.widget.RadioGroup
import com.cylara.news.home.R
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIMapView

/** Picks the map's time display mode: past, future or both. Hidden while no layer is active. */
class TimelineSelectorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RadioGroup(context, attrs) {
    private val modes = mapOf(
        WSIMapRasterLayerTimeDisplayMode.PAST to R.string.timeline_past,
        WSIMapRasterLayerTimeDisplayMode.FUTURE to R.string.timeline_future,
        WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE to R.string.timeline_both,
    ).map { (mode, title) -> mode to RadioButton(context).apply { id = generateViewId(); setText(title) } }
    private var syncing = false

    var wsiMapView: WSIMapView? = null
        set(value) {
            field = value
            sync()
        }

    init {
        orientation = HORIZONTAL
        modes.forEach { addView(it.second) }
        setOnCheckedChangeListener { _, checkedId ->
            val mode = modes.firstOrNull { it.second.id == checkedId }?.first
            if (!syncing && mode != null) wsiMapView?.wsiMap?.activeRasterLayerTimeDisplayMode = mode
        }
    }

    fun setLayer(layer: WSIMapRasterLayer?) {
        visibility = if (layer == null) GONE else VISIBLE
        sync()
    }

    private fun sync() {
        val mode = wsiMapView?.wsiMap?.activeRasterLayerTimeDisplayMode ?: return
        syncing = true
        check(modes.first { it.first == mode }.second.id)
        syncing = false
    }
}
