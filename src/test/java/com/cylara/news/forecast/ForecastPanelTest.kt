/*
 * Robolectric tests that start the real app through AppHarness against the BackendServer stub and
 * check the forecast panel inside the weather screen. Each test launches MainActivity, then
 * reaches WeatherForecastFragment through the weather fragment's child fragment manager. It waits
 * with idle polls before asserting on views, log lines, broadcasts, the chart or the video player.
 * The helpers look the fragment and its views up again on every call, so they follow whatever view
 * the fragment holds at that moment. Tests that stop the backend call AppHarness.startBackend
 * again before they finish.
 */
package com.cylara.news.forecast

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.AppHarness
import com.cylara.news.AppHarness.text
import com.cylara.news.MainActivity
import com.cylara.news.backendstub.BackendServer
import com.cylara.news.browser.BrowserWebViewClient
import com.cylara.news.core.extensions.ContextExtensions
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.network.NetworkResult
import com.cylara.news.videoplayer.VideoPlayerFragment
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.WeatherForecastFragment
import com.cylara.news.weather.forecast.hourly.GraphTypeSelectorFragment
import com.cylara.news.weather.forecast.hourly.NbcChartView
import com.cylara.news.weather.settings.LocationSettingsFragment
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The forecast panel inside the weather screen, from the app's start, with the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ForecastPanelTest {
    /**
     * Each test assigns this through AppHarness before any helper runs; every helper reads it, so
     * calling one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /**
     * The fragment is found afresh on each call instead of being cached, so a reload or recreation
     * is followed; the !! and the cast throw if the weather fragment is missing or the container
     * holds another fragment.
     */
    private fun forecast() = AppHarness.weatherFragment(activity)!!.childFragmentManager
        .findFragmentById(R.id.weatherForecast) as WeatherForecastFragment

    /**
     * The view type is chosen by the caller, so asking for the wrong type fails with a
     * ClassCastException where the result is used.
     */
    private fun <T : View> view(id: Int): T = forecast().requireView().findViewById(id)

    /**
     * Depth-first search in child index order that returns the first TextView whose whole text
     * equals the argument; buttons and chips match too because they are TextViews.
     */
    private fun withText(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { withText(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * The !! turns a missing label into a test failure; passing a root limits the search to that
     * subtree, as the alert tabs do.
     */
    private fun click(text: String, root: View = forecast().requireView()) = withText(root, text)!!.performClick()

    /**
     * The tag lookup returns null once the dialog has been dismissed and removed, which is what
     * the waits for the closed dialog poll on.
     */
    private fun dialog() = forecast().childFragmentManager.findFragmentByTag("GraphTypeSelectorFragment") as GraphTypeSelectorFragment?

    private fun <T : View> inDialog(id: Int): T = dialog()!!.requireView().findViewById(id)

    /**
     * Matches a substring of any message ShadowLog captured under the tag, so extra text around it
     * doesn't matter.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    /**
     * Scoped to the activity, so every call in a test returns the same WeatherViewModel instance.
     */
    private fun weatherViewModel() = ViewModelProvider(activity)[WeatherViewModel::class.java]

    private fun idle(what: String, condition: () -> Boolean) = AppHarness.idleUntil(what, condition = condition)

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so it
     * also reflects a hidden parent panel.
     */
    private fun shown(id: Int) = view<View>(id).isShown

    @Test
    fun panelWaitsForAResponseThenShowsTheForecast() {
        // With the backend stopped before launch, the first load fails with a connection error and
        // the progress bar stays up.
        BackendServer.stop()
        AppHarness.setDeviceLocation()
        activity = AppHarness.launch()
        // Waiting for both the failure and loading false keeps the assertions from racing a
        // request that is still running.
        idle("the failed load") {
            weatherViewModel().weatherResponses.value is NetworkResult.Failure && weatherViewModel().loading.value == false
        }
        assertTrue(logged("WeatherForecastFragment", "ConnectException"))
        assertTrue(shown(R.id.progressBar))
        assertFalse(shown(R.id.weatherForecastView))

        AppHarness.startBackend()
        // Only this second request, made after the stub is back up, can fill the forecast.
        weatherViewModel().refresh()
        idle("the forecast") { shown(R.id.weatherForecastView) }
        assertFalse(shown(R.id.progressBar))
        assertEquals("Chicago, IL", text(activity, R.id.forecast_location_name))
        assertEquals("72°", text(activity, R.id.forecast_current_temperature))
        val hours = AppHarness.shownTexts(view(R.id.forecast_hourly))
        // Twelve hourly items with four shown texts each, read as one flat list; indices 2 and 3
        // are the first hour's rain chance and wind.
        assertEquals(12 * 4, hours.size)
        assertTrue(hours[0], hours[0].matches(Regex("\\d{1,2}:00 [AP]M")))
        assertEquals(listOf("20%", "SW 12"), hours.subList(2, 4))
        val days = view<ViewGroup>(R.id.forecast_ten_day)
        assertEquals(10, days.childCount)
        val first = AppHarness.shownTexts(days.getChildAt(0))
        // The date has no space after the comma, e.g. "Wednesday,December 16", and the day's
        // figures follow at indices 2 to 5.
        assertTrue(first[0], first[0].matches(Regex("\\w+day,\\w+ \\d+")))
        assertEquals(listOf("Day: 75° / 66°", "Night: 66° / 58°", "Wind: SW 12 mph",
            "Rain 20% · Sunrise 5:24 AM · Sunset 8:27 PM"), first.subList(2, 6))
    }

    @Test
    fun graphTypeDialogChangesTheChartOrKeepsItWhenClosed() {
        activity = AppHarness.launchToForecast()
        val chart = view<NbcChartView>(R.id.forecast_chart)
        // The chart opens with the stub's data drawn as twelve bars of 20.
        assertEquals(List(12) { 20f }, chart.bars())
        view<View>(R.id.forecast_graph_type).performClick()
        idle("the dialog") { dialog()?.view != null }
        assertTrue(inDialog<RadioButton>(R.id.tempPrecipitation).isChecked)
        // Choosing wind closes the dialog by itself and redraws the chart as two lines, wind at 12
        // and gusts at 21.
        inDialog<View>(R.id.wind).performClick()
        idle("the dialog closed") { dialog() == null }
        assertEquals(listOf(List(12) { 12f }, List(12) { 21f }), chart.lines())
        assertEquals("Wind & gusts", view<TextView>(R.id.forecast_graph_type).text.toString())

        view<View>(R.id.forecast_graph_type).performClick()
        idle("the dialog") { dialog()?.view != null }
        assertTrue(inDialog<RadioButton>(R.id.wind).isChecked)
        // The close icon dismisses without a choice, so the chart keeps WIND, the type the radio
        // button showed on reopening.
        inDialog<View>(R.id.closeIcon).performClick()
        idle("the dialog closed") { dialog() == null }
        assertEquals(NbcChartView.GraphType.WIND, chart.graphType)
    }

    @Test
    fun locationChipSelectsAndReloadsAndSettingsOpen() {
        activity = AppHarness.launchToForecast()
        // Room disallows queries on the main thread by default, so the insert runs on its own
        // thread and join waits until the row is stored.
        Thread {
            NbcRoomDatabase.getInstance().locationDao()
                .insert(ConfigEntity("evanston", "Evanston, IL", 42.0451, -87.6877, "60201", position = 9))
        }.apply { start() }.join()
        val chips = view<ViewGroup>(R.id.forecast_locations)
        // The chip only appears once the observed location data updates, so the test waits for it
        // rather than checking at once.
        idle("the new chip") { withText(chips, "Evanston, IL") != null }
        assertFalse(withText(chips, "Evanston, IL")!!.isSelected)
        click("Evanston, IL")
        idle("Evanston's forecast") { text(activity, R.id.forecast_location_name) == "Evanston, IL" }
        assertTrue(withText(view(R.id.forecast_locations), "Evanston, IL")!!.isSelected)
        // The broadcast is read from the application's shadow, which records every intent sent
        // during the test.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
            .any { it.action == ContextExtensions.ACTION_LOCATIONS_CHANGED })

        view<View>(R.id.forecast_settings).performClick()
        idle("location settings") {
            AppHarness.weatherFragment(activity)!!.childFragmentManager.findFragmentById(R.id.fragmentContainer) is LocationSettingsFragment
        }
    }

    @Test
    fun alertsTabsLoadTheLinksAndSlideBack() {
        activity = AppHarness.launchToForecast()
        val tabs = view<ViewGroup>(R.id.weatherAlertsTab)
        // Index 0 of the tab strip is the brand image, not a tab.
        assertTrue(tabs.getChildAt(0).isShown) // the brand image
        val web = shadowOf(view<android.webkit.WebView>(R.id.webView))
        assertTrue(web.webViewClient is BrowserWebViewClient)
        click("Alerts (2)", tabs)
        // The retry button showing is taken as the sign that the web page has replaced the
        // forecast panel.
        idle("the panel slid away") { shown(R.id.retryButton) }
        assertFalse(shown(R.id.weatherForecastView))
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.endsWith("/pages/alerts/chicago.html"))
        activity.onBackPressedDispatcher.onBackPressed()
        idle("the panel back") { shown(R.id.weatherForecastView) && !shown(R.id.retryButton) }

        click("Closings (3)", tabs)
        idle("the panel slid away") { shown(R.id.retryButton) }
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.endsWith("/pages/closings/chicago.html"))
        // The retry button, like back, returns the forecast panel.
        view<View>(R.id.retryButton).performClick()
        idle("the panel back") { shown(R.id.weatherForecastView) && !shown(R.id.retryButton) }
        click("Forecast", tabs)
        // The Forecast tab clears the web view by loading about:blank.
        assertEquals("about:blank", web.lastLoadedUrl)
    }

    @Test
    fun contentCardsShowAndAFailedReloadClearsThem() {
        activity = AppHarness.launchToForecast()
        idle("the cards") { shown(R.id.weather_video_card) && shown(R.id.forecast_gallery) }
        assertEquals("Chicago, IL forecast: Partly Cloudy", text(activity, R.id.weather_video_title))
        assertEquals("Chicago, IL in pictures", text(activity, R.id.forecast_gallery_title))
        BackendServer.stop()
        // The finally block restarts the backend even when the wait times out.
        try {
            weatherViewModel().refresh()
            idle("the failed content") { weatherViewModel().content.value is NetworkResult.Failure }
        } finally {
            AppHarness.startBackend()
        }
        // The cards are hidden while the current temperature from the earlier weather response
        // stays on screen.
        assertFalse(shown(R.id.weather_video_card) || shown(R.id.forecast_gallery))
        assertEquals("72°", text(activity, R.id.forecast_current_temperature))
    }

    @Test
    fun videoCardPlaysTheSmilStreamAndPausesOutOfSight() {
        activity = AppHarness.launchToForecast()
        idle("the video card") { shown(R.id.weather_video_card) }
        view<View>(R.id.weather_video_card).performClick()
        // The open event is logged as soon as the card is clicked, before the player fragment
        // exists.
        assertTrue(logged("AdobeAnalyticsManager", "video open chicago-forecast"))
        fun player() = forecast().childFragmentManager.findFragmentByTag("VideoPlayerFragment") as VideoPlayerFragment?
        idle("the player") { player()?.view?.parent == view(R.id.weather_video_player_container) }
        idle("play tracked") { logged("AdobeAnalyticsManager", "video PLAY") }
        assertTrue(logged("AdobeAnalyticsManager", "chicago-forecast chicago-forecast"))
        // Reflection reads the fragment's private player field, so renaming that field breaks this
        // test.
        val exo = VideoPlayerFragment::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(player()) as SimpleExoPlayer
        val item = exo.currentMediaItem!!.playbackProperties!!
        assertEquals(activity.getString(R.string.api_base_url) + "media/chicago/index.m3u8", item.uri.toString())
        assertEquals("text/vtt", item.subtitles.single().mimeType)

        // Scrolling by the forecast view's height moves the video card out of sight, which must
        // log a PAUSE event.
        view<View>(R.id.scrollView).scrollTo(0, view<View>(R.id.weatherForecastView).height)
        idle("pause tracked") { logged("AdobeAnalyticsManager", "video PAUSE") }
    }
}
