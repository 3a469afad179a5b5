/*
 * Robolectric tests of UI and ad components. Most build their subject directly on the application
 * context, a themed context or a HostActivity, and one runs the whole app to the forecast. Helpers
 * at the top fetch an ad view's inner AdManagerAdView, read targeting keys from its last request,
 * and step the main looper so posted work runs. Several tests set process-wide values, such as
 * AppSettings.currentLocation, LocaleManager.locale or the qualifiers, before building their
 * subject, so the order of steps inside each test matters.
 */
package com.cylara.news.components

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebSettingsCompat
import com.cylara.news.AppHarness
import com.cylara.news.MainActivity
import com.cylara.news.browser.NbcWebView
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.ui.NbcActivity
import com.cylara.news.core.ui.view.*
import com.cylara.news.core.ui.view.NbcAdView.CriteoAdUnit
import com.cylara.news.core.utils.*
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.home.databinding.*
import com.cylara.news.network.model.*
import com.cylara.news.network.model.config.GeoConfig
import com.cylara.news.news.notifications.PushNotificationTagsManager
import com.cylara.news.news.notifications.airship.UrbanAirshipPushNotificationHelper
import com.cylara.news.news.ui.adapter.NewsFeedAdapter
import com.cylara.news.news.ui.atoms.*
import com.cylara.news.news.ui.model.*
import com.cylara.news.weather.settings.WeatherAlertViewModel
import com.facebook.drawee.drawable.ScalingUtils.ScaleType
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.*
import com.google.android.gms.ads.admanager.*
import com.urbanairship.UAirship
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** A plain activity of the app's kind: hosts the components here and records the new intents it handles. */
class HostActivity : NbcActivity() {
    /**
     * Filled by handleIntent, so a test can see which new intents the activity acted on.
     */
    val intents = mutableListOf<String?>()

    override fun handleIntent(intent: Intent) {
        intents += intent.action
    }
}

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val themed get() = ContextThemeWrapper(app, R.style.Theme_News)
    /**
     * Assumes the first child of the ad view is the AdManagerAdView it loads into; otherwise the
     * cast fails.
     */
    private val NbcAdView.ad get() = getChildAt(0) as AdManagerAdView
    /**
     * The non-null assertion holds only after a request has been made, which every caller ensures
     * first.
     */
    private fun NbcAdView.targeting(vararg keys: String) = keys.map { ad.request!!.customTargeting.getString(it) }
    private fun adView(config: ConfigUtils = ConfigUtils(app)) = NbcAdView(app).apply { configUtils = config }
    private fun unit(name: String) = ConfigUtils(app).adUnit(name)
    /**
     * Advances the paused main looper's clock, so posts delayed up to that time run.
     */
    private fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun host() = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * Inflated without a parent and set as the whole content view, so it is laid out inside the
     * activity.
     */
    private fun <T : View> HostActivity.show(layout: Int) = (layoutInflater.inflate(layout, null) as T).also { setContentView(it) }
    private fun video(n: Int) = VideoCardModel(Video("v$n", "Video $n", null, null, 60, null, null, null, null))
    /**
     * Horizontal centre in parent coordinates, used to check centring on the 400 px wide toolbar.
     */
    private fun View.centre() = (left + right) / 2

    @Test
    fun forecastLoadsItsAdsAndDropsThemWithTheScreen() {
        val activity = AppHarness.launchToForecast()
        val slots = listOf(R.id.forecast_banner_ad, R.id.forecast_box_ad).map { activity.findViewById<ViewGroup>(it) }
        // Ads are added after the forecast renders, so the test waits until both slots hold an ad
        // view that has made its request.
        AppHarness.idleUntil("the forecast's ads") { slots.all { (it.getChildAt(0) as? NbcAdView)?.ad?.request != null } }
        val (banner, box) = slots.map { it.getChildAt(0) as NbcAdView }
        assertEquals(listOf("/1234/cylara/weather/banner", "/1234/cylara/weather/box"), listOf(banner.ad.adUnitId, box.ad.adUnitId))
        // Checks four targeting keys on the box request as set for the forecast at Chicago.
        assertEquals(listOf("wcyl", "chicago", "weather", "forecast"), box.targeting("call", "region", "sect", "sub"))
        activity.navController.navigate(R.id.locationSettings)
        // Leaving the forecast must destroy both ads, which shows as their containers emptying.
        AppHarness.idleUntil("the ads destroyed with the forecast") { banner.childCount + box.childCount == 0 }
    }

    @Test
    fun adTargetingFallsBackAndCarriesConsent() {
        // With no current location, the targeting falls back to configured values, which the
        // expected Chicago numbers reflect.
        AppSettings.currentLocation = null
        val view = adView().apply { requestAd(unit("BANNER AD"), AdManagerAdRequest.Builder()) }
        assertEquals(
            listOf("wcyl", "chicago", "41.8781", "-87.6298", "60601", "/1234/cylara/weather/banner"),
            view.targeting("call", "region", "lat", "long", "zipcode", "iu"),
        )
        val extras = view.ad.request!!.networkExtras.getValue(AdMobAdapter::class.java)
        // Consent reaches AdMob through the network extras, as rdp 0 and the expected privacy
        // string.
        assertEquals(0 to "1YNN", extras.getInt("rdp") to extras.getString("IABUSPrivacy_String"))
        // Sets a current location with the given zip (null meaning no location) and reads the
        // three geo targeting values against a geo config.
        fun targeting(zip: String?, geo: GeoConfig?) = view.run {
            AppSettings.currentLocation = zip?.let { ConfigEntity("current", "Here", 40.5, -74.25, it) }
            listOf(getLatitudeTargeting(geo), getLongitudeTargeting(geo), getZipCodeTargeting(geo))
        }
        val geo = GeoConfig("Chicago", 41.0, -87.0, "60601")
        // The current location supplies lat and long, and its zip unless that zip is empty, in
        // which case the geo config's zip is used. With neither, the coordinates read 0.0 and the
        // zip is empty.
        assertEquals(listOf("40.5", "-74.25", "10001"), targeting("10001", geo))
        assertEquals(listOf("40.5", "-74.25", "60601"), targeting("", geo))
        assertEquals(listOf("0.0", "0.0", ""), targeting(null, null))
    }

    @Test
    fun adUnitIdSizeAndCriteoRules() {
        val unit = unit("BANNER AD")
        // Prefix and path are joined with exactly one slash whether or not the path starts with
        // one; an empty prefix leaves the path as it is.
        val ids = listOf("p" to "news", "p" to "/news", "" to "news").map { (p, path) -> adView().buildAdUnitId(p, unit.copy(adUnitPath = path)) }
        assertEquals(listOf("p/news", "p/news", "/news"), ids)
        // With showTestAds set in the XML attributes, the id no longer depends on the prefix or
        // the unit.
        val testAds = NbcAdView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.showTestAds, "true").build())
        assertEquals("ca-app-pub-3940256099942544/6300978111", testAds.buildAdUnitId("p", unit))
        // Setting qualifiers changes the configuration for the later adView() calls. Only the
        // 900dp-wide portrait screen gets 728x90; the landscape one stays at 320x50.
        val sizes = listOf("w400dp-h800dp-port", "w900dp-h1200dp-port", "w1200dp-h900dp-land").map {
            RuntimeEnvironment.setQualifiers(it)
            adView().getAdSize(unit).toString()
        }
        assertEquals(listOf("320x50", "728x90", "320x50"), sizes)
        // Sizes with no mapping, such as 320x100, give UNKNOWN.
        val criteo = listOf(AdSize(320, 50), AdSize(300, 250), AdSize(728, 90), AdSize(320, 100)).map { CriteoAdUnit.fromAdSize(it).name }
        assertEquals(listOf("BANNER", "MREC", "LEADER_BOARD", "UNKNOWN"), criteo)
    }

    @Test
    fun adLoadsOnceUntilResetNotWithAdsOffTellsListenersOnce() {
        val heard = mutableListOf<String>()
        val listener = object : NbcAdView.AdViewListener {
            override fun onAdLoaded(adView: NbcAdView) { heard += "loaded" }
            override fun onAdFailedToLoad(adView: NbcAdView) { heard += "failed" }
        }
        // The same listener is added twice, and the single "failed" below shows it is told only
        // once per event.
        val view = adView().addAdListener(listener).addAdListener(listener).apply { setAdConfig(unit("BOX AD")) }
        // Load, load again, reset, load: the repeat does nothing, and the reset allows one more
        // load, giving two "loaded" events.
        listOf(true, true, false, true).forEach { if (it) view.loadAdIfReady() else view.resetAdRequested(); idle() }
        // Calls the inner ad's own listener directly to simulate a failed load.
        view.ad.adListener!!.onAdFailedToLoad(LoadAdError(3))
        assertEquals(listOf("loaded", "loaded", "failed"), heard)
        // Turns ads off by writing adsEnabled=false into ConfigUtils' private json field through
        // reflection.
        val adsOff = ConfigUtils(app).apply {
            (ConfigUtils::class.java.getDeclaredField("json").apply { isAccessible = true }.get(this) as JSONObject).put("adsEnabled", false)
        }
        // With ads off, loadAdIfReady builds no request.
        assertNull(adView(adsOff).apply { setAdConfig(unit("BOX AD")); loadAdIfReady() }.ad.request)
    }

    @Test
    fun weatherAdAddsDayPartConditionAndContentUrl() {
        val view = adView().apply { loadWeatherAd(unit("BANNER AD"), DayForecast(condition = "Thunderstorms")) }
        // Expects the day part to be day and a thunderstorm forecast to map to Rain.
        assertEquals(listOf("day", "Rain"), view.targeting("daypart", "condition"))
        assertEquals("https://news.cylara.example/weather", view.ad.request!!.contentUrl)
        // A null condition falls back to Clear, the same as Sunny.
        val conditions = listOf("Light Snow", "Mostly Cloudy", "Showers", "Sunny", null).map { view.getWeatherCondition(it) }
        assertEquals(listOf("Snow", "Cloudy", "Rain", "Clear", "Clear"), conditions)
    }

    @Test
    fun toolbarCentresTitleWithinBoundsAndSwapsInBrandImage() {
        val toolbar = FragmentLocationSettingsBinding.inflate(LayoutInflater.from(themed)).toolbar
        // A title long enough to fill the space between the navigation icon and the menu.
        toolbar.title = "Saved locations and the weather alerts of each of them"
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left)
        toolbar.menu.add("Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Measures at exactly 400 px wide with the height unconstrained, then lays out at 400x56,
        // the same way each round.
        fun layout() = toolbar.run { measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0); layout(0, 0, 400, 56) }
        layout()
        val title = ToolbarUtils.getTitleTextView(toolbar)!!
        val (icon, menu) = listOf(toolbar.children.first { it is ImageButton }, toolbar.children.first { it is ActionMenuView })
        // The title stays between the icon and the menu, yet is centred on the full width at 200
        // px.
        assertTrue(title.left >= icon.right && title.right <= menu.left && title.centre() == 200)
        // A brand image url built from api_base_url replaces the title: the image is centred, and
        // the title is hidden but kept in place.
        toolbar.setBrandImageUrl(toolbar.context.getString(R.string.api_base_url) + "images/brand_light.png")
        layout()
        assertTrue(toolbar.brandImageView!!.centre() == 200 && title.visibility == View.INVISIBLE)
        toolbar.setBrandImageUrl(null)
        layout()
        // Clearing the url removes the image view again, leaving three children and a visible
        // title.
        assertTrue(toolbar.brandImageView == null && toolbar.childCount == 3 && title.visibility == View.VISIBLE)
    }

    @Test
    fun thumbnailHasPlaceholderAndScalesByAttribute() {
        val card = VideoCardBinding.inflate(LayoutInflater.from(app)).image
        // The layout's defaults: a placeholder image and centre-crop scaling.
        assertTrue(card.hierarchy.hasPlaceholderImage() && card.hierarchy.actualImageScaleType == ScaleType.CENTER_CROP)
        // centerInsideScale=true in the attributes switches the scale type to centre-inside.
        val inside = ThumbnailView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.centerInsideScale, "true").build())
        assertEquals(ScaleType.CENTER_INSIDE, inside.hierarchy.actualImageScaleType)
    }

    @Test
    fun webViewFollowsNightModeKeepsDragsAndTakesSettings() {
        val disallowed = mutableListOf<Boolean>()
        // Records every disallow-intercept request the web view sends to its parent.
        val parent = object : FrameLayout(app) {
            override fun requestDisallowInterceptTouchEvent(disallow: Boolean) { disallowed += disallow }
        }
        val web = NbcWebView(app).also { parent.addView(it) }
        assertEquals(WebSettingsCompat.FORCE_DARK_OFF, WebSettingsCompat.getForceDark(web.settings))
        // Under night qualifiers a newly built web view turns force-dark on; the first one was
        // built in day mode.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, WebSettingsCompat.getForceDark(NbcWebView(app).settings))
        fun touch(action: Int) = web.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        // The first down, sent before canIntercept is set, records true. The three touches after
        // it record a single false between them, and none of them is intercepted.
        touch(MotionEvent.ACTION_DOWN)
        web.canIntercept = true
        assertEquals(List(3) { false }, listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).map { touch(it) })
        assertEquals(listOf(true, false), disallowed)
        web.configureSettings()
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
    }

    @Test
    fun alertSettingsTakeXmlAttributesAndFollowViewModel() {
        val view = host().show<WeatherAlertSettingsView>(R.layout.weather_alert_settings_view)
        val rows = listOf(R.id.lightning, R.id.severeWeather, R.id.precipitation).map { view.findViewById<TextView>(it) }
        val button = view.findViewById<View>(R.id.permissionButton)
        assertEquals("Weather alerts", view.findViewById<TextView>(R.id.title).text)
        // Each row takes its height from the XML attributes and measures 48 here.
        assertEquals(List(3) { 48 }, rows.map { it.layoutParams.height })
        var asked = 0
        view.setPermissionListener { asked++ }
        // The permission button works even before a view model is set.
        button.performClick()
        val model = WeatherAlertViewModel()
        view.setViewModel(model)
        idle()
        // While notifications are not allowed, the button shows and every row is disabled.
        assertTrue(asked == 1 && button.isShown && rows.none { it.isEnabled })
        model.notificationsAllowed = true
        idle()
        // Once notifications are allowed, the button hides and the rows enable, and a click on the
        // first row turns lightning alerts off in the model.
        rows[0].performClick()
        assertTrue(!button.isShown && rows.all { it.isEnabled } && !model.lightningAlerts)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun endCardPassesTapsCountsDownAndGoesFullscreen() {
        // Runs at sw720dp; the fullscreen check at the end expects a maximum width of 720 for the
        // suggestions.
        val card = host().show<EndVideoCardLayout>(R.layout.end_video_card_view)
        val heard = mutableListOf<String>()
        card.onDismissListener = object : EndVideoCardLayout.DismissListener { override fun onDismiss() { heard += "dismiss" } }
        card.onEndCardItemListener = object : EndVideoCardLayout.EndCardItemListener {
            override fun onPlayRequested() { heard += "play" }
            override fun onCloseRequested() { heard += "close" }
            override fun onTimerFinished() { heard += "end" }
            override fun onSuggestionSelected(article: VideoCardModel) { heard += article.video.title!! }
        }
        card.bindArticles((1..3).map { video(it) })
        idle()
        assertTrue(AppHarness.shownTexts(card).containsAll(listOf("Video 1", "Video 2", "Video 3")))
        card.startCountdown(true)
        // Reads the timer text eleven times, one second apart. It counts from 10 down to 1 and
        // still reads 1 after the countdown ends, by which point the card is gone and "end" has
        // been reported.
        val shown = (0..10).map { idle(0); card.findViewById<TextView>(R.id.timerText).text.toString().also { idle(1000) } }
        assertEquals((10 downTo 1).map { "$it" } + "1", shown)
        assertEquals(View.GONE, card.visibility)
        card.startCountdown(true)
        idle(0)
        // Tapping a suggestion image stops the restarted countdown and reports a suggestion.
        card.findViewById<View>(R.id.suggestedVideo2).findViewById<View>(R.id.image).performClick()
        assertTrue(!card.isTimerRunning)
        // Play reports only "play", while close and cancel each report "dismiss" and then "close".
        listOf(R.id.playButton, R.id.closeButton, R.id.cancelButton).forEach { card.findViewById<View>(it).performClick() }
        assertEquals(listOf("end", "Video 3", "play", "dismiss", "close", "dismiss", "close"), heard)
        card.setFullscreen(true)
        assertEquals(720, (card.findViewById<View>(R.id.suggestions).layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxWidth)
    }

    @Test
    fun endCardShowsOneSlotPerCardUpToFour() {
        val card = LayoutInflater.from(themed).inflate(R.layout.end_video_card_view, null) as EndVideoCardLayout
        val slots = listOf(R.id.suggestedVideo1, R.id.suggestedVideo2, R.id.suggestedVideo3, R.id.cardDivider).map { card.findViewById<View>(it) }
        // Rebinds the same card with 4, 1, 2, 3 and 5 videos, so each bind must reset the
        // visibility of the three slots and the divider. One video shows none of them, n from 2 to
        // 4 show the first n-1 slots plus the divider, and five look the same as four.
        val shown = listOf(4, 1, 2, 3, 5).map { n ->
            card.bindArticles((1..n).map { video(it) })
            slots.joinToString("") { if (it.visibility == View.VISIBLE) "v" else "-" }
        }
        assertEquals(listOf("vvvv", "----", "v--v", "vv-v", "vvvv"), shown)
    }

    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun feedShowsAdWebCardCarouselsAndPlainItems() {
        val activity = host()
        // configUtils is assigned first, because setAdConfig's argument is read from it.
        val ad = NbcAdView(activity).apply { configUtils = ConfigUtils(activity); setAdConfig(configUtils.adUnit("BANNER AD")) }
        val web = NbcWebView(activity)
        val clicked = mutableListOf<FeedItem>()
        val adapter = NewsFeedAdapter(activity) { clicked += it }
        adapter.items = listOf(video(9), CustomHtmlModel(web), ArticleModel("Morning", listOf(video(1), video(2))), ArticleModel("Evening", listOf(video(3))), AdModel(ad))
        val list = RecyclerView(activity).also { it.layoutManager = LinearLayoutManager(activity); it.adapter = adapter }
        activity.setContentView(list)
        idle()
        assertTrue(AppHarness.shownTexts(list).containsAll(listOf("Video 9", "Morning", "Video 1", "Video 2", "Evening", "Video 3")))
        list.getChildAt(0).performClick()
        assertEquals(adapter.items.take(1), clicked)
        // The inner lists of the two carousels must share one recycled view pool.
        val (morning, evening) = listOf(2, 3).map { list.getChildAt(it).findViewById<RecyclerView>(R.id.videos).recycledViewPool }
        // Binding the rows also requests the ad and resumes the web view without pausing it.
        assertTrue(morning === evening && ad.ad.request != null && shadowOf(web).wasOnResumeCalled() && !shadowOf(web).wasOnPauseCalled())
        // The adapter wraps the web view and the ad view in their own containers.
        assertEquals(listOf(R.id.webViewContainer, R.id.adContainer), listOf(web, ad).map { (it.parent as View).id })
        adapter.items = emptyList()
        idle()
        // Emptying the list pauses the web view.
        assertTrue(shadowOf(web).wasOnPauseCalled())
    }

    @Test
    fun pushHelperTagsChannelAndAnswersIds() {
        AppSettings.currentLocation = null
        val helper = UrbanAirshipPushNotificationHelper(app, PushNotificationTagsManager(ConfigUtils(app)))
        // Tags are filled in asynchronously, so the test waits for them. With no current location
        // they carry the configured Chicago values.
        AppHarness.idleUntil("the channel's tags") { helper.getChannelTags().isNotEmpty() }
        assertEquals(listOf("wcyl", "chicago", "60601"), helper.getChannelTags())
        val airship = UAirship.shared()
        // The channel id comes from the SDK's channel, and there is no named user until one is
        // set.
        assertTrue(helper.getChannelId().isNotEmpty() && helper.getChannelId() == airship.channel.id && helper.getNamedUserId() == "")
        airship.namedUser.id = "reader-1"
        assertEquals("reader-1", helper.getNamedUserId())
        // Reset so later tests in the process start without a named user.
        airship.namedUser.id = null
    }

    @Test
    fun activityWrapsLocaleForcesPortraitHoldsReceiverAndHandlesUpAndIntents() {
        // Counts the registered receivers of the type the activity registers.
        fun receivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is OneTrustReceiver }
        LocaleManager.locale = Locale("es", "US")
        // The locale is set before create so the activity's resources take it, and reset in
        // finally so other tests keep the default.
        val controller = try { Robolectric.buildActivity(MainActivity::class.java).create().start() } finally { LocaleManager.locale = null }
        val activity = controller.get()
        assertEquals("es", activity.resources.configuration.locales[0].language)
        // After create and start, portrait is forced and one receiver is registered; by stop the
        // receiver is gone again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to 1, activity.requestedOrientation to receivers())
        controller.resume().pause().stop()
        assertEquals(0, receivers())
        // The home (up) item is handled and finishes the activity.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)) && activity.isFinishing)
        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        host.newIntent(Intent("first"))
        // Once finished, the activity no longer handles new intents, so only the first is
        // recorded.
        host.get().finish()
        host.newIntent(Intent("second"))
        assertEquals(listOf("first"), host.get().intents)
    }
}
