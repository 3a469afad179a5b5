/*
 * Runs Robolectric tests of the weather screen's radar map: centring and markers, the GPS button,
 * layer chips and map settings, full-screen mode with its ad and legend, the forecast sheet's
 * effect on the map, timeline playback, and activity recreation. Most tests launch to the forecast
 * through AppHarness and then read the WSI map view's state after idling the main looper. A Timber
 * tree planted before each test collects every logged message; assertions filter these for swipe
 * and radar playback events. Helpers idle after clicks so animations and observers settle before
 * checks.
 */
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
import com.cylara.news.network.model.config.RadarSite
import com.cylara.news.weather.LocationPermissionDialogFragment
import com.cylara.news.weather.LocationViewModel
import com.cylara.news.weather.interactiveradar.RadarSeekBar
import com.cylara.news.weather.interactiveradar.RadarTimeLineView
import com.cylara.news.weather.interactiveradar.addRadarSites
import com.cylara.news.weather.interactiveradar.createLayerList
import com.cylara.news.weather.interactiveradar.settings.MapLayerSettingsFragment
import com.cylara.news.weather.settings.LocationSettingsFragment
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior as Sheet
import com.google.android.material.bottomsheet.BottomSheetBehavior.*
import com.weather.pangea.geom.LatLng
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode.LOOPING
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode.STATIC
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

/** The radar jobs, from the app's start, and their rules. */
@RunWith(RobolectricTestRunner::class)
class RadarScreenTest {
    private val chicago = LatLng(AppHarness.CHICAGO_LAT, AppHarness.CHICAGO_LON)
    /**
     * Holds every message logged while the tracker is planted; only the loop-complete test removes
     * entries.
     */
    private val tracked = mutableListOf<String>()
    /**
     * Keeps each message regardless of priority or tag.
     */
    private val tracker = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            tracked += message
        }
    }
    private lateinit var activity: MainActivity
    /**
     * A getter, so it reaches the new fragment after recreation or a return from another tab;
     * throws when no weather fragment is present.
     */
    private val screen get() = AppHarness.weatherFragment(activity)!!
    private val view get() = screen.requireView()
    private val mapView get() = view.findViewById<WSIMapView>(R.id.mapView)
    private val map get() = mapView.wsiMap
    /**
     * The forecast bottom sheet whose state drives the map, navigation and full-screen button.
     */
    private val sheet get() = Sheet.from(view.findViewById<View>(R.id.weatherForecast))
    /**
     * The bottom navigation counts as hidden when it is moved down by its full height.
     */
    private val navHidden get() = activity.findViewById<View>(R.id.bottomNavigation).let { it.translationY == it.height.toFloat() }

    /**
     * Planted before each test and uprooted after it, so messages never carry over between tests.
     */
    @Before fun track() = Timber.plant(tracker)

    @After fun untrack() = Timber.uproot(tracker)

    private fun start() {
        activity = AppHarness.launchToForecast()
        idle()
    }

    /**
     * By default advances a full second of looper time.
     */
    private fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun click(id: Int, root: View = view) = root.findViewById<View>(id).performClick().also { idle() }

    /**
     * Taps the first TextView under root whose text matches exactly; throws if none matches.
     */
    private fun tap(root: View, text: String) = views(root).filterIsInstance<TextView>().first { it.text == text }.performClick().also { idle() }

    private fun shown(id: Int) = view.findViewById<View>(id).isShown

    /**
     * Lists root and then all its descendants depth-first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())

    /**
     * Gives the resource entry name the drawable was created from, or null for a null drawable.
     */
    private fun name(d: Drawable?) = d?.let { activity.resources.getResourceEntryName(shadowOf(it).createdFromResId) }

    private fun gpsIcon() = view.findViewById<View>(R.id.currentLocation).background

    private fun legend() = name(view.findViewById<ImageView>(R.id.radarLegend).drawable)

    /**
     * Assumes the map view's background is a ColorDrawable.
     */
    private fun mapColour() = (mapView.background as ColorDrawable).color

    /**
     * Markers without a position are left out, so only location markers count.
     */
    private fun locationMarkers() = map.markers.mapNotNull { it.position }

    private fun timeline() = view.findViewById<View>(R.id.motionLayout).findViewById<View>(R.id.radarTimeLine)

    private fun chips() = AppHarness.shownTexts(view.findViewById(R.id.layerList))

    private fun collapse() {
        sheet.state = STATE_COLLAPSED
        idle()
    }

    /**
     * The full-screen button is pressed after collapsing, the one state where it is shown.
     */
    private fun fullScreen() {
        collapse()
        click(R.id.fullScreen)
    }

    /**
     * Selects a copy of the market location at the new coordinates, then waits until the camera
     * centres on it.
     */
    private fun moveMarketTo(place: LatLng) {
        val locations = ViewModelProvider(activity)[LocationViewModel::class.java]
        val market = locations.locations.value!!.first { it.type == ConfigEntity.TYPE_MARKET }
        locations.selectLocation(market.copy(latitude = place.latitude, longitude = place.longitude))
        AppHarness.idleUntil("market") { map.camera.first == place }
        idle()
    }

    @Test
    fun selectedLocationIsCentredWithOneMarkerAndItsWeather() {
        start()
        // The camera is a pair of centre and zoom.
        assertEquals(chicago to 9.5, map.camera)
        assertEquals(listOf(chicago), locationMarkers())
        assertEquals("ic_gps_selected", name(gpsIcon()))

        val milwaukee = LatLng(43.0389, -87.9065)
        moveMarketTo(milwaukee)
        assertEquals(milwaukee to 9.5, map.camera)
        assertEquals(listOf(milwaukee), locationMarkers())
        // Once the market is selected, the GPS icon shows unselected.
        assertEquals("ic_gps_unselected", name(gpsIcon()))
        AppHarness.idleUntil("its weather") { AppHarness.text(activity, R.id.forecast_current_temperature).startsWith("66") }
    }

    @Test
    fun gpsButtonRecentresOrRequestsTheDeviceLocation() {
        start()
        moveMarketTo(LatLng(40.0, -88.0))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With permissions denied, a tap animates the icon while it waits.
        app.denyPermissions(*permissions)
        click(R.id.currentLocation)
        assertTrue((gpsIcon() as AnimationDrawable).isRunning)
        val request = shadowOf(activity).lastRequestedPermission
        // -1 is the denied result for both permissions, which brings the rationale dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1, -1))
        idle()
        assertNotNull(screen.childFragmentManager.findFragmentByTag(LocationPermissionDialogFragment.TAG))
        assertEquals("ic_gps_unselected", name(gpsIcon()))

        app.grantPermissions(*permissions)
        click(R.id.currentLocation)
        // After the grant, the marker returns to the device at Chicago.
        AppHarness.idleUntil("the device") { locationMarkers() == listOf(chicago) }
        idle()
        assertEquals("ic_gps_selected", name(gpsIcon()))

        // The camera is moved away so the next tap must recentre it.
        map.animateCamera(LatLng(1.0, 2.0), 3.0, null)
        click(R.id.currentLocation)
        assertEquals(chicago to 9.5, map.camera)
    }

    @Test
    fun locationsButtonOpensLocationSettingsInTheSheet() {
        start()
        click(R.id.locations)
        assertTrue(screen.childFragmentManager.findFragmentById(R.id.fragmentContainer) is LocationSettingsFragment)
        assertEquals(STATE_EXPANDED, Sheet.from(view.findViewById<View>(R.id.fragmentContainer)).state)
        // The expanded location sheet also hides the bottom navigation.
        assertTrue(navHidden)
    }

    @Test
    fun layerChipsAndMapSettingsChooseTheMap() {
        start()
        // No chips are shown while the sheet is half expanded; collapsing reveals them.
        assertEquals(emptyList<String>(), chips())
        collapse()
        assertEquals(listOf("Layers", "Live Radar", "Radar", "Radar + Satellite", "Temperature"), chips())
        tap(view.findViewById(R.id.layerList), "Temperature")
        assertEquals("Temperature", map.activeRasterLayer?.name)
        assertEquals("legendstemperature_light", legend())
        tap(view.findViewById(R.id.layerList), "Live Radar")
        assertEquals("RadarKLOT", map.activeRasterLayer?.name) // smart radar: the site's layer
        assertEquals(2, map.markers.count { it.position == null })

        tap(view.findViewById(R.id.layerList), "Layers")
        val settings = screen.childFragmentManager.findFragmentByTag(MapLayerSettingsFragment::class.java.name)!!.requireView()
        tap(settings, "Dark")
        assertEquals(WSIMapType.DARK.color, mapColour())
        tap(settings, "Counties")
        // Counties turns on only the first geo overlay.
        assertEquals(listOf(true, false, false), map.allGeoOverlays.map { it.isTurnedOn(mapView) })
        tap(settings, "Road Weather")
        assertEquals("RoadWeather", map.activeRasterLayer?.name)
        tap(settings, "Done")
        // The chosen Road Weather layer replaces the second chip.
        assertEquals(listOf("Layers", "Road Weather", "Radar", "Radar + Satellite", "Temperature"), chips())
    }

    @Test
    fun fullScreenShowsTheRadarWithItsAdAndLegend() {
        start()
        fullScreen()
        assertEquals(STATE_HIDDEN, sheet.state)
        // Full screen hides the sheet but shows the chips, info button, legend and ad, with the
        // navigation hidden.
        assertTrue(chips().isNotEmpty() && shown(R.id.info_button) && shown(R.id.radarLegend) && navHidden)
        val ad = view.findViewById<View>(R.id.motionLayout).findViewById<ViewGroup>(R.id.radarAdContainer)
        assertTrue(ad.isShown)
        click(R.id.info_button)
        assertFalse(shown(R.id.radarLegend))
        // A failed ad load hides the ad container.
        views(ad).filterIsInstance<AdManagerAdView>().single().adListener!!.onAdFailedToLoad(LoadAdError(3))
        assertEquals(View.GONE, ad.visibility)
        click(R.id.fullScreen)
        assertEquals(STATE_COLLAPSED, sheet.state)
        click(R.id.fullScreen) // the next full screen shows its ad again
        assertTrue(ad.isShown)
    }

    @Test
    fun forecastSheetDrivesMapNavRadarAndBack() {
        start()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        // Half expanded, the map moves up a quarter of the view height; expanded, it moves up
        // half; collapsed, it is not moved.
        assertEquals(-view.height / 4f, mapView.translationY, 1f)
        sheet.state = STATE_EXPANDED
        idle()
        assertEquals(-view.height / 2f, mapView.translationY, 1f)
        assertFalse(navHidden || shown(R.id.fullScreen))
        // Back from expanded returns to half expanded.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        collapse()
        assertTrue(navHidden && shown(R.id.fullScreen))
        assertEquals(0f, mapView.translationY, 1f)
        val forecast = screen.childFragmentManager.findFragmentById(R.id.weatherForecast)!!.requireView()
        assertEquals(1, forecast.findViewById<ViewGroup>(R.id.radarAdContainer).childCount)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        // Takes the word after " SWIPE_" in each message and drops messages without it: up to
        // expanded, down to half, down to collapsed, then up on back.
        assertEquals(listOf("UP", "DOWN", "DOWN", "UP"), tracked.map { it.substringAfter(" SWIPE_", "").substringBefore(" ") }.filter { it != "" })
    }

    @Test
    fun timelinePlaysSeeksAndFollowsThePlaybackMode() {
        start()
        fullScreen()
        val timeline = timeline()
        val seekBar = timeline.findViewById<RadarSeekBar>(R.id.seekBar)
        fun labels() = listOf(R.id.leftLabel, R.id.rightLabel).map { timeline.findViewById<TextView>(it).text.toString() }
        // The past mode labels the timeline's ends.
        assertEquals(listOf("- 1 H", "Now"), labels())

        timeline.findViewById<View>(R.id.playPauseButton).performClick()
        // Samples five times, 500 ms apart; each time the seek bar's progress must equal the map's
        // frame.
        val shown = (0 until 5).map {
            idle(500)
            assertEquals(map.activeRasterLayerTilesFrame, seekBar.progress)
            seekBar.indicatorText
        }
        // each frame at its time (15 min apart) up to now, where looping stops
        val minutes = shown.take(4).map { RadarTimeLineView.TIME_FORMATTER.parse(it)!!.time / 60_000 }
        // Minutes are taken modulo 720 from the first frame, so a parsed time that wraps still
        // gives its step; a first frame at 710 and a next at 5 give floorMod(-705, 720) = 15.
        assertEquals(listOf(0L, 15L, 30L, 45L), minutes.map { Math.floorMod(it - minutes[0], 720L) })
        assertEquals("Now", shown.last())
        // Once it reaches now, playback stops on a static frame.
        assertEquals(STATIC, map.activeRasterLayerDataDisplayMode)

        tap(timeline, "Future")
        // Future mode runs from now to one hour ahead, with the indicator at now.
        assertEquals(listOf("Now", "+ 1 H", "Now"), labels() + seekBar.indicatorText)
        tap(timeline, "Both")
        assertEquals(listOf("- 0 H", "+ 0 H"), labels())

        // Starts playback in both mode.
        click(R.id.playPauseButton, timeline)
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = seekBar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 10f, 0))
        // During the drag the layer stays static; on release it jumps to the last frame and loops
        // again.
        touch(MotionEvent.ACTION_DOWN, 10f)
        touch(MotionEvent.ACTION_MOVE, seekBar.width - 5f)
        assertEquals(STATIC, map.activeRasterLayerDataDisplayMode)
        touch(MotionEvent.ACTION_UP, seekBar.width - 5f)
        assertEquals(seekBar.max, map.activeRasterLayerTilesFrame)
        assertEquals(LOOPING, map.activeRasterLayerDataDisplayMode)
        // Pausing here writes the last expected playback log line.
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
        // After recreation the sheet is still half expanded with the map moved up a quarter of the
        // view height.
        activity = controller.recreate().get()
        idle()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
        assertEquals(-view.height / 4f, mapView.translationY, 1f)
        fullScreen()
        // Recreation in full screen keeps the sheet hidden, the map unmoved, and the chips and
        // button shown; back then returns to half expanded.
        activity = controller.recreate().get()
        idle()
        assertEquals(STATE_HIDDEN, sheet.state)
        assertEquals(0f, mapView.translationY, 1f)
        assertTrue(shown(R.id.fullScreen) && chips().isNotEmpty() && navHidden)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(STATE_HALF_EXPANDED, sheet.state)
    }

    @Test
    fun layerChipsStartWithLiveRadarWithoutSiteLayers() {
        val context = RuntimeEnvironment.getApplication()
        // Builds the map and its chips directly, without launching the app.
        val mapView = WSIMapView(context)
        val sites = listOf(RadarSite("KLOT", "RadarKLOT", "fixed"))
        addRadarSites(mapView, sites)
        // With one site added, the chips list no site layer, and only two icons appear, the radar
        // icon first.
        val chips = createLayerList(mapView, context, sites, "")
        assertEquals(listOf("Live Radar", "Radar", "Radar + Satellite", "Temperature"), chips.map { it.title })
        assertEquals(listOf(R.drawable.ic_layer_radar, R.drawable.ic_layer), chips.map { it.icon }.distinct())
    }

    @Test
    fun legendAndMapColourFollowStoredLayerAndMapType() {
        start()
        // Each preference write updates the legend and map colour at once, with no idle; a null
        // map type falls back to light.
        for ((layer, type, legend) in listOf(
            Triple("RadarOverSatellite", WSIMapType.LIGHT, "legendsprecipitation4_light"),
            Triple("RadarOverSatellite", WSIMapType.SATELLITE_DARK, "legendsprecipitation4_dark"),
            Triple("Temperature", WSIMapType.DARK, "legendstemperature_dark"),
            Triple("RoadWeather", null, "legendsroadindex_light"),
            Triple("Satellite", WSIMapType.DARK, "legendsroadindex_light"), // no legend: the last one stays
        )) {
            screen.preferenceStorage.selectedLayer = layer
            screen.preferenceStorage.mapType = type?.title
            assertEquals(legend, legend())
            assertEquals((type ?: WSIMapType.LIGHT).color, mapColour())
        }
        // a change made while the screen's view is gone (locations tab) shows when it is back
        val weather = screen
        // Opening the locations tab removes the weather screen's view.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.locationSettings
        AppHarness.idleUntil("the weather screen's view gone") { weather.view == null }
        // The change is written through the old fragment while it has no view.
        weather.preferenceStorage.mapType = WSIMapType.LIGHT.title
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.idleUntil("the weather screen") { screen.view != null }
        assertEquals(WSIMapType.LIGHT.color, mapColour())
        // With the view present, the change shows immediately.
        screen.preferenceStorage.mapType = WSIMapType.SATELLITE_DARK.title
        assertEquals(WSIMapType.SATELLITE_DARK.color, mapColour())
    }

    @Test
    fun eachModeReportsItsLoopCompleteOnce() {
        start()
        fullScreen()
        val timeline = timeline()
        // Pairs each mode with the sample index at which its loop should complete.
        for ((mode, frame) in listOf("Past" to 3, "Future" to 4, "Both" to 2)) {
            tap(timeline, mode)
            timeline.findViewById<View>(R.id.playPauseButton).performClick()
            val completedAt = (0 until 5).mapNotNull {
                idle(500)
                // removeAll returns true only when a complete message arrived during that half
                // second, so that sample keeps the current frame; each mode must record exactly
                // one.
                map.activeRasterLayerTilesFrame.takeIf { tracked.removeAll { "complete" in it } }
            }
            assertEquals(listOf(frame), completedAt)
        }
    }
}
