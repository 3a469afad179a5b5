package com.cylara.news.weather.interactiveradar

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.wsi.mapsdk.map.WSIMapView

/** Authorizes the map SDK and passes the view lifecycle's resume and pause on to the map view. */
class WsiMapLifeCycleManager : DefaultLifecycleObserver {
    private var mapView: WSIMapView? = null

    fun initialize(context: Context, config: String) {
        WSIMapView.authorize(config)
    }

    fun setMapView(mapView: WSIMapView) {
        this.mapView = mapView
    }

    override fun onResume(owner: LifecycleOwner) {
        mapView?.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        mapView?.onPause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        mapView = null
    }
}
