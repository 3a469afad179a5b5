package com.cylara.news.weather.interactiveradar

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylara.news.core.extensions.dpToPx
import com.wsi.mapsdk.map.WSIMapCalloutInfoList
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.map.WSIMapViewDelegate

/** Shows the map's callout for a tapped place as a text box in [container], one at a time. */
class NbcGeoCallOutView(private val container: ViewGroup) : WSIMapViewDelegate {
    override fun onOpenGeoCalloutView(mapView: WSIMapView, infoList: WSIMapCalloutInfoList, data: Any?): View? {
        if (infoList.items.isEmpty()) return null
        val callout = TextView(container.context).apply {
            text = infoList.items.joinToString("\n")
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(8.dpToPx(), 4.dpToPx(), 8.dpToPx(), 4.dpToPx())
        }
        container.removeAllViews()
        container.addView(callout)
        return callout
    }

    override fun onDismissGeoCalloutView(view: View, data: Any?) {
        container.removeView(view)
    }
}
