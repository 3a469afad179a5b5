/*
 * Holds weather readings as parsed data: a flat data class of nullable fields, all defaulting to
 * null, so any field the source omits stays null. Public properties serve direct reads, while the
 * private fields are reached only through same-named accessor functions. ForecastDate, DayParts
 * and PrecipitationDetail hold the daily date and the precipitation of each daypart in the same
 * accessor style.
 */
package com.cylara.news.network.model

/**
 * One forecast reading: the current conditions, an hour or a day. The hourly views read the
 * properties, the ten-day view the accessor functions; where a name is both, each keeps its own type.
 */
data class DayForecast(
    val temperature: Int? = null,
    val condition: String? = null,
    val feelsLike: String? = null,
    val humidity: String? = null,
    val pressure: String? = null,
    val visibility: String? = null,
    val visibilityMiles: String? = null,
    val windDirection: String? = null,
    val windSpeed: Int? = null,
    val windGust: String? = null,
    val gust: String? = null,
    val precipAmount: String? = null,
    val precipChance: Int? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val uvIndex: String? = null,
    val sunrise: String? = null,
    val sunset: String? = null,
    private val forecastDate: ForecastDate? = null,
    private val dayParts: DayParts? = null,
    private val summary: String? = null,
    private val highTemperatureDay: String? = null,
    private val highTemperatureNight: String? = null,
    private val lowTemperatureDay: String? = null,
    private val lowTemperatureNight: String? = null,
    private val feelsLikeDay: String? = null,
    private val feelsLikeNight: String? = null,
    private val cloudCover: String? = null,
    private val airQuality: String? = null,
    private val rainfall: String? = null,
    private val moonrise: String? = null,
    private val moonset: String? = null,
) {
    fun forecastDate() = forecastDate
    fun dayParts() = dayParts
    fun summary() = summary
    fun highTemperatureDay() = highTemperatureDay
    fun highTemperatureNight() = highTemperatureNight
    fun lowTemperatureDay() = lowTemperatureDay
    fun lowTemperatureNight() = lowTemperatureNight
    fun feelsLikeDay() = feelsLikeDay
    fun feelsLikeNight() = feelsLikeNight
    fun sunrise() = sunrise
    fun sunset() = sunset
    fun humidity() = humidity
    fun cloudCover() = cloudCover
    fun airQuality() = airQuality
    /**
     * Turns the Int property into text: a speed of 12 gives "12", and a missing speed stays null
     * rather than becoming "null".
     */
    fun windSpeed(): String? = windSpeed?.toString()
    /**
     * Never returns null: a missing direction becomes the empty string, unlike the nullable
     * property of the same name.
     */
    fun windDirection(): String = windDirection.orEmpty()
    fun windGust() = windGust
    fun rainfall() = rainfall
    fun moonrise() = moonrise
    fun moonset() = moonset
}

/** The day of a daily forecast, as "MM/dd/yyyy hh:mm:ss a". */
data class ForecastDate(private val dateTime: String?) {
    fun dateTime() = dateTime
}

/**
 * day and night can each be null on their own, and callers reach them only through day() and
 * night().
 */
data class DayParts(private val day: PrecipitationDetail?, private val night: PrecipitationDetail?) {
    fun day() = day
    fun night() = night
}

/**
 * precipitationChance is a number while snowfall is text; both come back as stored, null included.
 */
data class PrecipitationDetail(
    private val daypartName: String?,
    private val precipitationChance: Int?,
    private val snowfall: String?,
) {
    fun daypartName() = daypartName
    fun precipitationChance() = precipitationChance
    fun snowfall() = snowfall
}
