package com.cylara.news.radar

import android.Manifest
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.AppHarness
import com.cylara.news.MainActivity
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.weather.LocationPermissionDialogFragment
import com.cylara.news.weather.LocationViewModel
import com.cylara.news.weather.WeatherFragment
import com.cylara.news.weather.interactiveradar.RadarSeekBar
import com.cylara.news.weather.interactiveradar.RadarTimeLineView
import com.cylara.news.weather.interactiveradar.settings.MapLayerSettingsFragment
import com.cylara.news.weather.settings.LocationSettingsFragment
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.material.bottomsheet.BottomSheetBehavior as Sheet
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HALF_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.weather.pangea.geom.LatLng
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode.LOOPING
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode.STATIC
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/** The weather screen's radar jobs, each run from the app's start. */
@RunWith(RobolectricTestRunner::class)
class RadarScreenTest {
    private val tracked = mutableListOf<String>()
    private val tracker = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (message.startsWith("action") || message.startsWith("swipe")) tracked += message
        }
    }
    private lateinit var activity: MainActivity
    private val screen get() = AppHarness.weatherFragment(activity)!!
    private val view get() = screen.requireView()
    private val mapView get() = view.findViewById<WSIMapView>(R.id.mapView)
    private val map: WSIMap get() = mapView.wsiMap
    private val sheet get() = Sheet.from(view.findViewById<View>(R.id.weatherForecast))
    private val navHidden get() = activity.findViewById<View>(R.id.bottomNavigation).let { it.translationY == it.height.toFloat() }

    @Before fun track() = Timber.plant(tracker)

    @After fun untrack() = Timber.uproot(tracker)

    private fun start() {
        activity = AppHarness.launchToForecast()
        idle()
    }

    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun click(id: Int, root: View = view) = root.findViewById<View>(id).performClick().also { idle() }

    private fun tap(root: View, text: String) = views(root).filterIsInstance<TextView>().first { it.text == text }.performClick().also { idle() }

    private fun shown(id: Int) = view.findViewById<View>(id).isShown

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun name(d: Drawable?) = d?.let { activity.resources.getResourceEntryName(shadowOf(it).createdFromResId) }

    private fun gpsIcon() = view.findViewById<View>(R.id.currentLocation).background

    private fun locationMarkers() = map.markers.mapNotNull { it.position }

    private fun timeline() = view.findViewById<View>(R.id.motionLayout).findViewById<View>(R.id.radarTimeLine)

    private fun chips() = AppHarness.shownTexts(view.findViewById(R.id.layerList))

    private fun fullScreen() {
        sheet.state = STATE_COLLAPSED
        idle()
        click(R.id.fullScreen)
    }

    private fun moveMarketTo(lat: Double, lon: Double) {
        val locations = ViewModelProvider(activity)[LocationViewModel::class.java]
        locations.selectLocation(locations.locations.value!!.first { it.type == ConfigEntity.TYPE_MARKET }.copy(latitude = lat, longitude = lon))
        AppHarness.idleUntil("the market") { map.camera.first == LatLng(lat, lon) }
        idle()
    }

    @Test
    fun eachSelectedLocationIsCentredWithOneMarkerAndItsWeather() {
        start()
        assertEquals(LatLng(AppHarness.CHICAGO_LAT, AppHarness.CHICAGO_LON) to 9.5, map.camera)
        assertEquals(listOf(LatLng(AppHarness.CHICAGO_LAT, AppHarness.CHICAGO_LON)), locationMarkers())
        assertEquals("ic_gps_selected", name(gpsIcon()))

        moveMarketTo(43.0389, -87.9065)
        assertEquals(9.5, map.camera.second, 0.0)
        assertEquals(listOf(LatLng(43.0389, -87.9065)), locationMarkers())
        assertEquals("ic_gps_unselected", name(gpsIcon()))
        AppHarness.idleUntil("its weather") { AppHarness.text(activity, R.id.forecast_current_temperature).startsWith("66") }
    }

    @Test
    fun gpsButtonRecentresOrRequestsTheDeviceLocation() {
        start()
        moveMarketTo(40.0, -88.0)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        click(R.id.currentLocation)
        assertTrue((gpsIcon() as AnimationDrawable).isRunning)
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { -1 })
        idle()
        assertNotNull(screen.childFragmentManager.findFragmentByTag(LocationPermissionDialogFragment.TAG))
        assertEquals("ic_gps_unselected", name(gpsIcon()))

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        click(R.id.currentLocation)
        AppHarness.idleUntil("the device location") { locationMarkers() == listOf(LatLng(AppHarness.CHICAGO_LAT, AppHarness.CHICAGO_LON)) }
        idle()
        assertEquals("ic_gps_selected", name(gpsIcon()))

        map.animateCamera(LatLng(1.0, 2.0), 3.0, null)
        click(R.id.currentLocation)
        assertEquals(LatLng(AppHarness.CHICAGO_LAT, AppHarness.CHICAGO_LON) to 9.5, map.camera)
    }

    @Test
    fun locationsButtonOpensLocationSettingsInTheSheet() {
        start()
        click(R.id.locations)
        assertTrue(screen.childFragmentManager.findFragmentById(R.id.fragmentContainer) is LocationSettingsFragment)
        assertEquals(STATE_EXPANDED, Sheet.from(view.findViewById<View>(R.id.fragmentContainer)).state)
        assertTrue(navHidden)
    }

    @Test
    fun layerChipsAndMapSettingsChooseWhatTheMapShows() {
        start()
        assertEquals(emptyList<String>(), chips())
        sheet.state = STATE_COLLAPSED
        idle()
        assertEquals(listOf("Layers", "Live Radar", "Radar", "Radar + Satellite", "Temperature"), chips())
        tap(view.findViewById(R.id.layerList), "Temperature")
        assertEquals("Temperature", map.activeRasterLayer?.name)
        assertEquals("legendstemperature_light", name(view.findViewById<ImageView>(R.id.radarLegend).drawable))
        tap(view.findViewById(R.id.layerList), "Live Radar")
        assertEquals("RadarKLOT", map.activeRasterLayer?.name) // smart radar on: the local site's layer
        assertEquals(2, map.markers.count { it.position == null })

        tap(view.findViewById(R.id.layerList), "Layers")
        val settings = screen.childFragmentManager.findFragmentByTag(MapLayerSettingsFragment::class.java.name)!!.requireView()
        tap(settings, "Dark")
        assertEquals(WSIMapType.DARK.color, (mapView.background as ColorDrawable).color)
        tap(settings, "Counties")
        assertEquals(listOf(true, false, false), map.allGeoOverlays.map { it.isTurnedOn(mapView) })
        tap(settings, "Road Weather")
        assertEquals("RoadWeather", map.activeRasterLayer?.name)
        tap(settings, "Done")
        assertEquals(listOf("Layers", "Road Weather", "Radar", "Radar + Satellite", "Temperature"), chips())
    }

    @Test
    fun fullScreenShowsTheRadarWithItsAdAndLegend() {
        start()
        fullScreen()
        assertEquals(STATE_HIDDEN, sheet.state)
        assertTrue(chips().isNotEmpty() && shown(R.id.info_button) && shown(R.id.radarLegend) && navHidden)
        val ad = view.findViewById<View>(R.id.motionLayout).findViewById<ViewGroup>(R.id.radarAdContainer)
        assertTrue(ad.isShown)
        click(R.id.info_button)
        assertFalse(shown(R.id.radarLegend))
        views(ad).filterIsInstance<AdManagerAdView>().single().adListener!!.onAdFailedToLoad(LoadAdError(3))
        assertEquals(View.GONE, ad.visibility)
        click(R.id.fullScreen)
        assertEquals(STATE_COLLAPSED, sheet.state)
    }

    @Test
    fun forecastSheetDrivesMapNavigationRadarAndBack() {
        start()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        assertEquals(-view.height / 4f, mapView.translationY, 1f)
        sheet.state = STATE_EXPANDED
        idle()
        assertEquals(-view.height / 2f, mapView.translationY, 1f)
        assertFalse(navHidden || shown(R.id.fullScreen))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        sheet.state = STATE_COLLAPSED
        idle()
        assertTrue(navHidden && shown(R.id.fullScreen))
        assertEquals(0f, mapView.translationY, 1f)
        val forecastAd = screen.childFragmentManager.findFragmentById(R.id.weatherForecast)!!.requireView().findViewById<ViewGroup>(R.id.radarAdContainer)
        assertEquals(1, forecastAd.childCount)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        assertEquals(listOf("UP", "DOWN", "DOWN", "UP"), tracked.filter { it.startsWith("swipe") }.map { it.substringAfter("SWIPE_").substringBefore(" ") })
    }

    @Test
    fun radarTimelinePlaysSeeksAndFollowsThePlaybackMode() {
        start()
        fullScreen()
        val timeline = timeline()
        val seekBar = timeline.findViewById<RadarSeekBar>(R.id.seekBar)
        fun labels() = listOf(R.id.leftLabel, R.id.rightLabel).map { timeline.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("- 1 H", "Now"), labels())

        timeline.findViewById<View>(R.id.playPauseButton).performClick()
        val shownTimes = (0 until 5).map {
            idle(500)
            assertEquals(map.activeRasterLayerTilesFrame, seekBar.progress)
            seekBar.indicatorText
        }
        assertEquals(5, shownTimes.toSet().size)
        assertEquals("Now", shownTimes.last())
        assertEquals(STATIC, map.activeRasterLayerDataDisplayMode)

        tap(timeline, "Future")
        assertEquals(listOf("Now", "+ 1 H"), labels())
        tap(timeline, "Both")
        assertEquals(listOf("- 0 H", "+ 0 H"), labels())

        click(R.id.playPauseButton, timeline)
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 10f, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, seekBar.width - 5f)
        assertEquals(STATIC, map.activeRasterLayerDataDisplayMode)
        touch(MotionEvent.ACTION_UP, seekBar.width - 5f)
        assertEquals(seekBar.max, map.activeRasterLayerTilesFrame)
        assertEquals(LOOPING, map.activeRasterLayerDataDisplayMode)
        click(R.id.playPauseButton, timeline)
        assertEquals(
            listOf("play past radar - Radar", "past radar complete - Radar", "play both radar - Radar", "pause both radar - Radar"),
            tracked.filter { it.endsWith("- Radar") }.map { it.substringAfter(": ") },
        )
    }

    @Test
    fun recreationRestoresSheetRadarAndNavigation() {
        AppHarness.startBackend()
        AppHarness.setDeviceLocation()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        AppHarness.idleUntil("the forecast") { AppHarness.text(activity, R.id.forecast_current_temperature).isNotEmpty() }
        idle()
        fullScreen()
        controller.recreate()
        activity = controller.get()
        idle()
        assertEquals(STATE_HIDDEN, sheet.state)
        assertEquals(0f, mapView.translationY, 1f)
        assertTrue(shown(R.id.fullScreen) && chips().isNotEmpty() && navHidden)
    }

    @Test
    fun legendAndMapColourFollowTheStoredLayerAndMapType() {
        start()
        for ((layer, type, legend) in listOf(
            Triple("RadarOverSatellite", WSIMapType.LIGHT, "legendsprecipitation4_light"),
            Triple("RadarOverSatellite", WSIMapType.SATELLITE_DARK, "legendsprecipitation4_dark"),
            Triple("Temperature", WSIMapType.DARK, "legendstemperature_dark"),
            Triple("RoadWeather", null, "legendsroadindex_light"),
            Triple("Satellite", WSIMapType.DARK, "legendsroadindex_light"), // no legend: the last one stays
        )) {
            screen.preferenceStorage.selectedLayer = layer
            screen.preferenceStorage.mapType = type?.title
            assertEquals(legend, name(view.findViewById<ImageView>(R.id.radarLegend).drawable))
            assertEquals((type ?: WSIMapType.LIGHT).color, (mapView.background as ColorDrawable).color)
        }
    }

    @Test
    fun framesAreLabelledAtTheirTimeAndEachModeCompletesItsLoopOnce() {
        start()
        fullScreen()
        val timeline = timeline()
        val completedAt = mutableListOf<Int>()
        val minutes = mutableListOf<Long>()
        for ((mode, frame) in listOf("Past" to 3, "Future" to 4, "Both" to 2)) {
            tap(timeline, mode)
            timeline.findViewById<View>(R.id.playPauseButton).performClick()
            repeat(5) {
                idle(500)
                if (tracked.removeAll { "complete" in it }) completedAt += map.activeRasterLayerTilesFrame
                val label = timeline.findViewById<RadarSeekBar>(R.id.seekBar).indicatorText
                if (mode == "Past" && it < 4) minutes += RadarTimeLineView.TIME_FORMATTER.parse(label)!!.time / 60_000
            }
            assertEquals(frame, completedAt.removeLast())
        }
        assertEquals(listOf(0L, 15L, 30L, 45L), minutes.map { Math.floorMod(it - minutes[0], 720L) })
    }
}
