package com.cylara.news.news.notifications

import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.utils.AppSettings
import java.util.Locale
import javax.inject.Inject

/**
 * The tags that target pushes at this device: the station, its region and the zip code of the
 * user's location (the station's own zip code until a location is known).
 */
class PushNotificationTagsManager @Inject constructor(private val configUtils: ConfigUtils) {

    fun getTags(): List<String> = listOfNotNull(
        configUtils.getStationConfig()?.callLetters,
        configUtils.getRegionConfig()?.region,
        AppSettings.getCurrentLocation()?.zipCode ?: configUtils.getGeoConfig()?.zipCode
    ).filter { it.isNotEmpty() }.map { it.lowercase(Locale.ROOT) }
}
