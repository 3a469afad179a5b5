package com.cylara.news.weather.forecast

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.ui.view.NbcAdView
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.home.databinding.ItemHourlyForecastBinding
import com.cylara.news.home.databinding.ItemTenDayForecastBinding
import com.cylara.news.network.model.Gallery
import com.cylara.news.network.model.Video
import com.cylara.news.network.model.WeatherResponse
import com.cylara.news.news.ui.model.AdUnitConfig
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.daily.TenDayForecastViewModel
import com.cylara.news.weather.forecast.hourly.GraphTypeSelectorFragment
import com.cylara.news.weather.forecast.hourly.HourlyForecastViewModel
import com.cylara.news.weather.forecast.hourly.NbcChartView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * The forecast panel: location chips, current conditions, the hourly forecast with its chart, the
 * ten-day forecast, the video and gallery cards and two ad slots. The host sets [configUtils] before
 * [setAds].
 */
class WeatherForecastView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    interface WeatherForecastListener {
        fun onLocationSelected(location: ConfigEntity)
        fun onSettingsClicked()
        fun onGraphTypeClicked(
            graphType: NbcChartView.GraphType,
            dismissListener: GraphTypeSelectorFragment.GraphTypeDismissListener
        )
        fun onVideoClicked(video: Video?)
    }

    lateinit var configUtils: ConfigUtils

    private val inflater = LayoutInflater.from(context)
    private var listener: WeatherForecastListener? = null
    private var video: Video? = null
    private val hourlyModels = mutableListOf<HourlyForecastViewModel>()

    init {
        orientation = VERTICAL
        inflater.inflate(R.layout.weather_forecast_view, this, true)
    }

    private val locationChips: ChipGroup = findViewById(R.id.forecast_locations)
    private val locationName: TextView = findViewById(R.id.forecast_location_name)
    private val userLocationLabel: TextView = findViewById(R.id.forecast_user_location)
    private val currentTemperature: TextView = findViewById(R.id.forecast_current_temperature)
    private val currentCondition: TextView = findViewById(R.id.forecast_current_condition)
    private val hourly: LinearLayout = findViewById(R.id.forecast_hourly)
    private val chart: NbcChartView = findViewById(R.id.forecast_chart)
    private val graphTypeButton: TextView = findViewById(R.id.forecast_graph_type)
    private val tenDay: LinearLayout = findViewById(R.id.forecast_ten_day)
    private val videoCard: ViewGroup = findViewById(R.id.weather_video_card)
    private val videoThumbnail: SimpleDraweeView = findViewById(R.id.weather_video_thumbnail)
    private val videoTitle: TextView = findViewById(R.id.weather_video_title)
    private val gallery: ViewGroup = findViewById(R.id.forecast_gallery)
    private val galleryImage: SimpleDraweeView = findViewById(R.id.forecast_gallery_image)
    private val galleryTitle: TextView = findViewById(R.id.forecast_gallery_title)

    init {
        findViewById<TextView>(R.id.forecast_settings).setOnClickListener { listener?.onSettingsClicked() }
        videoCard.setOnClickListener { listener?.onVideoClicked(video) }
        showGraphType(chart.graphType)
        graphTypeButton.setOnClickListener {
            listener?.onGraphTypeClicked(chart.graphType, GraphTypeSelectorFragment.GraphTypeDismissListener(::showGraphType))
        }
    }

    private fun showGraphType(graphType: NbcChartView.GraphType) {
        chart.graphType = graphType
        graphTypeButton.text = resources.getStringArray(R.array.forecast_graph_types)[graphType.ordinal]
    }

    fun setListener(l: WeatherForecastListener) {
        listener = l
    }

    fun bindWeather(viewModel: WeatherViewModel, response: WeatherResponse) {
        locationName.text = response.location
        currentTemperature.text = context.getString(R.string.forecast_temperature,
            response.current?.temperature?.toString() ?: "-")
        currentCondition.text = response.current?.condition
        val hours = response.hourly.orEmpty()
        // Hour models are kept and given the new forecast; the rows follow the hour count.
        hours.forEachIndexed { i, hour ->
            if (i < hourlyModels.size) {
                hourlyModels[i].setForecast(hour)
            } else {
                val model = HourlyForecastViewModel(context, hour)
                hourlyModels.add(model)
                ItemHourlyForecastBinding.inflate(inflater, hourly, true).apply {
                    this.viewModel = model
                    executePendingBindings()
                }
            }
        }
        while (hourlyModels.size > hours.size) {
            hourlyModels.removeAt(hourlyModels.lastIndex)
            hourly.removeViewAt(hourly.childCount - 1)
        }
        chart.setData(hours)
        tenDay.removeAllViews()
        response.daily.orEmpty().forEach { forecast ->
            ItemTenDayForecastBinding.inflate(inflater, tenDay, true).apply {
                day = TenDayForecastViewModel(context, viewModel, forecast, true)
                night = TenDayForecastViewModel(context, viewModel, forecast, false)
                executePendingBindings()
            }
        }
    }

    /** One chip per location, the selected one marked; isUserLocation shows that it is the device's. */
    fun setLocations(locations: List<ConfigEntity>, isUserLocation: Boolean) {
        userLocationLabel.visibility = if (isUserLocation) VISIBLE else GONE
        locationChips.removeAllViews()
        for (location in locations) {
            locationChips.addView(Chip(context).apply {
                text = location.name.ifEmpty { context.getString(R.string.forecast_user_location) }
                isSelected = location.isSelected
                if (location.isSelected) {
                    setChipBackgroundColorResource(R.color.forecast_tab_selected)
                    setTextColor(ContextCompat.getColor(context, android.R.color.white))
                }
                setOnClickListener { listener?.onLocationSelected(location) }
            })
        }
    }

    fun setGallery(gallery: Gallery?) {
        this.gallery.visibility = if (gallery == null) GONE else VISIBLE
        galleryTitle.text = gallery?.title
        galleryImage.setImageURI(gallery?.imageUrl)
    }

    fun setVideo(video: Video?) {
        this.video = video
        videoCard.visibility = if (video == null) GONE else VISIBLE
        videoTitle.text = video?.title
        videoThumbnail.setImageURI(video?.thumbnailUrl)
    }

    fun setAds(banner: AdUnitConfig, box: AdUnitConfig) {
        showAd(findViewById(R.id.forecast_banner_ad), banner)
        showAd(findViewById(R.id.forecast_box_ad), box)
    }

    /** The slot's ad view is made once; it loads once (NbcAdView ignores later loads). */
    private fun showAd(slot: ViewGroup, adUnit: AdUnitConfig) {
        val adView = slot.getChildAt(0) as? NbcAdView
            ?: NbcAdView(context).also {
                it.configUtils = configUtils
                slot.addView(it)
            }
        adView.setAdConfig(adUnit)
        adView.loadAdIfReady()
    }
}
