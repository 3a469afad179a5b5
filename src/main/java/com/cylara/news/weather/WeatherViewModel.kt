/*
 * Holds the weather screen's state. loadWeather fetches the weather and the content feed in two IO
 * coroutines, each cancelling its predecessor, and posts the results to LiveData as NetworkResult
 * values. The last location is kept so refresh can repeat it, and the last successful weather is
 * kept in forecast. Radars, the map key, ad units and brand images come from ConfigUtils, and
 * several flags are shared between the screen's views.
 */
package com.cylara.news.weather

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cylara.news.config.ConfigUtils
import com.cylara.news.network.NetworkResult
import com.cylara.news.network.WeatherService
import com.cylara.news.network.model.ContentPage
import com.cylara.news.network.model.DayForecast
import com.cylara.news.network.model.WeatherResponse
import com.cylara.news.network.model.config.RadarSite
import com.cylara.news.news.ui.model.AdUnitConfig
import com.mapbox.mapboxsdk.geometry.LatLng
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** The weather screen's data: the weather and content of the last location loaded, and the screen's shared state. */
@HiltViewModel
class WeatherViewModel @Inject constructor(
    private val weatherService: WeatherService,
    private val configUtils: ConfigUtils,
) : ViewModel() {
    /**
     * Read once when the view model is created, so later changes to the config are not seen here.
     */
    val radars: List<RadarSite> = configUtils.radars
    val mapSdkConfig: String = configUtils.mapSdkKey
    var isCameraMoving = false

    val expandForecast = MutableLiveData(false)
    /** Every value set collapses an expanded forecast sheet. */
    val collapseForecast = MutableLiveData<Boolean>()
    val overlayVisible = MutableLiveData(false)

    private val alertsTabVisible = MutableLiveData(false)

    private val _weatherResponses = MutableLiveData<NetworkResult<WeatherResponse>>()
    val weatherResponses: LiveData<NetworkResult<WeatherResponse>> = _weatherResponses

    private val _content = MutableLiveData<NetworkResult<ContentPage>>()
    val content: LiveData<NetworkResult<ContentPage>> = _content

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    private val _forecast = MutableLiveData<WeatherResponse?>()
    /** The last weather loaded. */
    val forecast: LiveData<WeatherResponse?> = _forecast

    /** The key of the content page after the one shown. */
    private var nextPageKey: String? = null

    private var latLng: LatLng? = null
    private var weatherJob: Job? = null
    private var contentJob: Job? = null

    /** Loads the weather and the content for the location; an earlier load still running is dropped. */
    fun loadWeather(latLng: LatLng) {
        this.latLng = latLng
        _loading.value = true
        _weatherResponses.value = NetworkResult.Loading
        weatherJob?.cancel()
        weatherJob = viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { weatherService.weather(latLng.latitude, latLng.longitude) }
            // ensureActive throws in a cancelled job, so a request that was replaced never posts
            // its stale result over the newer location's.
            ensureActive()
            result.onSuccess {
                _weatherResponses.postValue(NetworkResult.Success(it))
                _forecast.postValue(it)
            }.onFailure { _weatherResponses.postValue(NetworkResult.Failure(it)) }
            // Loading is posted only after success or failure, so a cancelled job leaves the
            // loading flag to the job that replaced it.
            _loading.postValue(false)
        }
        // The content request takes no location, yet it is reloaded with every weather load and
        // does not change the loading flag.
        _content.value = NetworkResult.Loading
        contentJob?.cancel()
        contentJob = viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { weatherService.content() }
            ensureActive()
            _content.postValue(result.fold({ NetworkResult.Success(it) }, { NetworkResult.Failure(it) }))
        }
    }

    /** Reloads for the last location; nothing before the first load. */
    fun refresh() {
        latLng?.let(::loadWeather)
    }

    /**
     * True after any successful load, even while a later load runs or after one fails, since a
     * failure never clears forecast.
     */
    fun hasWeatherData(): Boolean = _forecast.value != null

    fun setNextPageKey(key: String?) {
        nextPageKey = key
    }

    fun setAlertsTabVisible(visible: Boolean) {
        alertsTabVisible.value = visible
    }

    fun adUnit(name: String): AdUnitConfig = configUtils.adUnit(name)

    /**
     * Returns the same config as adUnit for the same name.
     */
    fun getAdRequest(name: String): AdUnitConfig = configUtils.adUnit(name)

    fun brandImageUrl(theme: String): String? = configUtils.brandImageUrl(theme)

    /** Plain text of the day: its summary, else its condition. */
    fun weatherDescription(day: DayForecast): String =
        day.summary()?.takeIf { it.isNotEmpty() } ?: day.condition.orEmpty()
}
