/*
 * Keeps two string sets in its own SharedPreferences: the keys of the locations with alerts on,
 * and the ids of alerts already notified. saveAlertSettings refreshes the first set from the
 * location DAO on an IO coroutine. fetchAlerts reads both sets, asks the weather service about
 * each enabled location, posts one notification per alert id not seen before, and stores the grown
 * id set. fetchAlerts therefore only covers locations stored by an earlier saveAlertSettings.
 */
package com.cylara.news.weather.twcalerts

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.isCurrentLocation
import com.cylara.news.home.R
import com.cylara.news.network.WeatherService
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Weather alerts for the locations whose alerts are on: the settings screen saves which they are,
 * and each fetch notifies every active alert once.
 */
@Singleton
class TwcAlertsManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val locationDao: LocationDao,
    private val weatherService: WeatherService,
) {
    private val prefs = context.getSharedPreferences("twc_alerts", Context.MODE_PRIVATE)

    /** Stores the keys of the locations whose alerts are on (off the main thread). */
    fun saveAlertSettings() {
        CoroutineScope(Dispatchers.IO).launch {
            // Overwrites the stored set, so locations whose alerts were turned off drop out.
            val keys = locationDao.getAll().filter { it.alertsEnabled }.map { it.locationKey }.toSet()
            prefs.edit().putStringSet(KEY_LOCATIONS, keys).apply()
        }
    }

    /** Blocking: asks for the active alerts of each saved location and notifies the new ones. */
    fun fetchAlerts() {
        val keys = prefs.getStringSet(KEY_LOCATIONS, null).orEmpty()
        // Copied into a mutable set, because a set returned by SharedPreferences must not be
        // changed in place.
        val notified = prefs.getStringSet(KEY_NOTIFIED, null).orEmpty().toMutableSet()
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel whose id already exists is allowed, so this runs on every fetch
        // before any notify.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.weather_alerts_channel)).build()
        )
        for (location in locationDao.getAll().filter { it.locationKey in keys }) {
            val alerts = try {
                weatherService.activeAlerts(location.latitude, location.longitude)
            } catch (e: Exception) {
                Timber.e(e, "Fetching alerts for %s", location.name)
                // A location that fails is logged and skipped; the others still run and the
                // notified ids are still saved.
                continue
            }
            for (alert in alerts.filter { it.id !in notified }) {
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(alert.title)
                    .setContentText(if (location.isCurrentLocation()) context.getString(R.string.location_current) else location.name)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(alert.description))
                    .setAutoCancel(true)
                    .build()
                manager.notify(alert.id.hashCode(), notification)
                // Recorded right after posting, so an alert returned again for a later location in
                // the same run is filtered out.
                notified.add(alert.id)
            }
        }
        // Within this class the id set only grows; no code here removes ids from it.
        prefs.edit().putStringSet(KEY_NOTIFIED, notified).apply()
    }

    private companion object {
        const val CHANNEL_ID = "weather_alerts"
        const val KEY_LOCATIONS = "alert_locations"
        const val KEY_NOTIFIED = "notified_alerts"
    }
}
