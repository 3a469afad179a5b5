package com.cylara.news.radar

import com.cylara.news.home.R
import com.cylara.news.network.model.config.RadarSite
import com.cylara.news.weather.interactiveradar.addRadarSites
import com.cylara.news.weather.interactiveradar.createLayerList
import com.wsi.mapsdk.map.WSIMapView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the radar jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RadarRulesTest {
    @Test
    fun layerChipsStartWithLiveRadarAndLeaveRadarSiteLayersOut() {
        val context = RuntimeEnvironment.getApplication()
        val mapView = WSIMapView(context)
        val sites = listOf(RadarSite("KLOT", "RadarKLOT", "fixed"))
        addRadarSites(mapView, sites)
        val chips = createLayerList(mapView, context, sites, "")
        assertEquals(listOf("Live Radar", "wsisdk_LayerRadar", "RadarOverSatellite", "Temperature"), chips.map { it.name })
        assertEquals(listOf("Live Radar", "Radar", "Radar + Satellite", "Temperature"), chips.map { it.title })
        assertEquals(listOf(R.drawable.ic_layer_radar, R.drawable.ic_layer_radar, R.drawable.ic_layer_radar, R.drawable.ic_layer), chips.map { it.icon })
    }
}
