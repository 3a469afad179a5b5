// Stand-in for the Play services location clients, written from the project's callers: the platform LocationManager.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.locationManager()

    /** The newest last known fix of the GPS, network and fused providers that are on (null: none). */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> = Task {
        if (token.isCancellationRequested) throw CancellationException()
        val providers = manager.getProviders(true)
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER)
            .filter { it in providers }
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }

    /** Each fix is broadcast through [intent] under LocationManager.KEY_LOCATION_CHANGED. */
    fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent) {
        val provider = if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        manager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, intent)
    }

    fun removeLocationUpdates(intent: PendingIntent) = manager.removeUpdates(intent)
}

class SettingsClient internal constructor(private val context: Context) {
    /** Succeeds when location is on; else fails with a resolution that opens the location settings. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<Unit> = Task {
        if (!LocationManagerCompat.isLocationEnabled(context.locationManager())) {
            val settings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            throw ResolvableApiException(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE))
        }
    }
}
