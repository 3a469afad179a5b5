/*
 * Shows the saved weather locations and lets the user search for and add places, reorder or delete
 * them, toggle their alerts and turn on current or background location. Saved locations flow from
 * the view model's locations LiveData through locationsObserver into LocationListAdapter. Search
 * text goes to viewModel.search, and the results come back through searchResultsObserver into
 * SearchResultsAdapter. On phones the screen sits in a parent BottomSheetBehavior. On tablets it
 * is either its own navigation destination or a panel that a parent WeatherFragment opens and
 * closes. Permission and settings launchers all lead back to requestCurrentLocation. Its callback
 * sets requestingLocation, and the next locations update reads that flag once.
 */
package com.cylara.news.weather.settings

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.cylara.news.analytics.adobe.ActionModule
import com.cylara.news.analytics.adobe.AdobeAnalyticsManager
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.core.extensions.ContextExtensions
import com.cylara.news.core.extensions.FragmentViewBindingPropertyDelegate
import com.cylara.news.core.extensions.dpToPx
import com.cylara.news.core.extensions.hideKeyboard
import com.cylara.news.core.utils.PermissionHelper
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.data.room.model.isCurrentLocation
import com.cylara.news.data.room.model.isMarketLocation
import com.cylara.news.data.room.model.isUnsaved
import com.cylara.news.home.R
import com.cylara.news.home.databinding.FragmentLocationSettingsBinding
import com.cylara.news.network.NetworkResult
import com.cylara.news.weather.LocationPermissionDialogFragment
import com.cylara.news.weather.LocationUpdateUtils
import com.cylara.news.weather.LocationViewModel
import com.cylara.news.weather.WeatherFragment
import com.cylara.news.weather.twcalerts.TwcAlertsManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import timber.log.Timber

@AndroidEntryPoint(BaseSettingsFragment::class)
class LocationSettingsFragment : Hilt_LocationSettingsFragment(R.layout.fragment_location_settings) {

    /**
     * The block handed to the delegate receives the binding as it: it empties the saved-list
     * adapter and detaches both RecyclerView adapters.
     */
    private val binding by FragmentViewBindingPropertyDelegate(this, FragmentLocationSettingsBinding::bind) {
        adapter?.setItems(emptyList())
        it.searchList.recyclerView.adapter = null
        it.locationList.recyclerView.adapter = null
    }

    /**
     * Created in onViewCreated together with the adapter, so toggleOrganize must not run before
     * the view exists.
     */
    private lateinit var locationTouchCallBack: LocationTouchCallBack

    /**
     * Read from the arguments in onCreate; when true, updateSearchVisibility hides the search,
     * organize and footer views and the adapter gets the flag too.
     */
    private var isWeatherAlerts: Boolean = false

    private val viewModel by activityViewModels<LocationViewModel>()

    /**
     * Created in onViewCreated; the touch callback and the saved-list RecyclerView share this one
     * instance.
     */
    private var adapter: LocationListAdapter? = null

    /**
     * Set only on phones, and only when the parent view has a BottomSheetBehavior; while null,
     * expandSheet and the sheet branches do nothing.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * One object handles taps on search results and the closing of AddLocationFragment.
     */
    private val locationAdapterListener = object : SearchResultsAdapter.Listener, AddLocationFragment.Listener {
        override fun onLocationAdded(location: ConfigEntity) {
            // At most 10 locations can be saved
            if (adapter?.itemCount!! >= 10) {
                MessageDialogFragment.newInstance(getString(R.string.max_count_reached))
                    .show(childFragmentManager, MessageDialogFragment::class.java.simpleName)
            } else {
                // The dialog gets this same listener, so when it closes onDismiss clears the
                // search and sends the locations-changed notice.
                AddLocationFragment
                    .newInstance(location)
                    .setListener(this)
                    .show(childFragmentManager, AddLocationFragment::class.java.simpleName)
            }
        }

        override fun onDismiss() {
            // clearSearch drops focus, and the focus listener then switches back from search
            // results to the saved list.
            clearSearch()
            context?.let { ContextExtensions.notifyLocationsChanged(it, preferenceStorage) }
        }
    }

    private val saveItemClickListener = object : LocationListAdapter.ItemClickListener {
        // Called with the list in its new order after a drag; the view model stores that order.
        override fun onLocationsChanged(locations: ArrayList<ConfigEntity>) {
            viewModel.reorderLocations(locations)
        }

        override fun onDeleteClicked(location: ConfigEntity) {
            // Locations that fail isDeletable are kept, and a message dialog explains why.
            if (location.isDeletable()) {
                viewModel.removeLocation(location)
            } else {
                MessageDialogFragment.newInstance(getString(R.string.delete_location_msg))
                    .show(childFragmentManager, MessageDialogFragment::class.java.simpleName)
            }
        }

        override fun onLocationSelected(location: ConfigEntity) {
            viewModel.updateLocation(location)
            context?.let { ContextExtensions.notifyLocationsChanged(it, preferenceStorage) }
        }

        // When isWarning is true the foreground current-location flow runs. Otherwise the
        // background permission is requested, and background updates start only if it is granted.
        override fun onRequestLocation(isWarning: Boolean) {
            if (isWarning) {
                requestCurrentLocation()
            } else {
                viewModel.requestBackgroundLocation(this@LocationSettingsFragment, backgroundLocationLauncher) { granted ->
                    if (granted) enableBackgroundLocation()
                }
            }
        }
    }

    // Set when a current location request finishes; the next locations update then syncs the stored locations.
    private var requestingLocation = false

    /**
     * All three launchers are registered as field initializers, because the Activity Result API
     * only accepts registrations made before the fragment reaches STARTED.
     */
    private val requestPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        onFineLocationResult(it)
    }

    private val backgroundLocationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        onBackgroundLocationResult(it)
    }

    private val locationsObserver = Observer<List<ConfigEntity>?> { locations ->
        val items = ArrayList<LocationItem>()
        // The flag is read and reset on the first emission after a location request, so the notice
        // is sent once per request.
        if (requestingLocation) {
            ContextExtensions.notifyLocationsChanged(requireContext(), preferenceStorage)
            requestingLocation = false
        }
        if (locations != null) {
            for (location in locations) {
                // The item callback stores the alert change, then reports analytics only for saved
                // locations. The module comes from the loop's location: a current location reports
                // WEATHER_CURRENT_LOCATION, a market location WEATHER_MARKET_LOCATION and anything
                // else WEATHER_USER_ADDED_LOCATION.
                val item = LocationItem(requireContext(), location) { loc, alertToggled ->
                    viewModel.updateLocationAlerts(loc)
                    if (!loc.isUnsaved()) {
                        val module = if (location.isCurrentLocation()) {
                            ActionModule.WEATHER_CURRENT_LOCATION
                        } else if (location.isMarketLocation()) {
                            ActionModule.WEATHER_MARKET_LOCATION
                        } else {
                            ActionModule.WEATHER_USER_ADDED_LOCATION
                        }
                        analyticsManager.trackWeatherAlertToggle(module, alertToggled)
                    }
                }
                // Seeds each row's alert switch from the stored value before it reaches the
                // adapter.
                item.setAlertsEnabled(location.alertsEnabled)
                items.add(item)
            }
        }
        // A null emission produces an empty list, so the adapter is cleared rather than left with
        // stale rows.
        adapter?.setItems(items)
    }

    private val searchAdapter = SearchResultsAdapter(locationAdapterListener)

    /**
     * The spinner shows only while the result is Loading. Success replaces the rows. Loading, and
     * Failure caused by IndexOutOfBoundsException, clear them. Any other Failure leaves the
     * earlier results on screen.
     */
    private val searchResultsObserver = Observer<NetworkResult<ArrayList<ConfigEntity>>> {
        val isLoading = it is NetworkResult.Loading
        binding.searchList.loading.isVisible = isLoading
        if (it is NetworkResult.Success) {
            searchAdapter.setItems(it.data)
        } else if (isLoading || it is NetworkResult.Failure && it.error is IndexOutOfBoundsException) {
            searchAdapter.setItems(null)
        }
    }

    /**
     * Starts disabled and is enabled only while the sheet or tablet panel is showing. A press
     * first drops search focus; a second press hides an expanded sheet, or otherwise collapses it.
     */
    private val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (binding.searchBoxLayout.searchView.isFocused) {
                binding.searchBoxLayout.searchView.clearFocus()
                binding.searchBoxLayout.searchView.hideKeyboard()
            } else {
                if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                } else {
                    collapseSheet()
                }
            }
        }
    }

    /**
     * Gets the result of the location-settings resolution; only RESULT_OK retries the location
     * request.
     */
    private val settingsResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result: ActivityResult ->
            onLocationSettingsResult(result)
        }

    @Inject
    lateinit var twcAlertsManager: TwcAlertsManager

    @Inject
    lateinit var preferenceStorage: PreferenceStorage

    @Inject
    lateinit var analyticsManager: AdobeAnalyticsManager

    @Inject
    lateinit var locationUpdateUtils: LocationUpdateUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            isWeatherAlerts = it.getBoolean(EXTRA_WEATHER_ALERTS, false)
        }
        // Tied to this fragment's lifecycle, so the dispatcher removes the callback when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    override fun onPause() {
        super.onPause()
        // Alert toggles are saved each time the fragment pauses.
        twcAlertsManager.saveAlertSettings()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Depends only on isWeatherAlerts, which onCreate has already set.
        updateSearchVisibility()

        adapter = LocationListAdapter(saveItemClickListener, isWeatherAlerts)
        locationTouchCallBack = LocationTouchCallBack(adapter!!)
        val itemTouchHelper = ItemTouchHelper(locationTouchCallBack)
        // Drag support goes through the touch callback, which stays off until toggleOrganize sets
        // isDraggable.
        itemTouchHelper.attachToRecyclerView(binding.locationList.recyclerView)
        binding.searchBoxLayout.searchView.hint = getString(R.string.search_city_hint)

        val currentDestination = findNavController().currentDestination
        if (isTablet()) {
            // As its own navigation destination the tablet layout shows the toolbar. A begin value
            // of -1 unsets the guideline's begin offset, so the end offset of 0 is the one that
            // applies.
            if (currentDestination?.id == R.id.locationSettings) {
                binding.toolbar.isVisible = true
                binding.appBar.guideline.setGuidelineBegin(-1)
                binding.appBar.guideline.setGuidelineEnd(0)
            } else {
                backPressedCallback.isEnabled = true
                // Embedded on a tablet, the root gets extra bottom padding of bottom_bar_height on
                // top of its current padding.
                binding.root.setPadding(
                    binding.root.paddingLeft,
                    binding.root.paddingTop,
                    binding.root.paddingRight,
                    binding.root.paddingBottom +
                        resources.getDimensionPixelSize(R.dimen.bottom_bar_height)
                )
            }
        } else {
            binding.toolbar.setTitle(R.string.locations)
            binding.toolbar.isVisible = true
            try {
                // BottomSheetBehavior.from throws when the parent has no such behavior, and the
                // cast throws if there is no parent. Either way the error is logged and
                // bottomSheetBehavior stays null.
                val behavior = BottomSheetBehavior.from(binding.root.parent as View)
                backPressedCallback.isEnabled = true
                behavior.state = BottomSheetBehavior.STATE_HIDDEN
                // With a peek height of 0 the sheet has nothing to show when collapsed, so it is
                // in practice either hidden or expanded.
                behavior.peekHeight = 0.dpToPx()
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    // Each state change drops focus, and the back callback stays enabled only
                    // while the sheet is fully expanded.
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        activity?.currentFocus?.clearFocus()
                        backPressedCallback.isEnabled = newState == BottomSheetBehavior.STATE_EXPANDED
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    }
                })
                bottomSheetBehavior = behavior
            } catch (e: Exception) {
                Timber.e(e, "Initializing location settings bottom sheet")
            }
        }

        // As a navigation destination the toolbar's up arrow navigates back; when embedded, the
        // same arrow collapses the sheet.
        if (currentDestination?.id == R.id.locationSettings) {
            NavigationUI.setupWithNavController(binding.toolbar, findNavController())
            binding.toolbar.setNavigationIcon(R.drawable.ic_chevron_left)
        } else {
            binding.toolbar.setNavigationOnClickListener {
                collapseSheet()
            }
        }

        binding.doneButton.setOnClickListener {
            collapseSheet()
        }
        binding.closeButton.setOnClickListener {
            collapseSheet()
        }
        binding.locationList.textOrganize.setOnClickListener {
            toggleOrganize()
        }

        binding.locationList.recyclerView.itemAnimator = null
        binding.searchList.recyclerView.adapter = searchAdapter
        binding.locationList.recyclerView.adapter = adapter

        // Focus swaps the footer and saved list for the search results. Losing focus also clears
        // the text, which fires afterTextChanged and so an empty search.
        binding.searchBoxLayout.searchView.setOnFocusChangeListener { _, hasFocus ->
            binding.footer.isVisible = !hasFocus
            binding.locationList.root.isVisible = !hasFocus
            binding.searchList.root.isVisible = hasFocus
            if (hasFocus) {
                binding.searchBoxLayout.clearButton.visibility = View.VISIBLE
            } else {
                binding.searchBoxLayout.clearButton.visibility = View.GONE
                binding.searchBoxLayout.root.hideKeyboard()
            }
            if (!hasFocus) {
                binding.searchBoxLayout.searchView.text?.clear()
            }
        }

        viewModel.searchResults.observe(viewLifecycleOwner, searchResultsObserver)

        binding.searchBoxLayout.searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit, clearing included, starts a new view-model search.
                viewModel.search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }
        })

        binding.searchBoxLayout.clearButton.setOnClickListener {
            clearSearch()
        }

        viewModel.locations.observe(viewLifecycleOwner, locationsObserver)

    }

    /**
     * Only RESULT_OK, meaning the user accepted the settings change, leads to another request.
     */
    private fun onLocationSettingsResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            requestCurrentLocation()
        }
    }

    private fun onFineLocationResult(permissions: Map<String, Boolean>) {
        // Checks the actual permission state rather than the result map. If it is still denied and
        // the system offers no rationale, the app's own dialog is shown with false.
        if (PermissionHelper.hasLocationPermission(requireContext())) {
            requestCurrentLocation()
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationPermissionDialogFragment.newInstance(false).show(childFragmentManager, LocationPermissionDialogFragment.TAG)
        }
    }

    private fun onBackgroundLocationResult(isGranted: Boolean) {
        if (isGranted) {
            enableBackgroundLocation()
            ContextExtensions.notifyLocationsChanged(requireContext(), preferenceStorage)
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            LocationPermissionDialogFragment.newInstance(true).show(childFragmentManager, LocationPermissionDialogFragment.TAG)
        }
    }

    private fun clearSearch() {
        // Text is cleared first, then focus; dropping focus runs the focus listener, which
        // restores the saved list.
        binding.searchBoxLayout.searchView.text?.clear()
        binding.searchBoxLayout.searchView.clearFocus()
    }

    /**
     * Hides the search box, the organize button and the footer when opened for weather alerts.
     */
    private fun updateSearchVisibility() {
        binding.searchBoxLayout.root.isVisible = !isWeatherAlerts
        binding.locationList.textOrganize.isVisible = !isWeatherAlerts
        binding.footer.isVisible = !isWeatherAlerts
    }

    private fun collapseSheet() {
        // Disables the back callback first, so back presses go to the host again. Tablets ask a
        // parent WeatherFragment to close its panel, and phones hide the sheet.
        backPressedCallback.isEnabled = false
        if (isTablet()) {
            if (parentFragment is WeatherFragment) {
                (parentFragment as WeatherFragment).setLocationSheetExpanded(false)
            }
        } else {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    private fun requestCurrentLocation() {
        viewModel.requestCurrentLocation(
            this,
            requestPermissionsLauncher,
            settingsLauncher = settingsResultLauncher
        ) {
            // The view model passes the flag here; when it is true, the next locations emission
            // sends the locations-changed notice.
            requestingLocation = it
        }
    }

    private fun enableBackgroundLocation() {
        locationUpdateUtils.startLocationUpdates()
        locationUpdateUtils.scheduleLocationUpdates()
        // Redraws the row at position 0 so it reflects the newly enabled background updates.
        adapter?.notifyItemChanged(0)
    }

    fun expandSheet() {
        // Called from outside this class; it has no effect while bottomSheetBehavior is null.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun toggleOrganize() {
        // Flips the adapter's mode. Drag, the hint and the button label follow it, and the search
        // box is hidden while organizing.
        adapter?.isOrganizing = !adapter?.isOrganizing!!
        if (adapter?.isOrganizing!!) {
            binding.locationList.textOrganize.text = getString(R.string.done)
            locationTouchCallBack.isDraggable = true
            binding.locationList.dragHint.visibility = View.VISIBLE
        } else {
            binding.locationList.textOrganize.text = getString(R.string.organize)
            locationTouchCallBack.isDraggable = false
            binding.locationList.dragHint.visibility = View.GONE
        }
        binding.searchBoxLayout.root.isVisible = !adapter?.isOrganizing!!
    }

    companion object {
        /**
         * Key for the boolean argument that onCreate reads into isWeatherAlerts; it defaults to
         * false when missing.
         */
        private const val EXTRA_WEATHER_ALERTS = "args_is_weather_alerts"
    }
}
