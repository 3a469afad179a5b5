/*
 * Receives the location broadcasts that LocationUpdateUtils registers through its PendingIntent,
 * and stores the first reported fix before refreshing alerts. Each delivery is filtered by action,
 * then handed to an IO coroutine so the database write and the alert fetch stay off the main
 * thread.
 */
package com.cylara.news.weather

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.weather.twcalerts.TwcAlertsManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

@AndroidEntryPoint(BroadcastReceiver::class)
class LocationUpdatesBroadcastReceiver : Hilt_LocationUpdatesBroadcastReceiver() {

    private val locationDao: LocationDao = NbcRoomDatabase.getInstance().locationDao()

    @Inject
    lateinit var twcAlertsManager: TwcAlertsManager

    @Inject
    lateinit var locationUpdateUtils: LocationUpdateUtils

    override fun onReceive(context: Context, intent: Intent?) {
        // The Hilt base class fills the injected fields here, so this call must run before
        // twcAlertsManager is used.
        super.onReceive(context, intent)
        val action = intent?.action
        // A null intent gives a null action, which never equals the constant, so such broadcasts
        // return early.
        if (!action.equals(
                ACTION_PROCESS_UPDATES, ignoreCase = true
            )
        ) return

        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            // A result with no locations skips both the update and the alert fetch.
            LocationResult.extractResult(intent)?.locations?.firstOrNull()?.let { location ->
                Timber.d("Location fetched in Background: %s", location.toString())
                locationDao.updateLatLong(
                    location.latitude,
                    location.longitude,
                )
                // Finally fetch TWC alerts on updated location
                twcAlertsManager.fetchAlerts()
            }
        }
    }

    companion object {
        const val ACTION_PROCESS_UPDATES =
            "com.cylara.news.weather.backgroundlocationupdates.action.PROCESS_UPDATES"
    }

}
