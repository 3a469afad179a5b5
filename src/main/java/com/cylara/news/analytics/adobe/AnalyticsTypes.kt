/*
 * Defines the values that callers pass to AdobeAnalyticsManager to name the module, template,
 * player, event and swipe direction, and a helper that joins tracking id parts.
 */
package com.cylara.news.analytics.adobe

enum class ActionModule {
    WEATHER_CLICK,
    RADAR_SWIPE,
    WEATHER_CURRENT_LOCATION,
    WEATHER_MARKET_LOCATION,
    WEATHER_USER_ADDED_LOCATION,
}

enum class ContentType { WEATHER }

enum class ContinuousPlay { FIRST_PLAY }

enum class SwipeDirection { SWIPE_UP, SWIPE_DOWN }

enum class Template { WEATHER_LANDING }

enum class VideoEvent { PLAY, PAUSE, COMPLETE, ERROR }

enum class VideoPlayerType { WEATHER_PLAYER }

/** toString() is the label sent to analytics. */
enum class WeatherClickType(private val label: String) {
    RADAR_FULL_SCREEN("radar full screen"),
    RADAR_DEFAULT("radar default"),
    PAUSE_RADAR("pause"),
    PLAY_RADAR("play"),
    ;

    override fun toString(): String = label
}

object AdobeTracker {
    /**
     * Joins parts with colons: ("weather", "radar") gives "weather:radar", and a single part comes
     * back unchanged.
     */
    fun buildTrackingId(vararg parts: String): String = parts.joinToString(":")
}
