package com.cylara.news.weather

import android.Manifest
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.utils.AppSettings
import com.cylara.news.core.utils.PermissionChecks
import com.cylara.news.core.utils.PermissionHelper
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.data.room.model.isCurrentLocation
import com.cylara.news.network.NetworkResult
import com.cylara.news.network.WeatherService
import com.google.android.gms.tasks.CancellationTokenSource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The saved locations (device, market, user-added), the selected one, location search and the
 * location permission flow. Writes go to the database; the lists follow it.
 */
@HiltViewModel
class LocationViewModel @Inject constructor(
    private val locationDao: LocationDao,
    private val locationUpdateUtils: LocationUpdateUtils,
    private val weatherService: WeatherService,
    private val configUtils: ConfigUtils,
) : ViewModel() {

    var isLocationRequested = false

    val locations: LiveData<List<ConfigEntity>> = locationDao.locations()

    /** The selected location. */
    val location: LiveData<ConfigEntity?> = locations.map { list -> list.firstOrNull { it.isSelected } }

    private val _searchResults = MutableLiveData<NetworkResult<ArrayList<ConfigEntity>>>()
    val searchResults: LiveData<NetworkResult<ArrayList<ConfigEntity>>> = _searchResults
    private var searchJob: Job? = null

    private val currentLocationObserver = Observer<List<ConfigEntity>> { list ->
        AppSettings.currentLocation = list.firstOrNull { it.isCurrentLocation() }
    }

    init {
        locations.observeForever(currentLocationObserver)
        io { ensureMarketLocation() }
    }

    override fun onCleared() {
        locations.removeObserver(currentLocationObserver)
    }

    /**
     * Asks for fine and coarse location when missing (with [withBackground] on Android 10 also
     * background, which only that version grants in the same request), else makes sure location
     * is on and stores the device's fix as the selected location. The launchers' results come back to the
     * fragment; [onResult] runs only when the fix was requested.
     */
    fun requestLocation(
        fragment: Fragment,
        permissionsLauncher: ActivityResultLauncher<Array<String>>,
        withBackground: Boolean = false,
        settingsLauncher: ActivityResultLauncher<IntentSenderRequest>,
        onResult: (Boolean) -> Unit,
    ) {
        val context = fragment.requireContext()
        if (!PermissionHelper.hasLocationPermission(context)) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val background = withBackground && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q
            permissionsLauncher.launch(if (background) permissions + Manifest.permission.ACCESS_BACKGROUND_LOCATION else permissions)
            return
        }
        locationUpdateUtils.ensureLocationSettings(context, settingsLauncher) {
            locationUpdateUtils.requestCurrentLocation(locationDao, CancellationTokenSource(), true)
            onResult(true)
        }
    }

    fun requestCurrentLocation(
        fragment: Fragment,
        permissionsLauncher: ActivityResultLauncher<Array<String>>,
        withBackground: Boolean = false,
        settingsLauncher: ActivityResultLauncher<IntentSenderRequest>,
        onResult: (Boolean) -> Unit,
    ) = requestLocation(fragment, permissionsLauncher, withBackground, settingsLauncher, onResult)

    fun requestLocationAccess(
        fragment: Fragment,
        permissionsLauncher: ActivityResultLauncher<Array<String>>,
        withBackground: Boolean = false,
        settingsLauncher: ActivityResultLauncher<IntentSenderRequest>,
        onResult: (Boolean) -> Unit,
    ) = requestLocation(fragment, permissionsLauncher, withBackground, settingsLauncher, onResult)

    /**
     * Before Android 10 background location comes with foreground location. Without foreground
     * location it cannot be had: false. When it is asked for, the answer goes to [launcher]'s
     * callback instead of [onResult].
     */
    fun requestBackgroundLocation(fragment: Fragment, launcher: ActivityResultLauncher<String>, onResult: (Boolean) -> Unit) {
        val context = fragment.requireContext()
        when {
            !PermissionHelper.hasLocationPermission(context) -> onResult(false)
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                PermissionChecks.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> onResult(true)
            else -> launcher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /** Whether the selected location is the device's location. */
    fun isUserLocation(): Boolean = locations.value?.firstOrNull { it.isSelected }?.isCurrentLocation() == true

    fun selectLocation(location: ConfigEntity) = updateLocation(location.copy(isSelected = true))

    /** Saves [location]; when it is selected, no other location stays selected. */
    fun updateLocation(location: ConfigEntity) = io {
        if (location.isSelected) {
            locationDao.update(*locationDao.getAll().filter { it.isSelected && it.locationKey != location.locationKey }
                .map { it.copy(isSelected = false) }.toTypedArray())
        }
        locationDao.update(location)
    }

    fun updateLocationAlerts(location: ConfigEntity) = io {
        saved(listOf(location)).forEach { locationDao.update(it.copy(alertsEnabled = location.alertsEnabled)) }
    }

    /** The list order becomes the saved order. */
    fun reorderLocations(locations: ArrayList<ConfigEntity>) = io {
        locationDao.update(*saved(locations).mapIndexed { index, it -> it.copy(position = index) }.toTypedArray())
    }

    /** Removing the selected location selects the market location. */
    fun removeLocation(location: ConfigEntity) = io {
        locationDao.delete(location)
        ensureMarketLocation()
    }

    /** Saves a search result as a user location at the end of the list. */
    fun addLocation(location: ConfigEntity) = io {
        val position = (locationDao.getAll().maxOfOrNull { it.position } ?: 0) + 1
        locationDao.insert(location.copy(type = ConfigEntity.TYPE_USER, isSelected = false, position = position))
    }

    /** A blank query clears the results; a newer query replaces an older one still running. */
    fun search(query: String) {
        searchJob?.cancel()
        if (query.isBlank()) {
            _searchResults.value = NetworkResult.Success(ArrayList())
            return
        }
        _searchResults.value = NetworkResult.Loading
        searchJob = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { weatherService.searchLocations(query.trim()) } }
            _searchResults.value = result.fold({ NetworkResult.Success(it) }, { NetworkResult.Failure(it) })
        }
    }

    /** Adds the market of the app's config when missing, and selects it when nothing is selected. */
    private fun ensureMarketLocation() {
        var market = locationDao.findByType(ConfigEntity.TYPE_MARKET)
        if (market == null) {
            val geo = configUtils.getGeoConfig() ?: return
            market = ConfigEntity(
                MARKET_LOCATION_KEY, geo.name.orEmpty(), geo.latitude ?: return, geo.longitude ?: return,
                geo.zipCode, ConfigEntity.TYPE_MARKET,
            )
            locationDao.insert(market)
        }
        if (locationDao.getAll().none { it.isSelected }) {
            locationDao.update(market.copy(isSelected = true))
        }
    }

    /** The stored rows of [locations], in their order. */
    private fun saved(locations: List<ConfigEntity>): List<ConfigEntity> {
        val rows = locationDao.getAll().associateBy { it.locationKey }
        return locations.mapNotNull { rows[it.locationKey] }
    }

    /** Each change reads and writes the rows in one transaction, so changes never interleave. */
    private fun io(block: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) { NbcRoomDatabase.getInstance().runInTransaction(block) }
    }

    private companion object {
        const val MARKET_LOCATION_KEY = "market"
    }
}
