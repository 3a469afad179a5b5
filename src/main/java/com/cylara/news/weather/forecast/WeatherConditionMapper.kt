package com.cylara.news.weather.forecast

import android.content.Context
import com.cylara.news.home.R
import java.util.Locale

/** Sorts a condition text ("Light Rain", "Nublado", ...) by the keywords in res/values/forecast.xml. */
object WeatherConditionMapper {
    const val CLEAR = 0
    const val CLOUDY = 1
    const val RAIN = 2
    const val SNOW = 3
    const val STORM = 4

    fun getConditionType(context: Context, condition: String): Int {
        val text = condition.lowercase(Locale.ROOT)
        return listOf(
            STORM to R.array.forecast_condition_storm,
            SNOW to R.array.forecast_condition_snow,
            RAIN to R.array.forecast_condition_rain,
            CLOUDY to R.array.forecast_condition_cloudy,
        ).firstOrNull { (_, keywords) ->
            context.resources.getStringArray(keywords).any { text.contains(it) }
        }?.first ?: CLEAR
    }
}
