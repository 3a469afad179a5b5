/*
 * Runs the weather screen: a WSI radar map, a forecast bottom sheet on phones or a MotionLayout
 * transition on tablets, a settings sheet for locations and map layers, and a GPS button. When the
 * map reports ready and authorized, the saved layer, overlays and map type are applied, and then
 * location LiveData is observed. Each accepted location reloads weather and moves the camera to a
 * marker. A SharedPreferences listener re-applies map type, layer and overlay changes while the
 * view exists. Forecast-sheet callbacks drive map translation, radar controls, bottom-nav hiding,
 * ads and swipe analytics. Saved state restores sheet offset, radar visibility, motion state and
 * nav state.
 */
package com.cylara.news.weather

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.motion.widget.TransitionAdapter
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.geometry.LatLng
import com.cylara.news.analytics.adobe.ActionModule
import com.cylara.news.analytics.adobe.AdobeAnalyticsManager
import com.cylara.news.analytics.adobe.SwipeDirection
import com.cylara.news.analytics.adobe.Template
import com.cylara.news.analytics.adobe.WeatherClickType
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.core.SharedPreferenceStorage
import com.cylara.news.core.extensions.FragmentViewBindingPropertyDelegate
import com.cylara.news.core.extensions.dpToPx
import com.cylara.news.core.extensions.updateLocationSettings
import com.cylara.news.core.extensions.viewLifecycleLazy
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.data.room.model.isCurrentLocation
import com.cylara.news.home.R
import com.cylara.news.home.databinding.FragmentWeatherBinding
import com.cylara.news.news.HomePage
import com.cylara.news.weather.forecast.WeatherForecastFragment
import com.cylara.news.weather.interactiveradar.NbcGeoCallOutView
import com.cylara.news.weather.interactiveradar.RadarAdManager
import com.cylara.news.weather.interactiveradar.RadarDelegate
import com.cylara.news.weather.interactiveradar.RadarLayerItem
import com.cylara.news.weather.interactiveradar.RadarLayerListener
import com.cylara.news.weather.interactiveradar.WsiMapLifeCycleManager
import com.cylara.news.weather.interactiveradar.addLocationMarker
import com.cylara.news.weather.interactiveradar.addRadarSites
import com.cylara.news.weather.interactiveradar.animateCamera
import com.cylara.news.weather.interactiveradar.createLayerList
import com.cylara.news.weather.interactiveradar.getLayerIcon
import com.cylara.news.weather.interactiveradar.getLayerTitle
import com.cylara.news.weather.interactiveradar.settings.MapLayerAdapter
import com.cylara.news.weather.interactiveradar.settings.MapLayerSettingsFragment
import com.cylara.news.weather.settings.LocationSettingsFragment
import com.weather.pangea.event.CameraChangedEvent
import com.weather.pangea.map.camera.CancelableCallback
import com.weather.pangea.model.overlay.Anchor
import com.weather.pangea.model.overlay.IconBuilder
import com.wsi.mapsdk.map.OnWSIMapViewReadyCallback
import com.wsi.mapsdk.map.WSIMap
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.markers.WSIMarkerView
import com.wsi.mapsdk.radar.RadarStatus
import com.wsi.mapsdk.radar.SmartRadarManager
import com.wsi.mapsdk.radar.StatusMsg
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.roundToInt
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * Acts as the click listener for the info, locations, current-location and full-screen buttons;
 * onClick dispatches on the view id.
 */
@AndroidEntryPoint(BaseWeatherFragment::class)
class WeatherFragment : Hilt_WeatherFragment(R.layout.fragment_weather), View.OnClickListener {

    /**
     * The lambda runs when the view binding is torn down. It clears viewCreated first, so
     * runnables still queued on the views bail out. It then detaches the layer adapter and clears
     * the ad manager and radar delegate. It removes the smart-radar listener before stopping the
     * status and smart-radar managers, and destroys the map view last.
     */
    private val bindingDelegate =
        FragmentViewBindingPropertyDelegate(this, FragmentWeatherBinding::bind) {
            // Runnables posted by updateGpsIcon, showLocation and cameraCallback check this flag
            // and skip their view work once it is false.
            viewCreated = false
            this.layerList.adapter = null
            radarAdManager.clear()
            radarDelegate.clear()

            mapView.apply {
                smartRadarManager?.setOnSmartRadarListener(null)
                radarStatusManager?.stop()
                smartRadarManager?.stop()
                setDelegate(null)
                onDestroy()
            }
        }

    private val binding by bindingDelegate

    /**
     * Read once, in updateLayerSelection, to choose the fallback layer when none is saved.
     */
    @Inject
    internal lateinit var configUtils: ConfigUtils
    /**
     * Mirrors the last value passed to setRadarVisible; on phones it is saved so the radar
     * controls can be restored after recreation.
     */
    private var radarVisible = false
    /**
     * The last location accepted by locationObserver. The observer uses it to drop repeated
     * emissions, and the GPS button uses it to decide between re-centering and requesting a fresh
     * fix.
     */
    private var lastLocation: ConfigEntity? = null
    /**
     * Stays null until the first accepted location, so updateViewModelLocation does nothing before
     * then.
     */
    private var latLng: LatLng? = null
    /**
     * Assigned only in the phone branch of onViewCreated, so it is null on tablets and every
     * phone-only path uses a null-safe call.
     */
    private var forecastSheetBehavior: BottomSheetBehavior<FragmentContainerView>? = null
    private var settingsSheetBehavior: BottomSheetBehavior<FragmentContainerView>? = null
    private var viewCreated: Boolean = false
    /**
     * The marker for the shown location; showLocation removes it before adding a new one, so at
     * most one such marker is on the map.
     */
    private var radarMarker: WSIMarkerView? = null
    /**
     * The latest forecast-sheet slide offset. It is seeded with the half-expanded ratio in
     * onViewCreated and saved on phones under KEY_FORECAST_STATE.
     */
    private var forecastOffset = -1f

    @Inject
    internal lateinit var locationUpdateUtils: LocationUpdateUtils

    @Inject
    internal lateinit var preferenceStorage: PreferenceStorage

    @Inject
    internal lateinit var radarAdManager: RadarAdManager

    @Inject
    internal lateinit var analyticsManager: AdobeAnalyticsManager

    /**
     * Built once per view lifecycle from the map view, the radar list and the saved layer name;
     * updateLayerSelection then inserts and removes items in place.
     */
    private val layerList by viewLifecycleLazy {
        createLayerList(wsiMapView, requireContext(), weatherViewModel.radars, preferenceStorage.selectedLayer.orEmpty())
    }

    private val weatherViewModel: WeatherViewModel by activityViewModels()
    private val locationViewModel: LocationViewModel by activityViewModels()

    /**
     * The click lambda opens the map-layer settings sheet.
     */
    private val layerAdapter by viewLifecycleLazy {
        MapLayerAdapter(preferenceStorage, analyticsManager) { showMapLayerSettings() }
    }

    /**
     * Initialized with the SDK config in onCreate. It receives the map view and is added as an
     * observer of the view lifecycle in onViewCreated.
     */
    private val lifeCycleManager = WsiMapLifeCycleManager()

    private val wsiMapView: WSIMapView
        get() = binding.mapView

    /**
     * Looked up from the activity on every access rather than cached.
     */
    private val bottomNavigation
        get() = requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation)

    /**
     * Null when the child container holds no fragment or holds one of another type.
     */
    private val forecastFragment: WeatherForecastFragment?
        get() = childFragmentManager.findFragmentById(R.id.weatherForecast) as? WeatherForecastFragment

    // True when the bottom navigation has been moved off screen
    private val isNavigationHidden: Boolean
        get() = bottomNavigation.translationY != 0f

    /**
     * Handles the location-settings check identified by REQUEST_CHECK_SETTINGS. Acceptance retries
     * the location request, and any other result stops the GPS animation; other request codes pass
     * through untouched.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                requestCurrentLocation()
            } else {
                setGpsButtonActive(false)
            }
        }
    }

    /**
     * Delivered by the map event bus, which this fragment joins in onResume and leaves in onPause.
     * Any camera change removes the geo callouts. The GPS icon is reset only when isCameraMoving
     * is false; showLocation sets that flag during its own animation, so programmatic moves keep
     * the selected icon and user pans clear it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onCameraChanged(ignored: CameraChangedEvent) {
        binding.geoCallOut.removeAllViews()
        if (!weatherViewModel.isCameraMoving) {
            binding.locationHeader.currentLocation.setBackgroundResource(R.drawable.ic_gps_unselected)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fullScreen -> onFullScreenClick(v as ImageView)

            R.id.locations -> showLocationSettings()

            // Re-centering on the stored device location skips a new request. Otherwise
            // isLocationRequested is set, which lets locationObserver accept a location equal to
            // the last one and refresh location settings.
            R.id.currentLocation -> {
                val location = lastLocation
                if (location != null && location.isCurrentLocation()) {
                    showLocation(location)
                } else {
                    locationViewModel.isLocationRequested = true
                    setGpsButtonActive(true)
                    requestCurrentLocation()
                }
            }

            // Toggles the legend between visible and gone; any other visibility value counts as
            // not visible and becomes visible.
            R.id.info_button -> {
                with(binding.radarLegend) {
                    visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * Tablet only. isCameraMoving stays true until a runnable posted on the map view runs, so
     * camera events handled before then do not reset the GPS icon during relayout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isTablet()) {
            return
        }
        weatherViewModel.isCameraMoving = true
        wsiMapView.post {
            weatherViewModel.isCameraMoving = false
        }
    }

    /**
     * The map lifecycle manager is initialized before super.onCreate. The back callback is tied to
     * this fragment's lifecycle and starts disabled; the forecast sheet enables it whenever it
     * leaves the half-expanded state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        lifeCycleManager.initialize(requireContext(), weatherViewModel.mapSdkConfig)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
        super.onCreate(savedInstanceState)
    }

    /**
     * Undoes the sheet callbacks registered in onViewCreated.
     */
    override fun onDestroy() {
        forecastSheetBehavior?.removeBottomSheetCallback(forecastSheetCallback)
        settingsSheetBehavior?.removeBottomSheetCallback(settingsSheetCallback)
        super.onDestroy()
    }

    /**
     * Restores the nav so screens shown after this one do not inherit a hidden bar, and drops the
     * preference listener, which reads the view; onViewCreated registers it again.
     */
    override fun onDestroyView() {
        setBottomNavHidden(false)
        (preferenceStorage as SharedPreferenceStorage).unregisterListener(preferenceListener)
        super.onDestroyView()
    }

    /**
     * Pairs with onResume so camera events reach this fragment only while it is resumed.
     */
    override fun onPause() {
        super.onPause()
        wsiMapView.wsiMap.eventBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Also reloads weather for the last accepted coordinates, if the map is ready by then.
        wsiMapView.wsiMap.eventBus.register(this)
        updateViewModelLocation()
        analyticsManager.trackWeatherPageView()
    }

    /**
     * Returns early without a view, because everything saved here is read from the map or the
     * binding. Tablets save the MotionLayout state id, while phones save the sheet offset and
     * radar visibility. Both save whether the nav is hidden.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (!viewCreated) {
            return
        }
        wsiMapView.onSaveInstanceState(outState)

        if (isTablet()) {
            outState.putInt(KEY_MOTION_LAYOUT, binding.motionLayout.currentState)
        } else {
            outState.putFloat(KEY_FORECAST_STATE, forecastOffset)
            outState.putBoolean(KEY_RADAR_VISIBILITY, radarVisible)
        }
        outState.putBoolean(KEY_BOTTOM_NAV_STATE, isNavigationHidden)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        viewCreated = true
        lifeCycleManager.setMapView(binding.mapView)
        preferenceStorage.selectedHomePage = HomePage.WEATHER.value
        // The map view must receive onCreate with the saved bundle before its delegate and ready
        // callback are set.
        wsiMapView.onCreate(savedInstanceState)
        wsiMapView.setDelegate(NbcGeoCallOutView(binding.geoCallOut))
        wsiMapView.setOnMapReadyCallback(mapReadyCallback)
        addRadarSites(wsiMapView, weatherViewModel.radars)
        viewLifecycleOwner.lifecycle.addObserver(lifeCycleManager)
        weatherViewModel.expandForecast.observe(viewLifecycleOwner, expandObserver)
        weatherViewModel.collapseForecast.observe(viewLifecycleOwner, collapseObserver)
        // When the sheet is collapsed, a posted onSlide with offset 0 reruns the translation and
        // forecast-panel updates after the new forecast has laid out.
        weatherViewModel.forecast.observe(viewLifecycleOwner) {
            if (forecastSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
                binding.weatherForecast.post {
                    forecastSheetCallback.onSlide(binding.weatherForecast, 0f)
                }
            }
        }

        // On ad failure the sheet peek height is changed and the ad container is hidden.
        radarAdManager.setOnAdFailedListener {
            forecastSheetBehavior?.run {
                peekHeight = 119.dpToPx()
            }
            binding.radarAdContainer.isVisible = false
        }

        with(binding) {
            infoButton.setOnClickListener(this@WeatherFragment)
            locationHeader.locations.setOnClickListener(this@WeatherFragment)
            locationHeader.currentLocation.setOnClickListener(this@WeatherFragment)
            if (isTablet()) {
                motionLayout.addTransitionListener(MotionTransitionListener())
                // Any saved state id that differs from the start state jumps the motion layout to
                // its end. The nav is hidden after layout through the view.
                if (savedInstanceState != null) {
                    val savedState = savedInstanceState.getInt(KEY_MOTION_LAYOUT)
                    val currentState = binding.motionLayout.startState

                    if (currentState != savedState) {
                        binding.motionLayout.transitionToEnd()
                        view.post { setBottomNavHidden(true) }
                    }
                }
            } else {
                fullScreen.setOnClickListener(this@WeatherFragment)
                // The sheet starts half expanded. sheetState is seeded to match, so the first
                // swipe is reported with a known previous state, and forecastOffset starts at the
                // half-expanded ratio.
                forecastSheetBehavior =
                    BottomSheetBehavior.from(weatherForecast).apply {
                        addBottomSheetCallback(forecastSheetCallback)
                        state = BottomSheetBehavior.STATE_HALF_EXPANDED
                        sheetState = BottomSheetBehavior.STATE_HALF_EXPANDED
                        forecastOffset = halfExpandedRatio
                        // Posted so the translation math runs once the root has a height. Saved
                        // offset, nav state and radar visibility are replayed here as well. The
                        // back callback is enabled unless the sheet ended up half expanded.
                        binding.root.post {
                            setForecastTranslation(this@apply.halfExpandedRatio)
                            if (savedInstanceState != null) {
                                forecastOffset = savedInstanceState.getFloat(KEY_FORECAST_STATE)
                                forecastSheetCallback.onSlide(binding.weatherForecast, forecastOffset)
                                setBottomNavHidden(savedInstanceState.getBoolean(KEY_BOTTOM_NAV_STATE, false))
                                setRadarVisible(savedInstanceState.getBoolean(KEY_RADAR_VISIBILITY, false))
                                backPressedCallback.isEnabled = this@apply.state != BottomSheetBehavior.STATE_HALF_EXPANDED
                            }
                        }
                    }

                // The settings sheet starts hidden; showLocationSettings and showMapLayerSettings
                // expand it.
                settingsSheetBehavior =
                    BottomSheetBehavior.from(binding.fragmentContainer).apply {
                        addBottomSheetCallback(settingsSheetCallback)
                        state = BottomSheetBehavior.STATE_HIDDEN
                    }
            }
            binding.layerList.adapter = layerAdapter
        }

        (preferenceStorage as SharedPreferenceStorage).registerListener(preferenceListener)
    }

    /**
     * Delegates permission and settings resolution to LocationViewModel using this fragment's
     * launchers. A false result stops the GPS animation.
     */
    private fun requestCurrentLocation() {
        locationViewModel.requestLocation(this, permissionLauncher, settingsLauncher = intentSenderLauncher) {
            if (!it) {
                setGpsButtonActive(false)
            }
        }
    }

    /**
     * Switches to the animated GPS drawable and starts it in a posted runnable, once the new
     * background is attached. AnimationDrawable.start does nothing while already running, so it is
     * stopped first to restart from the first frame.
     */
    private fun setGpsButtonActive(active: Boolean) {
        when (active) {
            true -> {
                binding.locationHeader.currentLocation.setBackgroundResource(R.drawable.ic_gps_toggle)
                view?.run {
                    post {
                        val background = binding.locationHeader.currentLocation.background
                        if (background is AnimationDrawable) {
                            if (background.isRunning) {
                                background.stop()
                            }
                            background.start()
                        }
                    }
                }
            }

            else -> binding.locationHeader.currentLocation.setBackgroundResource(R.drawable.ic_gps_unselected)
        }
    }

    /**
     * Swaps the container to LocationSettingsFragment. runOnCommit runs after the transaction is
     * applied, so onDisplayed sees an attached fragment. commitAllowingStateLoss lets this run
     * after state is saved, at the cost of the transaction being lost on restore.
     */
    fun showLocationSettings() {
        val fragment = LocationSettingsFragment()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, LocationSettingsFragment::class.java.name)
            .runOnCommit {
                fragment.onDisplayed()
                setBottomNavHidden(!isTablet())
                setLocationSheetExpanded(true)
            }
            .commitAllowingStateLoss()
    }

    /**
     * Negative offsets, which occur while sliding toward hidden, are clamped to 0. The map moves
     * up by half the root height times the offset. For a root of 2001 px, integer division gives
     * 1000, and an offset of 0.5 yields a translationY of -500.
     */
    private fun setForecastTranslation(translation: Float) {
        val offset = if (translation < 0f) 0f else translation
        wsiMapView.translationY = -(binding.root.height / 2) * offset
        wsiMapView.wsiMap.mapSettings?.B0(10.dpToPx(), 0, 0, abs(offset.roundToInt()))
    }

    /**
     * Returns without animating when the nav already sits at the target position. Hiding slides it
     * down by its own height, for example translationY 168 for a 168 px bar, over
     * ANIMATION_DURATION_MS.
     */
    private fun setBottomNavHidden(hidden: Boolean) {
        val bottomNavigation = bottomNavigation ?: return
        if ((hidden && bottomNavigation.y == bottomNavigation.height.toFloat()) ||
            (!hidden && bottomNavigation.y == 0f)
        ) {
            return
        }

        bottomNavigation.animate().translationY(if (hidden) bottomNavigation.height.toFloat() else 0f)
            .setDuration(ANIMATION_DURATION_MS)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()
    }

    /**
     * Does nothing on tablets, where the behavior is null. From any state except hidden, the sheet
     * is hidden to give a full-screen map and the nav is hidden. From hidden, the sheet returns to
     * collapsed. The click type is reported after the new state is set.
     */
    private fun onFullScreenClick(fullScreenView: ImageView) {
        val behavior = forecastSheetBehavior ?: return

        val weatherClickType: WeatherClickType
        val newState =
            if (behavior.state != BottomSheetBehavior.STATE_HIDDEN) {
                weatherClickType = WeatherClickType.RADAR_FULL_SCREEN
                fullScreenView.setImageResource(R.drawable.ic_collapse_full_screen)
                setBottomNavHidden(true)
                BottomSheetBehavior.STATE_HIDDEN
            } else {
                weatherClickType = WeatherClickType.RADAR_DEFAULT
                fullScreenView.setImageResource(R.drawable.ic_full_screen)
                BottomSheetBehavior.STATE_COLLAPSED
            }
        behavior.state = newState
        analyticsManager.trackAction(ActionModule.WEATHER_CLICK, weatherClickType.toString())
    }

    /**
     * On tablets this edits the start constraint set and applies it to the activity's weather
     * layout. On phones it sets the settings sheet to expanded or collapsed, never to hidden.
     */
    fun setLocationSheetExpanded(isExpanded: Boolean) {
        if (isTablet()) {
            val constraintSet = binding.motionLayout.getConstraintSet(R.id.start)
            constraintSet.setVisibility(
                R.id.fragmentContainer,
                if (isExpanded) {
                    View.VISIBLE
                } else {
                    View.GONE
                },
            )
            constraintSet.applyTo(requireActivity().findViewById<ConstraintLayout>(R.id.weather))
        } else {
            settingsSheetBehavior?.state =
                if (isExpanded) {
                    BottomSheetBehavior.STATE_EXPANDED
                } else {
                    BottomSheetBehavior.STATE_COLLAPSED
                }
        }
    }

    /**
     * This is called before onStateChanged updates sheetState, so sheetState still holds the
     * previous state. That lets a half-expanded result count as down when coming from expanded and
     * as up otherwise.
     */
    private fun sendRadarSwipeAnalytics(newState: Int) {
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED -> {
                analyticsManager.trackSwipe(ActionModule.RADAR_SWIPE, SwipeDirection.SWIPE_UP, Template.WEATHER_LANDING, "weather")
            }

            BottomSheetBehavior.STATE_COLLAPSED -> {
                analyticsManager.trackSwipe(ActionModule.RADAR_SWIPE, SwipeDirection.SWIPE_DOWN, Template.WEATHER_LANDING, "weather")
            }

            BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                val swipeDirection =
                    if (sheetState == BottomSheetBehavior.STATE_EXPANDED) {
                        SwipeDirection.SWIPE_DOWN
                    } else {
                        SwipeDirection.SWIPE_UP
                    }
                analyticsManager.trackSwipe(ActionModule.RADAR_SWIPE, swipeDirection, Template.WEATHER_LANDING, "weather")
            }
        }
    }

    /**
     * The last settled state handled by forecastSheetCallback. It stays -1 until onViewCreated
     * seeds it on phones, and dragging or settling states never change it.
     */
    private var sheetState = -1

    /**
     * Posted, and re-checks viewCreated, so it runs after pending view work and skips a destroyed
     * view. Selected means lastLocation is the device's current location.
     */
    private fun updateGpsIcon() {
        view?.run {
            post {
                if (!viewCreated) {
                    return@post
                }
                val icon =
                    if (lastLocation?.isCurrentLocation() == true) {
                        R.drawable.ic_gps_selected
                    } else {
                        R.drawable.ic_gps_unselected
                    }
                binding.locationHeader.currentLocation.setBackgroundResource(icon)
            }
        }
    }

    /**
     * The default argument is evaluated per call, so preference-triggered calls resolve the layer
     * fresh. An empty or unset map type counts as light. Layers listed in noLegendLayers leave the
     * current legend image unchanged. A legend name of "foo" under a dark theme resolves to the
     * drawable "foo_dark". An empty SDK legend name falls back to the road-index legend.
     */
    private fun updateLegendIcon(selectedLayer: WSIMapRasterLayer? = findSelectedRasterLayer()) {
        if (!wsiMapView.isReady) {
            return
        }

        val theme = preferenceStorage.mapType
        val lightTheme = theme.isNullOrEmpty() || theme == WSIMapType.LIGHT.title

        if (hasLegend(selectedLayer?.name)) {
            val layerLegend =
                if (selectedLayer?.name == "RadarOverSatellite") {
                    if (lightTheme) {
                        "legendsprecipitation4_light"
                    } else {
                        "legendsprecipitation4_dark"
                    }
                } else {
                    val defaultLegend = if (lightTheme) "legendsroadindex_light" else "legendsroadindex_dark"

                    val wsiLegend =
                        selectedLayer?.getLegendName(wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode, true)

                    if (wsiLegend.isNullOrEmpty()) {
                        defaultLegend
                    } else if (lightTheme) {
                        "${wsiLegend}_light"
                    } else {
                        "${wsiLegend}_dark"
                    }
                }

            val id = resources.getIdentifier(layerLegend, "drawable", requireContext().packageName)
            binding.radarLegend.setImageResource(id)
        }
    }

    /**
     * The live-radar label is not itself a raster layer name, so it is mapped to the default layer
     * before searching the available layers.
     */
    private fun findSelectedRasterLayer(): WSIMapRasterLayer? {
        val layerName =
            if (preferenceStorage.selectedLayer == getString(R.string.live_radar)) {
                getString(R.string.default_layer)
            } else {
                preferenceStorage.selectedLayer
            }
        return wsiMapView.wsiMap.availableRasterLayers.firstOrNull { it.name == layerName }
    }

    /**
     * A null name is never in the array, so it counts as having a legend.
     */
    private fun hasLegend(layerName: String?): Boolean =
        !resources.getStringArray(R.array.noLegendLayers).contains(layerName)

    /**
     * Returns before saving any default when the list is empty. A saved name missing from the list
     * is inserted at the front. When more than three items exist, the first is dropped beforehand,
     * so a four-item list stays at four. An empty saved name becomes the live-radar label, or the
     * default layer when config names "wsisdk_LayerRadar", and is written back.
     */
    private fun updateLayerSelection() {
        var layerName = preferenceStorage.selectedLayer.orEmpty()
        if (layerList.isEmpty()) {
            return
        }

        if (layerName.isNotEmpty() && layerList.any { it.name == layerName }.not()) {
            if (layerList.size > 3) {
                layerList.removeAt(0)
            }

            val context = requireContext()
            layerList.add(0, RadarLayerItem(layerName, getLayerTitle(context, "wsi_Layer", layerName), getLayerIcon(layerName)))
        }

        if (layerName.isEmpty()) {
            var liveLayerName = getString(R.string.live_radar)
            val defaultLayerName = getString(R.string.default_layer)
            if (configUtils.defaultRadarLayer == "wsisdk_LayerRadar") {
                liveLayerName = defaultLayerName
            }
            layerName = liveLayerName
            preferenceStorage.selectedLayer = layerName
        }

        // On phones the adapter is filled by setRadarVisible instead.
        if (isTablet()) {
            layerAdapter.setLayers(layerList)
        }

        selectRasterLayer(layerName)
    }

    /**
     * Acts only while live radar is selected. It shows the radar entry whose layerName matches the
     * active layer, or a generic local-radar name. The index is shifted by one before it reaches
     * the adapter, so a missing entry (-1) maps to position 0.
     */
    private fun updateLayerName(selectedLayer: WSIMapRasterLayer?) {
        if (preferenceStorage.selectedLayer == getString(R.string.live_radar)) {
            val liveLayerName = getString(R.string.live_radar)
            val index = layerList.indexOfFirst { it.name == liveLayerName }
            val layerName =
                weatherViewModel.radars
                    ?.firstOrNull { it.layerName == selectedLayer?.name }
                    ?.layerName ?: getString(R.string.current_local_radar_name)
            layerAdapter.updateLiveRadarName(layerName, index + 1)
        }
    }

    /**
     * Timelines attach right away; the map work is posted and skipped if the view is gone.
     * isCameraMoving is set before the animation so its camera events keep the GPS icon, and
     * cameraCallback clears it.
     */
    private fun showLocation(location: ConfigEntity) {
        binding.radarTimeLine.attachWsiMapView(wsiMapView, radarDelegate)
        forecastFragment?.run {
            radarTimeLineView.apply {
                resetTimeline()
                attachWsiMapView(wsiMapView, radarDelegate)
            }
        }

        wsiMapView.post {
            if (!viewCreated) {
                return@post
            }
            weatherViewModel.isCameraMoving = true
            updateGpsIcon()
            // The map SDK takes its own LatLng type, separate from the Mapbox one stored in
            // latLng.
            val position = com.weather.pangea.geom.LatLng(location.latitude, location.longitude)
            radarMarker?.let { wsiMapView.wsiMap.removeMarker(it) }
            radarMarker = addLocationMarker(wsiMapView.wsiMap, position, location.isCurrentLocation())
            animateCamera(wsiMapView.wsiMap, position, 9.5, cameraCallback)
        }
    }

    /**
     * Any value other than the three known titles, including null, falls back to LIGHT.
     */
    private fun updateMapType() {
        val mapType =
            when (preferenceStorage.mapType) {
                WSIMapType.LIGHT.title -> WSIMapType.LIGHT
                WSIMapType.DARK.title -> WSIMapType.DARK
                WSIMapType.SATELLITE_DARK.title -> WSIMapType.SATELLITE_DARK
                else -> WSIMapType.LIGHT
            }
        wsiMapView.wsiMap.setMapType(mapType)
    }

    /**
     * Live radar resolves to the default layer with smart radar enabled; any other layer disables
     * smart radar. If the map lacks the layer, nothing changes.
     */
    private fun selectRasterLayer(radarLayerName: String) {
        val isLiveRadar = radarLayerName == getString(R.string.live_radar)
        val selectedName = if (isLiveRadar) getString(R.string.default_layer) else radarLayerName
        val selectedLayer = wsiMapView.wsiMap.availableRasterLayers.firstOrNull { it.name == selectedName }
        if (selectedLayer != null) {
            wsiMapView.smartRadarManager?.setDefaultRaster("Radar")
            wsiMapView.wsiMap.setActiveRasterLayer(selectedLayer, wsiMapView)
            wsiMapView.smartRadarManager?.setEnabled(isLiveRadar)
            updateLegendIcon(selectedLayer)
        }
    }

    /**
     * Hiding also clears the geo callouts. Showing fills the layer adapter, and hiding empties it.
     */
    private fun setRadarVisible(visible: Boolean) {
        if (!visible) binding.geoCallOut.removeAllViews()
        radarVisible = visible
        binding.infoButton.isVisible = visible
        binding.radarLegend.isVisible = visible
        binding.fullScreen.visibility = if (visible.not()) View.GONE else View.VISIBLE

        if (visible) {
            layerAdapter.setLayers(layerList)
        } else {
            layerAdapter.clearLayers()
        }
    }

    /**
     * Follows the same pattern as showLocationSettings, but also makes the container visible
     * immediately instead of waiting for the commit.
     */
    private fun showMapLayerSettings() {
        val fragment = MapLayerSettingsFragment()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, MapLayerSettingsFragment::class.java.name)
            .runOnCommit {
                fragment.onDisplayed()
                setBottomNavHidden(!isTablet())
                setLocationSheetExpanded(true)
            }.commitAllowingStateLoss()
        binding.fragmentContainer.visibility = View.VISIBLE
    }

    /**
     * Looks the fragment up by the class-name tag used when adding it, and hides the container
     * only if it was found.
     */
    fun removeMapLayerSettings() {
        val layerSettings = childFragmentManager.findFragmentByTag(MapLayerSettingsFragment::class.java.name)
        if (layerSettings != null) {
            childFragmentManager.beginTransaction().remove(layerSettings).commitAllowingStateLoss()
            binding.fragmentContainer.visibility = View.GONE
        }
    }

    /**
     * Overlays named in the saved set are turned on and every other overlay is turned off. A null
     * set therefore turns all of them off. Each overlay's state is checked first, so only overlays
     * that differ are toggled.
     */
    private fun updateGeoOverlays() {
        val availableOverlays = preferenceStorage.selectedOverlays
        val availableOverlaysList =
            ArrayList<String>(availableOverlays ?: emptySet())
        wsiMapView.wsiMap.apply {
            allGeoOverlays.forEach {
                when {
                    availableOverlaysList.contains(it.name) -> {
                        if (it.isTurnedOn(wsiMapView).not()) {
                            it.turnOnOverlay(wsiMapView)
                        }
                    }
                    else -> {
                        if (it.isTurnedOn(wsiMapView)) {
                            it.turnOffOverlay(wsiMapView)
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs a ready, authorized map and an accepted location before loading weather.
     */
    private fun updateViewModelLocation() {
        if (wsiMapView.isReady && WSIMapView.isAuthorized() && latLng != null) {
            weatherViewModel.loadWeather(latLng!!)
        }
    }

    /**
     * Tablet only. Progress 1 is the full-screen end state: collapse icon, hidden nav, and a
     * loaded radar ad. Progress 0 reverses these. Any other progress changes nothing.
     */
    private inner class MotionTransitionListener : TransitionAdapter() {
        override fun onTransitionCompleted(
            motionLayout: MotionLayout,
            currentId: Int,
        ) {
            if (motionLayout.progress == 1f) {
                binding.fullScreen.setImageResource(R.drawable.ic_collapse_full_screen)
                setBottomNavHidden(true)
                binding.radarAdContainer.isVisible = true
                radarAdManager.loadAd(binding.radarAdContainer, weatherViewModel.getAdRequest(REQUEST_RADAR_AD))
            }

            if (motionLayout.progress == 0f) {
                binding.fullScreen.setImageResource(R.drawable.ic_full_screen)
                binding.radarAdContainer.isVisible = false
                setBottomNavHidden(false)
            }
        }
    }

    /**
     * Keeps the live-radar entry's name in step with the active raster layer.
     */
    private val radarLayerListener =
        object : RadarLayerListener {
            override fun onActiveRasterLayerChanged(layer: WSIMapRasterLayer?) {
                updateLayerName(layer)
            }
        }

    /**
     * Must be declared after radarLayerListener, because property initializers run in order and
     * apply reads that listener. The map and both timelines share this delegate.
     */
    private val radarDelegate = RadarDelegate().apply { addLayerListener(radarLayerListener) }

    /**
     * Posted and re-checked because readiness or authorization can change before the post runs.
     * Layer, overlays and map type are applied before location is observed, so the first location
     * lands on a configured map.
     */
    private val mapReadyCallback =
        OnWSIMapViewReadyCallback { mapView ->
            mapView.post {
                if (mapView.isReady && WSIMapView.isAuthorized()) {
                    updateLayerSelection()
                    updateGeoOverlays()
                    updateMapType()
                    mapView.wsiMap.setDelegate(radarDelegate)
                    mapView.smartRadarManager?.setOnSmartRadarListener(RadarStatusListener())
                    locationViewModel.location.observe(viewLifecycleOwner, locationObserver)
                }
            }
        }

    /**
     * A location is accepted when it is non-null and either differs from the last one or was
     * explicitly requested. An explicit request also refreshes location settings and stops the GPS
     * animation. The flag is cleared before weather loads and the camera moves.
     */
    private val locationObserver =
        Observer<ConfigEntity?> { location ->
            if (location != null && (location != lastLocation || locationViewModel.isLocationRequested)) {
                if (locationViewModel.isLocationRequested) {
                    requireContext().updateLocationSettings(preferenceStorage)
                    setGpsButtonActive(false)
                }
                locationViewModel.isLocationRequested = false
                lastLocation = location
                latLng = LatLng(location.latitude, location.longitude)
                updateViewModelLocation()
                showLocation(location)
            }
        }

    /**
     * For example, with a sheet height of 2000, a half-expanded ratio of 0.5 and an expanded
     * offset of 0, topOffset is 1000 and bottomOffset is 2000. A top of 1500 then gives slide
     * progress 0.5. Below topOffset, a top of 500 gives video translation 0.5 when the forecast is
     * not expanded. When expandForecast is true, a top of 0 shows alerts and a top between 0 and
     * topOffset passes the pixel distance to the video panel.
     */
    private val forecastSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                offset: Float,
            ) {
                forecastOffset = offset
                val top = bottomSheet.top
                val topOffset = sheetTopOffset(bottomSheet)
                val bottomOffset = sheetBottomOffset(bottomSheet)
                setForecastTranslation(offset)
                val forecast = forecastFragment
                if (forecast != null) {
                    if (weatherViewModel.expandForecast.value == true) {
                        when {
                            top == 0 -> forecast.showAlertsTab()
                            top >= topOffset -> forecast.updateSlideProgress((top - topOffset).toFloat() / (bottomOffset - topOffset).toFloat())

                            else -> {
                                forecast.showVideoPanel((topOffset - top).takeIf { it >= 0 } ?: 0)
                            }
                        }
                    } else {
                        if (top < topOffset) {
                            forecast.updateVideoTranslation(top.toFloat() / topOffset.toFloat())
                        } else {
                            forecast.updateSlideProgress((top - topOffset).toFloat() / (bottomOffset - topOffset).toFloat())
                        }
                    }
                }
                // Negative offsets appear while sliding toward hidden and are mirrored into the
                // motion progress, so -0.3 becomes 0.3.
                if (offset <= 0f) binding.motionLayout.progress = -offset
            }

            override fun onStateChanged(
                bottomSheet: View,
                newState: Int,
            ) {
                // Without the forecast fragment, none of the following runs, including the
                // back-callback update.
                val forecast = forecastFragment ?: return
                backPressedCallback.isEnabled = (newState != BottomSheetBehavior.STATE_HALF_EXPANDED)

                val isMapFullScreen = newState == BottomSheetBehavior.STATE_HIDDEN

                setRadarVisible(isMapFullScreen)

                // Repeats and any change into or out of hidden are not reported as swipes.
                if (newState != sheetState && (sheetState != BottomSheetBehavior.STATE_HIDDEN && newState != BottomSheetBehavior.STATE_HIDDEN)) {
                    sendRadarSwipeAnalytics(newState)
                }

                // Each settled state sets nav, radar controls and ads, then records itself in
                // sheetState.
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        setBottomNavHidden(false)
                        setRadarVisible(false)
                        sheetState = newState
                    }

                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        weatherViewModel.expandForecast.value = false
                        setBottomNavHidden(true)
                        binding.motionLayout.transitionToStart()
                        forecast.showRadarAd(radarAdManager)
                        setRadarVisible(true)
                        sheetState = newState
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        weatherViewModel.expandForecast.value = false
                        setBottomNavHidden(true)
                        binding.motionLayout.transitionToEnd()
                        val adContainer = binding.radarAdContainer
                        adContainer.isVisible = true
                        radarAdManager.loadAd(
                            adContainer,
                            weatherViewModel.getAdRequest(
                                REQUEST_RADAR_AD,
                            ),
                        )
                        setRadarVisible(true)

                        sheetState = newState
                    }

                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        weatherViewModel.expandForecast.value = false
                        setBottomNavHidden(false)
                        forecast.resetWeatherAlerts()
                        setRadarVisible(false)
                        sheetState = newState
                    }
                }
            }

            // Both helpers dereference forecastSheetBehavior; this callback is attached only to
            // that behavior, so it is set whenever they run.
            private fun sheetBottomOffset(bottomSheet: View) = bottomSheet.height - forecastSheetBehavior!!.expandedOffset

            private fun sheetTopOffset(bottomSheet: View) = (bottomSheet.height * (1 - forecastSheetBehavior!!.halfExpandedRatio)).toInt()
        }

    /**
     * Expanding hides radar controls and the nav. On hide, the nav returns if the forecast sheet
     * is expanded or half expanded, and radar controls return only when the forecast is collapsed.
     * Other states, including collapsed, are ignored.
     */
    private val settingsSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(
                bottomSheet: View,
                slideOffset: Float,
            ) {
                // Do nothing
            }

            override fun onStateChanged(
                bottomSheet: View,
                newState: Int,
            ) {
                when (newState) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        setRadarVisible(false)
                        setBottomNavHidden(true)
                    }

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        if (forecastSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                            setBottomNavHidden(false)
                        } else if (forecastSheetBehavior?.state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                            setBottomNavHidden(false)
                        }
                        setRadarVisible(forecastSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED)
                    }
                }
            }
        }

    /**
     * Null-safe, so it has no effect on tablets; false and null emissions are ignored.
     */
    private val expandObserver =
        Observer<Boolean?> {
            if (it == true) {
                forecastSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

    /**
     * Reacts to every emission regardless of its value, moving an expanded sheet back to half
     * expanded.
     */
    private val collapseObserver =
        Observer<Boolean?> {
            if (forecastSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                forecastSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            }
        }

    /**
     * A map type change also refreshes the legend, because legend drawables have light and dark
     * variants. Other keys are ignored.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences, key: String? ->
            when (key) {
                SharedPreferenceStorage.MAP_TYPE -> {
                    updateMapType()
                    updateLegendIcon()
                }

                SharedPreferenceStorage.SELECTED_LAYER -> {
                    updateLayerSelection()
                }

                SharedPreferenceStorage.SELECTED_OVERLAYS -> {
                    updateGeoOverlays()
                }
            }
        }

    /**
     * Registered as a property initializer, since AndroidX requires registration before the
     * fragment is created. Full grant retries the request. A denial without rationale shows the
     * permission dialog. Every denial stops the GPS animation.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions.entries.none { it.value == false }) {
                requestCurrentLocation()
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                LocationPermissionDialogFragment.newInstance(false)
                    .show(childFragmentManager, LocationPermissionDialogFragment.TAG)
                setGpsButtonActive(false)
            } else {
                setGpsButtonActive(false)
            }
        }

    /**
     * Enabled whenever the forecast sheet is not half expanded. Either branch returns the sheet to
     * half expanded.
     */
    private val backPressedCallback =
        object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                when {
                    forecastSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN || forecastSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED -> {
                        forecastSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    }

                    forecastSheetBehavior?.state != BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                        forecastSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    }
                }
            }
        }

    /**
     * Receives the location-settings resolution launched through requestLocation. On RESULT_OK it
     * retries the location request; otherwise it stops the GPS animation.
     */
    private val intentSenderLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                requestCurrentLocation()
            } else {
                setGpsButtonActive(false)
            }
        }

    /**
     * Both outcomes clear isCameraMoving on a later frame. onFinish also refreshes the GPS icon,
     * and skips everything once the view is torn down.
     */
    private val cameraCallback =
        object : CancelableCallback {
            override fun onCancel() {
                view?.post {
                    weatherViewModel.isCameraMoving = false
                }
            }

            override fun onFinish() {
                view?.let {
                    it.post {
                        if (viewCreated) {
                            updateGpsIcon()
                            weatherViewModel.isCameraMoving = false
                        }
                    }
                }
            }
        }

    private inner class RadarStatusListener : SmartRadarManager.OnSmartRadarListener {
        /**
         * Matches the site id case-insensitively. Type "mobile" gets the storm-ranger pin, and
         * other sites get the fixed pin for the theme. Returns 0 when radars is null or no site
         * matches.
         */
        private fun getRadarIcon(
            site: String,
            isLightTheme: Boolean,
        ): Int {
            weatherViewModel.radars?.forEach {
                if (it.siteId.equals(site, ignoreCase = true)) {
                    val isStormRanger = "mobile".equals(it.type, ignoreCase = true)
                    return if (isStormRanger) {
                        R.drawable.ic_storm_ranger_pin
                    } else {
                        if (isLightTheme) {
                            R.drawable.ic_fixed_radar_pin_light
                        } else {
                            R.drawable.ic_fixed_radar_pin_dark
                        }
                    }
                }
            }
            return 0
        }

        override fun onStatusChanged(radarStatus: Collection<RadarStatus>) {
            Timber.d("onStatusChanged: $radarStatus")
        }

        override fun onSetMarker(
            marker: WSIMarkerView,
            radarStatus: RadarStatus,
            isActive: Boolean,
            isNow: Boolean,
        ): Boolean {
            // Offline sites return false. Online sites return true whether or not an icon was
            // found; with icon 0 the marker keeps its existing icon.
            if (!radarStatus.isOnline) {
                return false
            }
            Timber.d("onSetMarker: ${radarStatus.isOnline} $isNow")
            var mapType = preferenceStorage.mapType
            if (mapType.isNullOrEmpty()) {
                mapType = WSIMapType.LIGHT.title
            }
            val icon = getRadarIcon(radarStatus.site, mapType == WSIMapType.LIGHT.title)

            if (icon != 0) {
                val image = ContextCompat.getDrawable(requireContext(), icon)

                if (image != null) {
                    IconBuilder(image)
                        .apply { setAnchor(Anchor.CENTER) }
                        .build()
                        .run { marker.setIcon(this) }
                }
            }
            return true
        }

        override fun onStatusLoaded(radarStatus: Collection<RadarStatus>) {
            Timber.d("onStatusLoaded: $radarStatus")
            // Statuses can change which radar is live, so the live-radar entry's name is refreshed
            // once they load.
            if (wsiMapView.isReady) {
                updateLayerName(wsiMapView.wsiMap.activeRasterLayer)
            }
        }

        override fun onStatusError(statusMsg: StatusMsg) {
            Timber.d("onStatusError: $statusMsg")
        }

        override fun onShowMarkers(
            smartRadarManager: SmartRadarManager,
            wsiMap: WSIMap,
        ): Boolean {
            Timber.d("onShowMarkers: ${wsiMap.activeRasterLayer}")
            return true
        }

        override fun onShowMarkerInfo(
            wsiMapView: WSIMapView,
            marker: WSIMarkerView,
            i: Int,
        ) {
            Timber.d("onShowMarkerInfo: ${wsiMapView.wsiMap.activeRasterLayer}")
        }
    }

    /**
     * Keys for the saved-state bundle, the ad request tag passed to getAdRequest, the request code
     * checked in onActivityResult, and the nav slide duration.
     */
    companion object {
        private const val KEY_RADAR_VISIBILITY = "radar_visibility"
        private const val KEY_FORECAST_STATE = "forecast_state"
        private const val KEY_MOTION_LAYOUT = "motion_layout_state"
        private const val KEY_BOTTOM_NAV_STATE = "bottom_nav_state"
        private const val REQUEST_RADAR_AD = "RADAR AD"
        private const val REQUEST_CHECK_SETTINGS = 2222
        private const val ANIMATION_DURATION_MS = 350L
    }
}
