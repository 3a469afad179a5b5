package com.cylara.news.weather.settings

import android.content.Context
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.data.room.model.isCurrentLocation
import com.cylara.news.home.R

/** A saved location as its row shows it, with the state of its alert switch. */
class LocationItem(
    context: Context,
    val location: ConfigEntity,
    private val onAlertToggled: (ConfigEntity, Boolean) -> Unit,
) {
    val title: String = if (location.isCurrentLocation()) context.getString(R.string.location_current) else location.name

    var alertsOn = false
        private set

    fun setAlertsEnabled(enabled: Boolean) {
        alertsOn = enabled
    }

    /** The user flipped the switch: reports the location with its new alert state. */
    fun toggleAlerts(enabled: Boolean) {
        alertsOn = enabled
        onAlertToggled(location.copy(alertsEnabled = enabled), enabled)
    }
}
