// Stand-in for the WSI map SDK, written from the project's callers.
package com.wsi.mapsdk.map

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.weather.pangea.geom.LatLng
import com.wsi.mapsdk.radar.RadarStatusManager
import com.wsi.mapsdk.radar.SmartRadarManager

fun interface OnWSIMapViewReadyCallback {
    fun onWSIMapViewReady(mapView: WSIMapView)
}

/** The texts of the features under a tap: here the names of the geo overlays that are on. */
class WSIMapCalloutInfoList(val items: List<String>)

/** Shows and hides the callout of a tapped place. */
interface WSIMapViewDelegate {
    fun onOpenGeoCalloutView(mapView: WSIMapView, infoList: WSIMapCalloutInfoList, data: Any?): View?

    fun onDismissGeoCalloutView(view: View, data: Any?)
}

class WSIMapViewController internal constructor(private val map: WSIMap) {
    fun setRasterLayerFrameLoopingLimit(fast: Int, slow: Int) {
        map.loopingLimits = fast to slow
    }
}

/**
 * The map view. It draws no map: the map type only colours its background. It is ready after
 * onCreate, which posts the ready callback; a tap opens or closes the geo callout.
 */
class WSIMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val wsiMap = WSIMap(this)
    val wsiMapViewController = WSIMapViewController(wsiMap)
    val radarStatusManager = RadarStatusManager(wsiMap)
    val smartRadarManager = SmartRadarManager(wsiMap, radarStatusManager)
    var isReady = false
        private set
    private var readyCallback: OnWSIMapViewReadyCallback? = null
    private var delegate: WSIMapViewDelegate? = null
    private var callout: View? = null

    init {
        setOnClickListener { toggleCallout() }
    }

    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getDoubleArray(KEY_CAMERA)?.let { wsiMap.camera = LatLng(it[0], it[1]) to it[2] }
        isReady = true
        Handler(Looper.getMainLooper()).post { if (isReady) readyCallback?.onWSIMapViewReady(this) }
    }

    fun onResume() = wsiMap.resume()

    fun onPause() = wsiMap.pause()

    fun onSaveInstanceState(outState: Bundle) {
        val (target, zoom) = wsiMap.camera
        outState.putDoubleArray(KEY_CAMERA, doubleArrayOf(target.latitude, target.longitude, zoom))
    }

    fun onDestroy() {
        isReady = false
        readyCallback = null
        smartRadarManager.stop()
        wsiMap.release()
    }

    fun setOnMapReadyCallback(callback: OnWSIMapViewReadyCallback) {
        readyCallback = callback
    }

    fun setDelegate(delegate: WSIMapViewDelegate?) {
        this.delegate = delegate
    }

    private fun toggleCallout() {
        val open = callout
        callout = null
        if (open != null) {
            delegate?.onDismissGeoCalloutView(open, null)
            return
        }
        val names = wsiMap.allGeoOverlays.filter { it.isTurnedOn(this) }.map { it.name }
        if (names.isNotEmpty()) callout = delegate?.onOpenGeoCalloutView(this, WSIMapCalloutInfoList(names), null)
    }

    companion object {
        private const val KEY_CAMERA = "wsi_map_camera"
        private var apiKey: String? = null

        /** Authorizes every map view with the key of the app's map SDK account. */
        @JvmStatic
        fun authorize(key: String) {
            apiKey = key
        }

        @JvmStatic
        fun isAuthorized() = !apiKey.isNullOrEmpty()
    }
}
