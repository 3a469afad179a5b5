// Stand-in for the WSI map SDK, written from the project's callers.
package com.wsi.mapsdk.radar

import android.os.Handler
import android.os.Looper
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView

/** A radar site is online when the map offers its raster layer. */
class RadarStatus(@JvmField val site: String, val isOnline: Boolean) {
    override fun toString() = "$site:${if (isOnline) "online" else "offline"}"
}

data class StatusMsg(val message: String)

/** Loads the status of radar sites on the next main-loop turn. */
class RadarStatusManager internal constructor(private val map: WSIMap) {
    private val handler = Handler(Looper.getMainLooper())

    internal fun load(sites: Map<String, String>, onLoaded: (List<RadarStatus>) -> Unit) {
        handler.post {
            onLoaded(sites.map { (site, layer) -> RadarStatus(site, map.availableRasterLayers.any { it.name == layer }) })
        }
    }

    fun stop() = handler.removeCallbacksAndMessages(null)
}

/**
 * While enabled, shows the first online radar site's layer (else the default raster) and a marker
 * for each site, asking the listener for each one.
 */
class SmartRadarManager internal constructor(private val map: WSIMap, private val statusManager: RadarStatusManager) {
    interface OnSmartRadarListener {
        fun onStatusChanged(radarStatus: Collection<RadarStatus>)

        fun onSetMarker(marker: WSIMarkerView, radarStatus: RadarStatus, isActive: Boolean, isNow: Boolean): Boolean

        fun onStatusLoaded(radarStatus: Collection<RadarStatus>)

        fun onStatusError(statusMsg: StatusMsg)

        fun onShowMarkers(smartRadarManager: SmartRadarManager, wsiMap: WSIMap): Boolean

        fun onShowMarkerInfo(wsiMapView: WSIMapView, marker: WSIMarkerView, i: Int)
    }

    private var listener: OnSmartRadarListener? = null
    private val sites = LinkedHashMap<String, String>()
    private val markers = mutableListOf<WSIMarkerView>()
    private var defaultRaster: String? = null
    private var enabled = false

    fun setOnSmartRadarListener(listener: OnSmartRadarListener?) {
        this.listener = listener
    }

    fun setDefaultRaster(layerName: String) {
        defaultRaster = layerName
    }

    /** Registers a site and adds its raster layer to the map. */
    fun addRadarSite(siteId: String, layerName: String) {
        sites[siteId] = layerName
        map.addRasterLayer(layerName)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        statusManager.stop()
        markers.forEach { map.removeMarker(it) }
        markers.clear()
        if (enabled) statusManager.load(sites, ::show)
    }

    fun stop() = setEnabled(false)

    private fun show(statuses: List<RadarStatus>) {
        val active = statuses.firstOrNull { it.isOnline }
        val layerName = active?.let { sites[it.site] } ?: defaultRaster
        map.availableRasterLayers.firstOrNull { it.name == layerName }?.let { map.setActiveRasterLayer(it, map.view) }
        val listener = listener ?: return
        if (statuses.isEmpty()) return listener.onStatusError(StatusMsg("no radar sites"))
        if (listener.onShowMarkers(this, map)) {
            statuses.forEach {
                val marker = WSIMarkerView(null)
                if (listener.onSetMarker(marker, it, it === active, true)) markers += map.addMarker(marker)
            }
        }
        listener.onStatusLoaded(statuses)
    }
}
