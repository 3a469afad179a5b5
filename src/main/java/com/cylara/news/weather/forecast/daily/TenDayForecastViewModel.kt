/*
 * Turns one day's DayForecast into display strings for a data-binding layout. The daytime flag,
 * fixed at construction, picks the day or night readings for the high, low and feels-like
 * temperatures. Most getters return "-" when a field is missing or empty; otherwise they add a
 * unit from string resources or a percent sign. Clock times and the date are parsed with fixed
 * English patterns and written out again in a shorter form. Precipitation chance and snowfall come
 * from the part chosen by getDayPart. The loading flag is only stored here, for callers to set and
 * read.
 */
package com.cylara.news.weather.forecast.daily

import android.content.Context
import androidx.databinding.BaseObservable
import com.cylara.news.home.R
import com.cylara.news.network.model.DayForecast
import com.cylara.news.network.model.PrecipitationDetail
import com.cylara.news.weather.WeatherViewModel
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

class TenDayForecastViewModel(
    private val context: Context, private val weatherViewModel: WeatherViewModel,
    private val dayForecast: DayForecast, private val daytime: Boolean
) : BaseObservable(){
    /**
     * Locale.ENGLISH keeps month names, weekday names and AM/PM markers in English whatever the
     * device locale, so the parse patterns match the incoming text.
     */
    private val dateTimeFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH)
    private val dayDateFormat = SimpleDateFormat("EEEE,MMMM d", Locale.ENGLISH)
    private val fromTimeFormat = SimpleDateFormat("hh:mm:ss aa", Locale.ENGLISH)
    private val toTimeFormat = SimpleDateFormat("h:mm aa", Locale.ENGLISH)
    /**
     * Renaming the generated getter keeps it from clashing on the JVM with the public getMphUnit()
     * below. The resource string is looked up on first use and then cached.
     */
    @get:JvmName("mph")
    private val mphUnit: String by lazy { context.getString(R.string.mph) }
    @get:JvmName("inches")
    private val inchesUnit: String by lazy { context.getString(R.string.inches) }
    private var loading = false

    fun formatTemperature(temperature: String?): String {
        // For example, "72" becomes "72" followed by the degree string; null or "" gives "-".
        return if (temperature.isNullOrEmpty().not())
            "$temperature${context.getString(R.string.degree)}" else  "-"
    }

    /**
     * The input must match "hh:mm:ss aa", e.g. "06:45:00 AM", which becomes "6:45 AM". Empty input
     * or other text that doesn't match gives "-".
     */
    fun formatTime(time: String): String {
        if (time.isEmpty())
            return "-"
        // This parse overload returns null instead of throwing, so a mismatch falls through to
        // "-". Characters after a matching prefix are ignored.
        val date = fromTimeFormat.parse(time, ParsePosition(0)) ?: return "-"
        // Seconds are dropped and the leading zero on the hour goes, so "06:45:00 PM" shows as
        // "6:45 PM".
        return toTimeFormat.format(date)
    }

    /**
     * The input must match "MM/dd/yyyy hh:mm:ss a", else "-" shows. The output has no space after
     * the comma, as the pattern is written.
     */
    fun formatDate():String {
        // A missing forecast date, or a date with no dateTime, shows as "-".
        val dateTime = dayForecast.forecastDate()?.dateTime() ?: return "-"
        val date = dateTimeFormat.parse(dateTime, ParsePosition(0)) ?: return "-"
        return dayDateFormat.format(date)
    }

    // Uses the day part when it carries a daypart name, otherwise falls back to the night part
    fun getDayPart(): PrecipitationDetail
    {
        val dayParts = dayForecast.dayParts()
        // If dayParts itself is null, the safe calls yield null and the else branch's !! throws.
        // Callers therefore need dayParts present.
        val detail = if (dayParts?.day()?.daypartName() != null)
            dayParts.day()
        else
            dayParts!!.night()
        // This also throws when the night part is chosen but is null.
        return detail!!
    }

    fun getWeatherDescription(): String = weatherViewModel.weatherDescription(dayForecast)

    fun getHighTemp(): String {
        val temp = when(daytime) {
            true -> dayForecast.highTemperatureDay()
            false -> dayForecast.highTemperatureNight()
        }
        return formatTemperature(temp)
    }

    fun getLowTemp(): String {
        val temp = when(daytime) {
            true -> dayForecast.lowTemperatureDay()
            false -> dayForecast.lowTemperatureNight()
        }
        return formatTemperature(temp)
    }

    fun getFeelsLike(): String {
        val temp = when(daytime) {
            true -> dayForecast.feelsLikeDay()
            false -> dayForecast.feelsLikeNight()
        }
        return formatTemperature(temp)
    }

    fun getSummaryText():String {
        val sum = StringBuilder()
        if(dayForecast.summary().isNullOrEmpty().not()) {
            sum.append(dayForecast.summary())
        }
        else
            sum.append("-")
        return sum.toString()
    }

    fun getSunrise(): String {
        // A null sunrise becomes "", which formatTime turns into "-". The sunset, moonrise and
        // moonset getters do the same.
        return formatTime(dayForecast.sunrise() ?: "")
    }

    fun getSunset(): String {
        return formatTime(dayForecast.sunset() ?: "")
    }

    fun getHumidity(): String {
        // For example, a humidity of "65" shows as "65%".
        return if(dayForecast.humidity().isNullOrEmpty().not())
            "${dayForecast.humidity()}%" else "-"
    }

    fun getCloudCover(): String {
        return if(dayForecast.cloudCover().isNullOrEmpty().not())
            "${dayForecast.cloudCover()}%" else "-"
    }

    fun getAirQuality(): String {
        return if(dayForecast.airQuality().isNullOrEmpty().not())
            dayForecast.airQuality().toString() else "-"
    }

    fun getWindSpeed(): String {
        return if (dayForecast.windSpeed().isNullOrEmpty().not())
            "${dayForecast.windSpeed()} $mphUnit" else "-"
    }


    fun getWindDirection(): String {
        // The direction is returned as given, with no "-" fallback.
        return dayForecast.windDirection()
    }

    fun getWindGust(): String {
        return if(dayForecast.windGust().isNullOrEmpty().not())
            "${dayForecast.windGust()} $mphUnit" else "-"
    }

    fun getRainfall(): String {
        // Only null is tested here. An empty value still shows, followed by the unit.
        return if(dayForecast.rainfall() != null)
            "${dayForecast.rainfall()} $inchesUnit" else "-"
    }

    fun getPrecipitationChance(): String {
        // getDayPart runs again for each read, and every run picks the same part.
        return if(getDayPart().precipitationChance() != null)
            "${getDayPart().precipitationChance()}%" else "-"
    }

    fun getSnowfall(): String {
        return if(getDayPart().snowfall() != null)
            "${getDayPart().snowfall()} $inchesUnit" else "-"
    }

    fun getMoonrise():String {
        return formatTime(dayForecast.moonrise() ?: "")
    }

    fun getMoonset():String {
        return formatTime(dayForecast.moonset() ?: "")
    }

    fun getInchesUnit() = inchesUnit

    fun getMphUnit() = mphUnit

    fun isLoading() = loading

    fun setLoading(status: Boolean) { loading = status }
}
