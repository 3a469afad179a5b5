/*
 * Shows the weather forecast for the chosen location, with an alerts tab that can slide a web page
 * over the forecast and an inline video player. Activity-scoped view models feed LiveData
 * observers that store the latest weather response, alert links, gallery and video and pass them
 * to the forecast view. The stored response is bound once loading reports false. Choosing an
 * alerts tab slides the forecast panel down, loads the matching link in the web view and enables a
 * back callback that slides the panel back. Public methods move, show or hide the panel, overlay
 * and tab from outside.
 */
package com.cylara.news.weather.forecast

import android.animation.Animator
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.cylara.news.analytics.adobe.AdobeAnalyticsManager
import com.cylara.news.analytics.adobe.AdobeTracker
import com.cylara.news.analytics.adobe.ContentType
import com.cylara.news.analytics.adobe.ContinuousPlay
import com.cylara.news.analytics.adobe.Template
import com.cylara.news.analytics.adobe.VideoEvent
import com.cylara.news.analytics.adobe.VideoPlayerType
import com.cylara.news.browser.BrowserWebViewClient
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.core.extensions.FragmentViewBindingPropertyDelegate
import com.cylara.news.core.extensions.isDarkTheme
import com.cylara.news.core.extensions.updateLocationPrefs
import com.cylara.news.core.other.UrlHelper
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.home.databinding.FragmentWeatherForecastBinding
import com.cylara.news.network.NetworkResult
import com.cylara.news.network.model.ContentPage
import com.cylara.news.network.model.Gallery
import com.cylara.news.network.model.Video
import com.cylara.news.network.model.WeatherLinks
import com.cylara.news.network.model.WeatherResponse
import com.cylara.news.news.ui.model.VideoCardModel
import com.cylara.news.videoplayer.VideoPlayerFragment
import com.cylara.news.videoplayer.VideoPlayerListener
import com.cylara.news.weather.BaseWeatherFragment
import com.cylara.news.weather.LocationViewModel
import com.cylara.news.weather.WeatherFragment
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.hourly.GraphTypeSelectorFragment
import com.cylara.news.weather.forecast.hourly.NbcChartView
import com.cylara.news.weather.interactiveradar.RadarAdManager
import com.cylara.news.weather.interactiveradar.RadarTimeLineView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

@AndroidEntryPoint(BaseWeatherFragment::class)
class WeatherForecastFragment : Hilt_WeatherForecastFragment(R.layout.fragment_weather_forecast) {

    @Inject lateinit var preferenceStorage: PreferenceStorage
    @Inject lateinit var analyticsManager: AdobeAnalyticsManager
    @Inject lateinit var urlHelper: UrlHelper
    @Inject lateinit var configUtils: ConfigUtils

    private val binding: FragmentWeatherForecastBinding by FragmentViewBindingPropertyDelegate(
            this, FragmentWeatherForecastBinding::bind, null)
    /**
     * activityViewModels gives both view models the activity's scope, so their state is shared
     * with the activity and other fragments in it and survives this fragment's view being rebuilt.
     */
    private val weatherViewModel: WeatherViewModel by activityViewModels()
    private val locationViewModel: LocationViewModel by activityViewModels()

    /**
     * Looked up by tag on every access, so it is null until onVideoClicked commits a player and
     * again once that player is removed.
     */
    private val videoPlayerFragment: VideoPlayerFragment?
        get() = childFragmentManager.findFragmentByTag(videoPlayerTag) as? VideoPlayerFragment

    /**
     * Exposes the timeline view from the binding, so it may only be read while the fragment's view
     * exists.
     */
    val radarTimeLineView: RadarTimeLineView
        get() = binding.radarTimeLine

    private var weatherLinks: WeatherLinks? = null

    private var video: Video? = null
    private var selectedLocation: ConfigEntity? = null
    /**
     * Filled with the scroll view's bounds at the end of onViewCreated, then reused as the output
     * rect when checking the video card's visibility on scroll.
     */
    private val hitRect = Rect()
    private var weatherResponse: WeatherResponse? = null

    /**
     * Sends player events to analytics only while the content observer has stored a video; a
     * missing duration becomes 0 and missing kind, tags or sections become empty strings, with
     * lists joined by ", ".
     */
    private var videoPlayerListener = object : VideoPlayerListener {
        override fun onVideoEvent(event: VideoEvent) {
            video?.let {
                val videoCardModel = VideoCardModel(it).apply {
                    duration = it.duration ?: 0
                    kindName = it.kind?.name.orEmpty()
                    tags = it.tags?.joinToString(", ").orEmpty()
                    sections = it.sections?.joinToString(", ").orEmpty()
                }
                analyticsManager.trackVideoEvent(
                    event,
                    Template.WEATHER_LANDING,
                    VideoPlayerType.WEATHER_PLAYER,
                    ContinuousPlay.FIRST_PLAY,
                    videoCardModel,
                    it,
                    videoPlayerFragment?.videoId
                )
            }
        }
    }

    private val loadingObserver = Observer<Boolean> {
        handleLoading(it)
    }

    /**
     * Loading is ignored. Success stores the links, sets both alert counts (0 when absent) and
     * keeps the response for handleLoading.
     */
    private val weatherObserver = Observer<NetworkResult<WeatherResponse>> { weatherState ->
        when (weatherState) {
            is NetworkResult.Loading -> {
                Unit
            }
            is NetworkResult.Success -> {
                val weatherResponse = weatherState.data
                weatherLinks = weatherResponse.links
                binding.weatherAlertsTab.setWeatherAlertsCount(
                        weatherResponse.alerts?.counts?.count ?: 0)
                binding.weatherAlertsTab.setSchoolClosingAlertsCount(
                        weatherResponse.alerts?.schoolClosing?.count ?: 0)
                this.weatherResponse = weatherResponse
                // The response is bound at once only when the view model reports no weather data;
                // otherwise binding waits for handleLoading.
                if (!weatherViewModel.hasWeatherData()) {
                    binding.weatherForecastView.bindWeather(weatherViewModel, weatherResponse)
                }
            }
            is NetworkResult.Failure -> Timber.d(weatherState.error.toString())
        }
    }

    private val contentObserver = Observer<NetworkResult<ContentPage>> { contentState ->
        when (contentState) {
            is NetworkResult.Loading -> Timber.d("Loading")
            is NetworkResult.Success -> {
                // Only Gallery and Video items are used and others are skipped; if the page holds
                // several galleries, each one overwrites the gallery, next page key and ads set by
                // the one before.
                contentState.data.items?.let { pagedList ->
                    pagedList.list?.forEach {
                        when (it) {
                            is Gallery -> {
                                binding.weatherForecastView.setGallery(it)
                                weatherViewModel.setNextPageKey(pagedList.nextPageKey)
                                binding.weatherForecastView.setAds(weatherViewModel.adUnit("BANNER AD"),
                                        weatherViewModel.adUnit("BOX AD"))
                            }
                            is Video -> {
                                video = it
                                binding.weatherForecastView.setVideo(it)
                            }
                        }
                    }
                }
            }
            is NetworkResult.Failure -> {
                // On failure both gallery and video are cleared, so the view does not keep content
                // from an earlier load.
                binding.weatherForecastView.setGallery(null)
                binding.weatherForecastView.setVideo(null)
                Timber.d(contentState.error.toString())
            }
        }
    }

    private val locationsObserver = Observer<List<ConfigEntity>?> { locations ->
        val userLocation = locationViewModel.isUserLocation()
        // The selected location is the first entry flagged isSelected, or null; onLocationSelected
        // compares taps against it.
        selectedLocation = locations?.firstOrNull { it.isSelected }
        binding.weatherForecastView.setLocations(locations.orEmpty(), userLocation)
    }

    /**
     * A null isLoading counts as finished, since only true blocks. Nothing changes until a
     * response has been stored, so if loading ends before the weather arrives, the view stays
     * hidden until loading emits again.
     */
    private fun handleLoading(isLoading: Boolean?) {
        val response = weatherResponse
        if (isLoading != true && response != null) {
            binding.progressBar.visibility = View.GONE
            binding.weatherForecastView.visibility = View.VISIBLE
            binding.weatherForecastView.bindWeather(weatherViewModel, response)
        }
    }

    /**
     * The same tag is used to find the player at lookup and to add it and its back stack entry in
     * onVideoClicked.
     */
    private val videoPlayerTag = VideoPlayerFragment::class.java.simpleName

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The brand image for the alerts tab is chosen by the current theme, passed as "dark" or
        // "light".
        val theme = if (requireContext().isDarkTheme()) "dark" else "light"
        binding.weatherAlertsTab.setBrandImageUrl(weatherViewModel.brandImageUrl(theme))
        binding.weatherForecastView.configUtils = configUtils
        binding.weatherForecastView.setListener(ForecastViewListener())
        weatherViewModel.weatherResponses.observe(viewLifecycleOwner, weatherObserver)
        weatherViewModel.loading.observe(viewLifecycleOwner, loadingObserver)
        weatherViewModel.content.observe(viewLifecycleOwner, contentObserver)
        // retryButton is nullable in the binding, so the listener is only set when the layout has
        // that view.
        binding.retryButton?.setOnClickListener(::onRetryClicked)
        binding.webView.setWebViewClient(BrowserWebViewClient(urlHelper, true))
        // The primary and secondary tabs both show the overlay, slide the forecast out and load
        // their link; a missing link loads an empty URL. The default tab clears the page, scrolls
        // to the top and marks the alerts tab visible.
        binding.weatherAlertsTab.setSelectionListener(object : WeatherAlertsTabView.SelectionListener {
            override fun onPrimarySelected() {
                weatherViewModel.overlayVisible.value = true
                animateVideoPanel(true)
                binding.webView.loadUrl(weatherLinks?.primaryUrl.orEmpty())
            }

            override fun onSecondarySelected() {
                weatherViewModel.overlayVisible.value = true
                animateVideoPanel(true)
                binding.webView.loadUrl(weatherLinks?.secondaryUrl.orEmpty())
            }

            override fun onDefaultSelected() {
                binding.webView.loadUrl("about:blank")
                binding.scrollView.scrollY = 0
                weatherViewModel.setAlertsTabVisible(true)
            }
        })
        binding.scrollView.setOnScrollChangeListener { view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY)
        }
        locationViewModel.locations.observe(viewLifecycleOwner, locationsObserver)
        binding.scrollView.getHitRect(hitRect)
    }

    private fun onScrollChanged(view: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (isViewAlive()) {
            // The tab's top moves with the scroll offset.
            binding.weatherAlertsTab.top = scrollY
        }
        // Pause playback once the video card is scrolled out of sight
        val videoCard: ConstraintLayout = binding.weatherForecastView.findViewById(R.id.weather_video_card)
        // getLocalVisibleRect returns false when no part of the card is on screen, which is when
        // playback is paused.
        if (!videoCard.getLocalVisibleRect(hitRect)) {
            videoPlayerFragment?.pauseVideo()
        }
    }

    /**
     * The retry button slides the forecast panel back into view.
     */
    private fun onRetryClicked(view: View) {
        animateVideoPanel(false)
    }

    /**
     * Created disabled; animateVideoPanel turns it on only while the forecast panel is pushed
     * away. When enabled it consumes back presses, and it animates only if the panel is still
     * translated.
     */
    private val backPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (binding.weatherForecastView.translationY != 0f) {
                animateVideoPanel(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this fragment as lifecycle owner, so the dispatcher drops the callback
        // when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onResume() {
        super.onResume()
        // Requests fresh weather on every resume, including returns from other screens.
        weatherViewModel.refresh()
    }

    /**
     * Slide is capped at 1 before use. With an alerts tab 200 high and slide 0.4, overlay and
     * forecast move up 80 and the overlay alpha is 0.4; slide 1.5 becomes 1, moves both up 200 and
     * hides the tab.
     */
    fun updateSlideProgress(slide: Float) {
        val alertHeight = binding.weatherAlertsTab.height
        val progress = if (slide > 1) 1f else slide
        val slideHeight = alertHeight * progress
        binding.slideOverlay?.let {
            it.bringToFront()
            it.apply {
                translationY = -slideHeight
                visibility = if (progress == 0f) View.INVISIBLE else View.VISIBLE
                alpha = progress
            }
        }
        binding.weatherForecastView.translationY = -slideHeight
        // The tab is hidden only at full progress, and the overlay and web view only at zero
        // progress, so mid-slide all of them stay visible.
        binding.weatherAlertsTab.visibility = if (1f - progress == 0f) View.INVISIBLE else View.VISIBLE
        binding.webView.visibility = if (progress == 0f) View.INVISIBLE else View.VISIBLE
    }

    fun updateVideoTranslation(fraction: Float) {
        // The panel sits at bottom*(fraction-1). With bottom 300, fraction 0 gives -300 and 1 gives 0.
        val translation = binding.weatherAlertsTab.bottom.toFloat() * fraction
        binding.weatherForecastView.translationY = translation - binding.weatherAlertsTab.bottom
    }

    /**
     * The panel is moved by twice the offset: offset 50 gives translationY 100. An offset of 0
     * hides the web view behind it.
     */
    fun showVideoPanel(offset: Int) {
        binding.weatherForecastView.visibility = View.VISIBLE
        binding.weatherForecastView.translationY = 2f * offset
        binding.webView.visibility = if (offset == 0) View.INVISIBLE else View.VISIBLE
        binding.weatherForecastView.bringToFront()
    }

    /**
     * Hides the overlay, shows the forecast and gives the ad container the radar ad unit to fill.
     */
    fun showRadarAd(radarAdManager: RadarAdManager) {
        weatherViewModel.overlayVisible.value = false
        binding.weatherForecastView.visibility = View.VISIBLE
        radarAdManager.show(binding.radarAdContainer, weatherViewModel.adUnit("RADAR AD"))
    }

    fun resetWeatherAlerts() {
        weatherViewModel.overlayVisible.value = false
        binding.weatherAlertsTab.reset()
    }

    /**
     * With showBlankPage true the panel slides down by the root height, which moves it out of
     * view; with false it returns to 0. Scroll is reset first so the slide starts from the top.
     */
    private fun animateVideoPanel(showBlankPage: Boolean) {
        if (isViewAlive()) {
            binding.scrollView.scrollY = 0
            backPressedCallback.isEnabled = showBlankPage
            binding.weatherForecastView.animate()
                    .translationY(if (showBlankPage) binding.root.height.toFloat() else 0f)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationEnd(animation: Animator) {
                            // Final visibility is applied on both end and cancel, so an
                            // interrupted slide still leaves the panel, retry button and tab in a
                            // consistent state.
                            applyFinalVisibility()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            applyFinalVisibility()
                        }

                        override fun onAnimationRepeat(animation: Animator) {}

                        private fun applyFinalVisibility() {
                            if (!showBlankPage) {
                                // The tab is reset only when the panel has come back, so after it
                                // slides away the chosen tab stays selected.
                                binding.weatherAlertsTab.reset()
                            }
                            binding.retryButton?.visibility = if (showBlankPage) View.VISIBLE else View.GONE
                            binding.weatherForecastView.visibility =
                                    if (showBlankPage) View.GONE else View.VISIBLE
                        }

                        override fun onAnimationStart(animation: Animator) {
                            // The panel is made visible at the start so it can be seen sliding
                            // even if it was gone.
                            binding.weatherForecastView.visibility = View.VISIBLE
                        }
                    })
                    .start()
        }
    }

    /**
     * Hides the forecast and raises the tab above sibling views.
     */
    fun showAlertsTab() {
        binding.weatherForecastView.visibility = View.GONE
        binding.weatherAlertsTab.bringToFront()
    }

    /**
     * An inner class so the forecast view's callbacks can reach the fragment's view models, child
     * fragment manager and stored location and video.
     */
    inner class ForecastViewListener : WeatherForecastView.WeatherForecastListener {

        override fun onLocationSelected(location: ConfigEntity) {
            // Ignore a tap on the location that is already selected
            if (selectedLocation != null && selectedLocation?.locationKey == location.locationKey) return
            locationViewModel.selectLocation(location)
            // Updating location prefs is skipped if the fragment is detached and has no context.
            context?.updateLocationPrefs(preferenceStorage)
        }

        /**
         * The parent fragment must be a WeatherFragment; otherwise the cast throws.
         */
        override fun onSettingsClicked() {
            (parentFragment as WeatherFragment).showLocationSettings()
        }

        override fun onGraphTypeClicked(
            graphType: NbcChartView.GraphType,
            dismissListener: GraphTypeSelectorFragment.GraphTypeDismissListener
        ) {
            // The picker dialog belongs to the child fragment manager and is tagged with its class
            // name; the caller's dismiss listener is attached before showing.
            GraphTypeSelectorFragment.newInstance(graphType)
                    .setOnDismissListener(dismissListener)
                    .show(
                            childFragmentManager,
                            GraphTypeSelectorFragment::class.java.simpleName
                    )
        }

        override fun onVideoClicked(clickedVideo: Video?) {
            // A null video ends the call, so nothing is tracked and no player is created.
            clickedVideo ?: return
            analyticsManager.trackVideoOpen(
                    clickedVideo,
                    VideoPlayerType.WEATHER_PLAYER,
                    Template.WEATHER_LANDING,
                    ContinuousPlay.FIRST_PLAY,
                    ContentType.WEATHER)
            analyticsManager.trackVideoPlayed()
            // The tracking id is built from fixed labels plus the id and metadata size of the
            // video stored by the content observer.
            val trackingId: String =
                    AdobeTracker.buildTrackingId(
                            "video forecast", video?.id.toString(), video?.metadata?.size.toString(),
                            "weather")
            analyticsManager.trackVideoPlayback(
                    trackingId,
                    Template.WEATHER_LANDING,
                    ContentType.WEATHER,
                    "weather",
                    null,
                    null)
            // The new player replaces whatever is in the container and is tagged so the
            // videoPlayerFragment getter can find it. The back stack entry lets back remove it,
            // and commitAllowingStateLoss lets the commit go through even after state is saved.
            val videoPlayerFragment = VideoPlayerFragment.newInstance(clickedVideo)
            // Attaching the listener routes this player's events into trackVideoEvent.
            videoPlayerFragment.listener = videoPlayerListener
            childFragmentManager.beginTransaction().run {
                replace(R.id.weather_video_player_container, videoPlayerFragment, videoPlayerTag)
                addToBackStack(videoPlayerTag)
                commitAllowingStateLoss()
            }
        }
    }
}
