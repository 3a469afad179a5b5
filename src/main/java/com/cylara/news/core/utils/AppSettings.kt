package com.cylara.news.core.utils

import com.cylara.news.data.room.model.ConfigEntity

/** App-wide state: the device's current location, kept up to date by LocationViewModel. */
object AppSettings {
    @JvmField
    @Volatile
    var currentLocation: ConfigEntity? = null

    fun getCurrentLocation(): ConfigEntity? = currentLocation
}
