/*
 * Wraps one DayForecast and exposes display strings for data binding. Each getter reads the
 * current forecast every time it is called, shows "-" when a value is missing and adds a unit
 * where one applies. Times are reformatted from a long 12-hour pattern to a short one. setForecast
 * swaps in a new forecast and calls notifyChange, so every bound property is read again.
 */
package com.cylara.news.weather.forecast.hourly

import android.content.Context
import androidx.databinding.BaseObservable
import com.cylara.news.home.R
import com.cylara.news.network.model.DayForecast
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class HourlyForecastViewModel(private val context: Context, hourlyForecast: DayForecast) : BaseObservable() {
    private var forecast: DayForecast = hourlyForecast
    /**
     * SimpleDateFormat keeps mutable state, so each view model owns its own pair. The English
     * locale lets AM/PM markers parse the same way whatever the device locale is.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH)
    private val shortTimeFormat: SimpleDateFormat = SimpleDateFormat("h:mm aa", Locale.ENGLISH)
    /**
     * Lazy, so the string resource is looked up only when a text that needs the unit is first
     * built.
     */
    private val mphLabel: String by lazy { context.getString(R.string.mph) }
    private val inchesLabel: String by lazy { context.getString(R.string.inches) }

    val placeholder: String
        get() = "-"
    val temperatureText: String
        get() = if (forecast.temperature != null) "${forecast.temperature}" else placeholder
    /**
     * Gives 0 instead of null when the temperature is missing, so a chart still gets a number,
     * while temperatureText shows "-" for the same case.
     */
    val temperature: Int?
        get() = forecast.temperature ?: 0
    val feelsLikeText: String?
        get() = if (forecast.feelsLike.isNullOrEmpty()) placeholder else forecast.feelsLike
    val humidityText: String
        get() = if (forecast.humidity.isNullOrEmpty()) placeholder else "${forecast.humidity}%"
    val pressureText: String
        get() = if (forecast.pressure.isNullOrEmpty()) placeholder else "${forecast.pressure} $inchesLabel"
    val visibilityText: String
        get() = if (forecast.visibility != null) {
            "${forecast.visibility} $inchesLabel"
        } else {
            placeholder
        }
    val windDirectionText: String
        get() = if (forecast.windDirection.isNullOrEmpty()) placeholder else forecast.windDirection!!
    /**
     * Shows the bare number with no unit. For example, 12 gives "12", while windGustText turns 12
     * into "12 mph".
     */
    val windSpeedText: String
        get() = forecast.windSpeed?.toString() ?: placeholder
    val windSpeedValue: Int?
        get() = forecast.windSpeed ?: 0
    val windGustText: String
        get() = forecast.windGust?.let { "$it $mphLabel" } ?: placeholder
    val gustText: String
        get() = if (forecast.gust.isNullOrEmpty()) placeholder else "${forecast.gust} $mphLabel"
    val visibilityMiles: String
        get() = if (forecast.visibilityMiles != null) "${forecast.visibilityMiles} mi" else placeholder
    val precipAmountText: String
        get() = if (forecast.precipAmount != null) "${forecast.precipAmount} $inchesLabel" else placeholder
    val precipChanceText: String
        get() = if (forecast.precipChance != null) "${forecast.precipChance}%" else placeholder
    val startTimeText: String
        get() = if (forecast.startTime.isNullOrEmpty()) placeholder else parseTime(forecast.startTime!!)
    val endTimeText: String
        get() = if (forecast.endTime.isNullOrEmpty()) placeholder else parseTime(forecast.endTime!!)
    val uvIndexText: String?
        get() = if (forecast.uvIndex.isNullOrEmpty()) placeholder else forecast.uvIndex
    val sunriseText: String
        get() = if (forecast.sunrise.isNullOrEmpty()) placeholder else parseTime(forecast.sunrise!!)
    val sunsetText: String
        get() = if (forecast.sunset.isNullOrEmpty()) placeholder else parseTime(forecast.sunset!!)


    /**
     * Skips notifyChange when the new forecast equals the current one, which avoids rebinding
     * every property for the same data.
     */
    fun setForecast(dayForecast: DayForecast) {
        if (forecast == dayForecast) {
            return
        }
        forecast = dayForecast
        notifyChange()
    }

    /**
     * Input must match "hh:mm:ss aa"; other text shows the placeholder.
     */
    private fun parseTime(time: String): String {
        // Parsing with a ParsePosition returns null instead of throwing on bad input. For example,
        // "02:30:00 PM" is parsed and reformatted as "2:30 PM".
        val date = timeFormat.parse(time, ParsePosition(0)) ?: return placeholder
        return shortTimeFormat.format(date)
    }
}
