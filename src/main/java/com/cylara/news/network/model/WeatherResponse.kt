package com.cylara.news.network.model

/** The weather of one place: current conditions, 12 hours, 10 days, alert links and counts. */
data class WeatherResponse(
    val location: String?,
    val current: DayForecast?,
    val hourly: List<DayForecast>?,
    val daily: List<DayForecast>?,
    val links: WeatherLinks?,
    val alerts: WeatherAlerts?,
)

/** Pages of the alerts tab: weather alerts (primary) and school closings (secondary). */
data class WeatherLinks(val primaryUrl: String?, val secondaryUrl: String?)

data class WeatherAlerts(val counts: AlertCount?, val schoolClosing: AlertCount?)

data class AlertCount(val count: Int?)

/** An active weather alert at a place. */
data class WeatherAlert(val id: String, val title: String, val description: String)
