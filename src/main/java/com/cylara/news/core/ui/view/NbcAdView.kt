/*
 * Wraps a Google Ad Manager banner view and loads it with an ad unit id, size and key-value
 * targeting built from ConfigUtils, the saved location and an AdUnitConfig. A caller sets
 * configUtils and an ad config, then calls loadAdIfReady or loadWeatherAd. Both reach requestAd,
 * which adds consent extras and then either waits for a Criteo bid for a known banner size or
 * loads at once through loadAd. Attaching to a window registers a lifecycle observer that pauses,
 * resumes and finally destroys the inner view. Load results reach registered AdViewListener
 * objects through AdListenerDispatcher.
 */
package com.cylara.news.core.ui.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.criteo.publisher.Criteo
import com.criteo.publisher.model.BannerAdUnit
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.extensions.isExpanded
import com.cylara.news.core.extensions.isNightMode
import com.cylara.news.core.extensions.isPortrait
import com.cylara.news.core.utils.AppSettings
import com.cylara.news.core.utils.LocaleUtils
import com.cylara.news.home.R
import com.cylara.news.network.model.DayForecast
import com.cylara.news.network.model.config.GeoConfig
import com.cylara.news.news.ui.model.AdUnitConfig
import com.cylara.news.weather.forecast.RegionMapper
import com.cylara.news.weather.forecast.WeatherConditionMapper
import com.onetrust.otpublishers.headless.Public.OTPublishersHeadlessSDK
import timber.log.Timber
import java.util.Locale

class NbcAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseAdLayout(context, attrs, defStyleAttr) {

    /**
     * Forwards the inner view's load events to the listeners added through addAdListener.
     */
    private val adListenerDispatcher = AdListenerDispatcher(this)
    /**
     * Registered once in onAttachedToWindow; ON_DESTROY ends in destroyAd, which also unregisters
     * this observer and releases the inner view.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> resumeAd()
            Lifecycle.Event.ON_PAUSE -> pauseAd()
            Lifecycle.Event.ON_DESTROY -> destroyAd()
            else -> Unit
        }
    }

    /**
     * Read from the showTestAds XML attribute; when true, buildAdUnitId returns a fixed test id
     * and loadAdIfReady applies the test-device configuration.
     */
    private var showTestAds = false
    private var adManagerView: AdManagerAdView? = null
    /**
     * Set by loadAd and cleared only by resetAdRequested; loadAdIfReady skips while it is true, so
     * a view loads once until it is reset.
     */
    private var adRequested = false
    /**
     * Keeps the lifecycle observer from being added twice when the view is attached again;
     * destroyAd clears it.
     */
    private var attached = false
    private var adConfig: AdUnitConfig? = null
    /**
     * Must be assigned before loadAdIfReady, loadWeatherAd or requestAd run, or reading it throws.
     */
    lateinit var configUtils: ConfigUtils

    init {
        context.obtainStyledAttributes(attrs, R.styleable.NbcAdView, 0, 0).apply {
            showTestAds = getBoolean(R.styleable.NbcAdView_showTestAds, showTestAds)
            recycle()
        }

        // The inner ad view is created and given its listener here, so lifecycle callbacks and
        // loads can act on it before any request.
        adManagerView = AdManagerAdView(context)
        addView(adManagerView)
        adManagerView?.adListener = adListenerDispatcher
    }

    companion object {

        private val testDeviceIds: List<String> by lazy { emptyList() }

        /**
         * Computed once when the companion is first used, so a later language change does not
         * alter the weather content URL.
         */
        private val weatherPath = if (LocaleUtils.isSpanish()) "/el-tiempo" else "/weather"

    }

    fun addAdListener(adListener: AdViewListener): NbcAdView {
        adListenerDispatcher.addListener(adListener)
        return this
    }

    fun removeAdListener(adListener: AdViewListener): NbcAdView {
        adListenerDispatcher.removeListener(adListener)
        return this
    }

    fun setAdConfig(ads: AdUnitConfig) {
        adConfig = ads
    }

    /**
     * Applies testDeviceIds through MobileAds, which sets the request configuration for the whole
     * process, not just this view.
     */
    fun configureTestDevices() {
        val configuration = RequestConfiguration.Builder()
            .setTestDeviceIds(testDeviceIds)
            .build()

        MobileAds.setRequestConfiguration(configuration)
    }

    /**
     * Both conditions must hold: a device that is expanded but in landscape still gets the regular
     * width and height.
     */
    fun getAdSize(ads: AdUnitConfig): AdSize {
        return if (context.isPortrait && context.isExpanded) {
            AdSize(ads.expandedWidth, ads.expandedHeight)
        } else {
            AdSize(ads.width, ads.height)
        }
    }

    /**
     * Example: regionId "/1/abc" with path "news" gives "/1/abc/news", and with path "/news" gives
     * the same result. When there is no region config, regionId is empty and the path stands
     * alone.
     */
    fun buildAdUnitId(regionId: String, ads: AdUnitConfig): String {
        return if (showTestAds) {
            "ca-app-pub-3940256099942544/6300978111"
        } else {
            // Only insert a separator when the ad unit path does not already start with one
            if (ads.adUnitPath.startsWith("/")) {
                "${regionId}${ads.adUnitPath}"
            } else {
                "$regionId/${ads.adUnitPath}"
            }
        }
    }

    /**
     * Falls back from the saved current location to the geo config, then to 0.0, so the result is
     * never null; with neither source set it is "0.0".
     */
    fun getLatitudeTargeting(geoConfig: GeoConfig?): String {
        return (AppSettings.getCurrentLocation()?.latitude ?: geoConfig?.latitude ?: 0.0).toString()
    }

    fun getLongitudeTargeting(geoConfig: GeoConfig?): String {
        return (AppSettings.getCurrentLocation()?.longitude ?: geoConfig?.longitude ?: 0.0).toString()
    }

    /**
     * Though declared nullable, every branch returns a non-null value: the saved location's zip if
     * non-empty, otherwise the geo config's, otherwise an empty string.
     */
    fun getZipCodeTargeting(geoConfig: GeoConfig?): String? {
        val stationZipcode = AppSettings.getCurrentLocation()?.zipCode

        return if (!stationZipcode.isNullOrEmpty()) {
            stationZipcode
        } else {
            val configZipcode = geoConfig?.zipCode
            if (!configZipcode.isNullOrEmpty()) {
                configZipcode
            } else {
                ""
            }
        }
    }

    /**
     * Rain and storm share the "Rain" value, and every type other than the three named cases
     * becomes "Clear". A null condition is looked up as an empty string.
     */
    fun getWeatherCondition(condition: String?): String {
        return when (WeatherConditionMapper.getConditionType(context, condition ?: "")) {
            WeatherConditionMapper.RAIN, WeatherConditionMapper.STORM -> "Rain"
            WeatherConditionMapper.SNOW -> "Snow"
            WeatherConditionMapper.CLOUDY -> "Cloudy"
            else -> "Clear"
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Timber.d("onAttachedToWindow: - %s", toString())
        // attached becomes true even when no lifecycle owner is found, so the observer is not
        // looked for again on later attaches until destroyAd runs.
        if (!attached) {
            findViewTreeLifecycleOwner()?.lifecycle?.addObserver(lifecycleObserver)
            attached = true
        }
    }

    override fun onDetachedFromWindow() {
        Timber.d("onDetachedFromWindow: - %s", toString())
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing unless ads are enabled, no earlier request was made and setAdConfig has
     * supplied a config. The fresh builder carries no targeting until requestAd adds it.
     */
    fun loadAdIfReady() {
        val adConfig = adConfig
        if (configUtils.isAdsEnabled() && !adRequested && adConfig != null) {

            if (showTestAds) {
                configureTestDevices()
            }

            requestAd(adConfig, AdManagerAdRequest.Builder())
        }
    }

    fun loadAd(
        adUnitId: String,
        size: AdSize,
        builder: AdManagerAdRequest.Builder
    ) {
        // After destroyAd the inner view is null and this whole block is skipped, so adRequested
        // stays unchanged.
        adManagerView?.apply {
            // Marked before the load, so a request still in flight also blocks loadAdIfReady.
            adRequested = true
            val adRequest = builder.build()

            // The id is set only on the first load; later calls keep the first id even if a
            // different one is passed.
            if (this.adUnitId == null) {
                this.adUnitId = adUnitId
            }

            setAdSizes(size)

            Timber.d("Ad Request - %s", adRequest.customTargeting.toString())

            loadAd(adRequest)
        }
    }

    /**
     * Unlike loadAdIfReady, this path does not check adRequested or whether ads are enabled, and
     * it uses the ads argument rather than the stored config.
     */
    fun loadWeatherAd(ads: AdUnitConfig, observation: DayForecast) {

        // The night mode of the context decides the daypart value, not the time of day.
        val daypart = if (context.isNightMode) {
            "night"
        } else {
            "day"
        }
        val adRequestBuilder =
            AdManagerAdRequest.Builder()
                .addCustomTargeting("daypart", daypart)
                .addCustomTargeting("condition", getWeatherCondition(observation.condition))

        // The content URL is the base_url string followed by the weather path chosen by locale.
        adRequestBuilder.setContentUrl(
            context.getString(R.string.base_url)
                    + weatherPath
        )

        requestAd(ads, adRequestBuilder)
    }

    /**
     * Afterwards the view holds no inner ad view, so pause, resume and load calls do nothing and a
     * new instance is needed to show ads again.
     */
    fun destroyAd() {
        Timber.d("onDestroy:")
        attached = false
        findViewTreeLifecycleOwner()?.lifecycle?.removeObserver(lifecycleObserver)
        adManagerView?.adListener = null
        adManagerView?.destroy()
        removeAllViews()
        adManagerView = null
    }

    fun pauseAd() {
        Timber.d("onPause:")
        adManagerView?.pause()
    }

    fun resumeAd() {
        Timber.d("onResume:")
        adManagerView?.resume()
    }

    fun resetAdRequested() {
        adRequested = false
    }

    /**
     * Example: a measured width of 600 at scaleX 2 gives an unscaled 300, and scale 1.5 then sets
     * the width to 450. The layout parameters follow the visual size so the surrounding layout
     * accounts for it.
     */
    fun setAdScale(scale: Float) {
        adManagerView?.apply {
            val originalWidth = measuredWidth / this.scaleX
            val originalHeight = measuredHeight / this.scaleY

            this.scaleY = scale
            this.scaleX = scale

            this.layoutParams.width = (originalWidth * scale).toInt()
            this.layoutParams.height = (originalHeight * scale).toInt()
        }
    }

    fun requestAd(ads: AdUnitConfig, builder: AdManagerAdRequest.Builder) {
        val stationConfig = configUtils.getStationConfig()
        val regionConfig = configUtils.getRegionConfig()
        val geoConfig = configUtils.getGeoConfig()
        // A missing region config yields an empty prefix, which leaves the ad unit id as the bare
        // path.
        val regionId = regionConfig?.adUnitPrefix ?: ""
        val adUnitId = buildAdUnitId(regionId, ads)
        val adSize = getAdSize(ads)
        // OneTrust consent decides the restricted data processing flag and the US privacy string
        val consentStatus = OTPublishersHeadlessSDK(context)
            .getConsentStatusForGroupId("SPD_BG")
        // Only a status of 0 sets rdp to 1 and picks the first privacy string; any other status
        // value gives rdp 0 and the second string.
        val rdp = if (consentStatus == 0) 1 else 0
        val uspString = if (consentStatus == 0) "1YYN" else "1YNN"

        // Passed to the AdMob adapter as network extras, so these flags travel with the request.
        val networkExtras =
            Bundle().apply {
                putInt("rdp", rdp)
                putString("IABUSPrivacy_String", uspString)
            }

        Timber.d("Loading Ad - Ad Unit Id = %s, Ad Size = %s", adUnitId, adSize)

        val pageBuilder = builder
            .addCustomTargeting("call", stationConfig?.callLetters.orEmpty().lowercase(Locale.ROOT))
            .addCustomTargeting("stationtype", stationConfig?.stationType)
            .addCustomTargeting("station", "ots")
            .addCustomTargeting("region", RegionMapper.toRegion(regionConfig?.region?.lowercase(Locale.ROOT)))
            .addCustomTargeting("platform", "mobile-apps")
            .addCustomTargeting("lat", getLatitudeTargeting(geoConfig))
            .addCustomTargeting("long", getLongitudeTargeting(geoConfig))
            .addCustomTargeting("sponsor", ads.sponsor)
            .addCustomTargeting("source", configUtils.getAdSource())
            .addCustomTargeting("sect", ads.section.lowercase(Locale.ROOT))
            .addCustomTargeting("sub", ads.subSection.lowercase(Locale.ROOT))
            .addCustomTargeting("excl_cat", ads.excludedCategory.lowercase(Locale.ROOT))
            .addCustomTargeting("zipcode", getZipCodeTargeting(geoConfig))
            .addCustomTargeting("zc", getZipCodeTargeting(geoConfig))
            .addCustomTargeting("iu", adUnitId)
            .addCustomTargeting("cont", ads.content)
            .addCustomTargeting("tags", ads.tags)
            .addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)

        // Example: a 300x250 size maps to MREC and asks Criteo for a bid, while 320x100 matches no
        // entry, gives UNKNOWN and loads without a bid.
        val configuredAdUnit = CriteoAdUnit.fromAdSize(adSize)
        if (configuredAdUnit != CriteoAdUnit.UNKNOWN) {

            val criteoAdUnit = BannerAdUnit(
                configuredAdUnit.type,
                configuredAdUnit.size
            )

            // The load waits for the bid callback. It runs whether or not a bid came back, and
            // only a non-null bid is added to the request.
            Criteo.getInstance().loadBid(criteoAdUnit) {
                Timber.d("BidResponseListener - onResponse - %s", it.toString())
                if (it != null) {
                    Criteo.getInstance().enrichAdObjectWithBid(pageBuilder, it)
                }
                loadAd(adUnitId, adSize, pageBuilder)
            }
        } else {
            // Sizes without a Criteo unit are loaded straight away.
            loadAd(
                adUnitId,
                adSize,
                builder
            )
        }
    }

    /**
     * Undoes the current horizontal scale on the measured width; returns 0 when the inner view is
     * gone.
     */
    val originalAdWidth: Float
        get() {
            return (adManagerView?.measuredWidth?.toFloat() ?: 0f) / (adManagerView?.scaleX ?: 1f)
        }

    /**
     * Only load success and load failure reach listeners; the other ad events are just logged.
     */
    class AdListenerDispatcher(private val nbcAdView: NbcAdView) : AdListener() {

        private val listeners = ArrayList<AdViewListener>()

        fun addListener(adListener: AdViewListener) {
            // Duplicate adds are ignored, so each listener is called once per event.
            if (!listeners.contains(adListener)) {
                listeners.add(adListener)
            }
        }

        /**
         * Turns Google Mobile Ads error codes into text for the log only; codes not listed fall to
         * the generic message.
         */
        fun getErrorMessage(errorCode: Int): String {
            return when (errorCode) {
                0 -> "Something happened internally; for instance, an invalid response was received from the ad server."
                1 -> "The ad request was invalid; for instance, the ad unit ID was incorrect."
                2 -> "The ad request was unsuccessful due to network connectivity."
                3 -> "The ad request was successful, but no ad was returned due to lack of ad inventory."
                8 -> "The ad request was not made due to a missing app ID."
                9 -> "The mediation adapter did not fill the ad request"
                else -> "ERROR_CODE_UNKNOWN ($errorCode) - Unknown error."
            }
        }

        fun removeListener(adListener: AdViewListener) {
            listeners.remove(adListener)
        }

        override fun onAdClicked() {
            Timber.i("Ad Clicked")
        }

        override fun onAdClosed() {
            Timber.i("Ad Closed")
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            Timber.d("Ad Failed to Load : %s, %s", loadAdError.toString(), getErrorMessage(loadAdError.code))
            for (listener in listeners) {
                listener.onAdFailedToLoad(nbcAdView)
            }
        }

        override fun onAdImpression() {
            Timber.i("Ad Impression")
        }

        override fun onAdLoaded() {
            Timber.i("Ad Loaded")
            for (listener in listeners) {
                listener.onAdLoaded(nbcAdView)
            }
        }

        override fun onAdOpened() {
            Timber.i("Ad Opened")
        }
    }

    interface AdViewListener {
        fun onAdLoaded(adView: NbcAdView)

        fun onAdFailedToLoad(adView: NbcAdView)
    }

    enum class CriteoAdUnit(val size: com.criteo.publisher.model.AdSize, val type: String) {
        BANNER(com.criteo.publisher.model.AdSize(320, 50), "banner_android"),
        MREC(com.criteo.publisher.model.AdSize(300, 250), "mrec_android"),
        LEADER_BOARD(com.criteo.publisher.model.AdSize(728, 90), "leaderboard_android"),
        UNKNOWN(com.criteo.publisher.model.AdSize(-1, -1), "unknown");

        companion object {
            /**
             * Returns the first entry whose width and height both equal the given size, or UNKNOWN
             * when none does.
             */
            fun fromAdSize(size: AdSize): CriteoAdUnit {
                return values().firstOrNull {
                    size.width == it.size.width && size.height == it.size.height
                } ?: UNKNOWN
            }
        }
    }
}
