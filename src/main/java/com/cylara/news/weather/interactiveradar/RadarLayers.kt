package com.cylara.news.weather.interactiveradar

import android.content.Context
import androidx.core.content.ContextCompat
import com.cylara.news.home.R
import com.cylara.news.network.model.config.RadarSite
import com.weather.pangea.geom.LatLng
import com.weather.pangea.map.camera.CancelableCallback
import com.weather.pangea.model.overlay.Anchor
import com.weather.pangea.model.overlay.IconBuilder
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView

private const val LAYER_PREFIX = "wsi_Layer"
private const val LAYER_CHIPS = 4

/**
 * Every layer the user can pick: live radar (the default layer with smart radar), then the map's
 * layers. Radar sites' own layers are reached through live radar only.
 */
fun selectableLayers(mapView: WSIMapView, context: Context, radars: List<RadarSite>?): List<RadarLayerItem> {
    val siteLayers = radars.orEmpty().mapNotNull { it.layerName }
    val names = listOf(context.getString(R.string.live_radar)) +
        mapView.wsiMap.availableRasterLayers.map { it.name }.filterNot { it in siteLayers }
    return names.map { RadarLayerItem(it, getLayerTitle(context, LAYER_PREFIX, it), getLayerIcon(it)) }
}

/** The chips shown over the map: the first few selectable layers. */
fun createLayerList(
    mapView: WSIMapView,
    context: Context,
    radars: List<RadarSite>?,
    selectedLayer: String,
): MutableList<RadarLayerItem> = selectableLayers(mapView, context, radars).take(LAYER_CHIPS).toMutableList()

fun getLayerTitle(context: Context, prefix: String, layerName: String): String =
    AnalyticsParams.getParam(context, prefix, layerName)

fun getLayerIcon(layerName: String): Int =
    if (layerName.contains("Radar", ignoreCase = true)) R.drawable.ic_layer_radar else R.drawable.ic_layer

/** Gives smart radar the station's radar sites; each brings its own raster layer. */
fun addRadarSites(mapView: WSIMapView, radars: List<RadarSite>?) {
    radars?.forEach { site ->
        val siteId = site.siteId ?: return@forEach
        val layerName = site.layerName ?: return@forEach
        mapView.smartRadarManager.addRadarSite(siteId, layerName)
    }
}

fun addLocationMarker(map: WSIMap, position: LatLng, isCurrentLocation: Boolean): WSIMarkerView? {
    val icon = if (isCurrentLocation) R.drawable.ic_location_marker_current else R.drawable.ic_location_marker
    val drawable = ContextCompat.getDrawable(map.context, icon) ?: return null
    return map.addMarker(position, IconBuilder(drawable).setAnchor(Anchor.CENTER).build())
}

fun animateCamera(map: WSIMap, position: LatLng, zoom: Double, callback: CancelableCallback) =
    map.animateCamera(position, zoom, callback)
