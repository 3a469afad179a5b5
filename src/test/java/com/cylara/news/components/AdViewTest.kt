package com.cylara.news.components

import android.os.Looper
import android.view.ViewGroup
import com.cylara.news.AppHarness
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.ui.view.NbcAdView
import com.cylara.news.core.ui.view.NbcAdView.CriteoAdUnit
import com.cylara.news.core.utils.AppSettings
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.network.model.DayForecast
import com.cylara.news.network.model.config.GeoConfig
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdViewTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val NbcAdView.ad get() = getChildAt(0) as AdManagerAdView
    private fun targeting(view: NbcAdView, key: String) = view.ad.request!!.customTargeting.getString(key)
    private fun adView(config: ConfigUtils = ConfigUtils(app)) = NbcAdView(app).apply { configUtils = config }
    private fun unit(name: String) = ConfigUtils(app).adUnit(name)

    @After
    fun forgetLocation() {
        AppSettings.currentLocation = null
    }

    @Test
    fun forecastPanelRequestsItsBannerAndBoxAdsAndDropsThemWithTheScreen() {
        val activity = AppHarness.launchToForecast()
        val ads = listOf(R.id.forecast_banner_ad, R.id.forecast_box_ad).map { activity.findViewById<ViewGroup>(it) }
        AppHarness.idleUntil("the forecast's ads") { ads.all { (it.getChildAt(0) as? NbcAdView)?.ad?.request != null } }
        val (banner, box) = ads.map { it.getChildAt(0) as NbcAdView }
        assertEquals("/1234/cylara/weather/banner", banner.ad.adUnitId)
        assertEquals("/1234/cylara/weather/box", box.ad.adUnitId)
        assertEquals(listOf("wcyl", "chicago", "weather", "forecast"), listOf("call", "region", "sect", "sub").map { targeting(box, it) })

        activity.navController.navigate(R.id.locationSettings)
        AppHarness.idleUntil("the ads destroyed with the forecast") { banner.childCount == 0 && box.childCount == 0 }
    }

    @Test
    fun requestCarriesTargetingWithItsFallbacksAndTheConsentExtras() {
        val view = adView()
        view.requestAd(unit("BANNER AD"), com.google.android.gms.ads.admanager.AdManagerAdRequest.Builder())
        assertEquals(
            listOf("wcyl", "owned", "chicago", "41.8781", "-87.6298", "60601", "60601", "/1234/cylara/weather/banner", "app"),
            listOf("call", "stationtype", "region", "lat", "long", "zipcode", "zc", "iu", "source").map { targeting(view, it) },
        )
        val extras = view.ad.request!!.networkExtras.getValue(AdMobAdapter::class.java)
        assertEquals(0 to "1YNN", extras.getInt("rdp") to extras.getString("IABUSPrivacy_String"))

        AppSettings.currentLocation = ConfigEntity("current", "Here", 40.5, -74.25, "10001")
        val geo = GeoConfig("Chicago", 41.0, -87.0, "60601")
        assertEquals(listOf("40.5", "-74.25", "10001"), listOf(view.getLatitudeTargeting(geo), view.getLongitudeTargeting(geo), view.getZipCodeTargeting(geo)))
        AppSettings.currentLocation = ConfigEntity("current", "Here", 40.5, -74.25, "")
        assertEquals("60601", view.getZipCodeTargeting(geo))
        AppSettings.currentLocation = null
        assertEquals(listOf("0.0", "0.0", ""), listOf(view.getLatitudeTargeting(null), view.getLongitudeTargeting(null), view.getZipCodeTargeting(null)))
    }

    @Test
    fun unitIdTakesOneSeparatorAndExpandedSizesNeedPortraitOnAnExpandedScreen() {
        val view = adView()
        val news = unit("BANNER AD").copy(adUnitPath = "news")
        assertEquals(listOf("p/news", "p/news", "/news"), listOf(view.buildAdUnitId("p", news), view.buildAdUnitId("p", news.copy(adUnitPath = "/news")), view.buildAdUnitId("", news)))
        val testAds = NbcAdView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.showTestAds, "true").build())
        assertEquals("ca-app-pub-3940256099942544/6300978111", testAds.buildAdUnitId("p", news))

        val sizes = listOf("w400dp-h800dp-port", "w900dp-h1200dp-port", "w1200dp-h900dp-land").map {
            RuntimeEnvironment.setQualifiers(it)
            adView().getAdSize(news).toString()
        }
        assertEquals(listOf("320x50", "728x90", "320x50"), sizes)
    }

    @Test
    fun criteoBidsOnlyForItsThreeSizes() {
        assertEquals(
            listOf(CriteoAdUnit.BANNER, CriteoAdUnit.MREC, CriteoAdUnit.LEADER_BOARD, CriteoAdUnit.UNKNOWN),
            listOf(AdSize(320, 50), AdSize(300, 250), AdSize(728, 90), AdSize(320, 100)).map { CriteoAdUnit.fromAdSize(it) },
        )
    }

    @Test
    fun loadsOnceUntilResetNeverWithAdsOffAndTellsEachListenerOnce() {
        val heard = mutableListOf<String>()
        val listener = object : NbcAdView.AdViewListener {
            override fun onAdLoaded(adView: NbcAdView) { heard += "loaded" }
            override fun onAdFailedToLoad(adView: NbcAdView) { heard += "failed" }
        }
        val view = adView().addAdListener(listener).addAdListener(listener).apply { setAdConfig(unit("BOX AD")) }
        fun load() = view.loadAdIfReady().also { shadowOf(Looper.getMainLooper()).idle() }
        load()
        load()
        assertEquals(listOf("loaded"), heard)
        view.resetAdRequested()
        load()
        view.ad.adListener!!.onAdFailedToLoad(LoadAdError(3))
        assertEquals(listOf("loaded", "loaded", "failed"), heard)

        val adsOff = ConfigUtils(app).apply {
            (ConfigUtils::class.java.getDeclaredField("json").apply { isAccessible = true }.get(this) as JSONObject).put("adsEnabled", false)
        }
        val off = adView(adsOff).apply { setAdConfig(unit("BOX AD")) }
        off.loadAdIfReady()
        assertEquals(null, off.ad.request)
    }

    @Test
    fun weatherAdAddsDayPartConditionAndContentUrl() {
        val view = adView()
        view.loadWeatherAd(unit("BANNER AD"), DayForecast(condition = "Thunderstorms"))
        assertEquals(listOf("day", "Rain"), listOf(targeting(view, "daypart"), targeting(view, "condition")))
        assertEquals("https://news.cylara.example/weather", view.ad.request!!.contentUrl)
        assertEquals(
            listOf("Snow", "Cloudy", "Rain", "Clear", "Clear"),
            listOf("Light Snow", "Mostly Cloudy", "Showers", "Sunny", null).map { view.getWeatherCondition(it) },
        )
    }
}
