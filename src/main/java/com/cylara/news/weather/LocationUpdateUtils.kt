package com.cylara.news.weather

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.location.Location
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.CancellationTokenSource
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Start and stop share one lazily built PendingIntent, so stopLocationUpdates removes the same
 * request that startLocationUpdates registered.
 */
class LocationUpdateUtils(
    context: Context
) {
    // 15 Minutes in Milliseconds
    private val updateIntervalMillis = 15 * 60 * 1000L
    private val minUpdateIntervalMillis = 1000L

    private val locationRequest: LocationRequest by lazy {
        LocationRequest.create().setInterval(updateIntervalMillis).setFastestInterval(minUpdateIntervalMillis)
            .setSmallestDisplacement(SMALLEST_DISPLACEMENT_METERS).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
    }

    /**
     * The fixed request code 0, the same intent and FLAG_UPDATE_CURRENT make every call return the
     * same PendingIntent. FLAG_MUTABLE lets the location service attach its results to the intent.
     */
    private val locationPendingIntent: PendingIntent by lazy {
        // Location results are delivered to LocationUpdatesBroadcastReceiver
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        // The receiver ignores broadcasts without this action, so it must match
        // ACTION_PROCESS_UPDATES.
        intent.action = LocationUpdatesBroadcastReceiver.ACTION_PROCESS_UPDATES
        PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    /**
     * Provides access to the Fused Location Provider API.
     */
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Ensures that the device's system settings are configured correctly for location access.
     * If the necessary settings are not enabled, a dialog will be displayed to prompt the user to resolve the issue.
     *
     * @param context The context used to obtain the settings client.
     * @param intentSenderLauncher The launcher used to start the settings resolution dialog.
     * @param onSettingsSuccess A callback to be invoked when location settings are successfully satisfied.
     */
    fun ensureLocationSettings(
        context: Context,
        intentSenderLauncher: ActivityResultLauncher<IntentSenderRequest>,
        onSettingsSuccess: () -> Unit
    ) {
        // Settings are checked against the same request used for updates, so a pass here covers
        // what startLocationUpdates asks for.
        val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
        val client = LocationServices.getSettingsClient(context)
        client.checkLocationSettings(settingsRequest).addOnSuccessListener {
            onSettingsSuccess()
        }.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                // Only resolvable failures get here. Any other failure ends silently, and
                // onSettingsSuccess is not called.
                try {
                    intentSenderLauncher.launch(IntentSenderRequest.Builder(e.resolution).build())
                } catch (sendEx: IntentSender.SendIntentException) {
                    Timber.e(sendEx)
                }
            }
        }
    }

    /**
     * Stops location updates by removing the previously requested location updates.
     */
    fun stopLocationUpdates() {
        Timber.d("========> Removing requesting location")
        fusedLocationClient.removeLocationUpdates(locationPendingIntent)
    }

    /**
     * Requests the current location and stores the latest coordinates in the database.
     *
     * This function asynchronously retrieves the device's current location using the provided cancellation token.
     * Once the location is obtained, it updates the latitude and longitude in the database.
     * After storing the location, the cancellation token source is cancelled.
     *
     * @param cancellationTokenSource A CancellationTokenSource used to cancel the location request if necessary.
     */
    fun requestCurrentLocation(
        locationDao: LocationDao,
        cancellationTokenSource: CancellationTokenSource,
        isCurrent: Boolean
    ) {
        // A null location is still saved, as 0.0, 0.0. The token is cancelled only after that
        // save, so it stays uncancelled if no success callback arrives.
        fusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.token)
            .addOnSuccessListener { location: Location? ->
                CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                    // Update Latitude and Longitude in LatLong table
                    locationDao.saveLatLong(
                        location?.latitude ?: 0.00,
                        location?.longitude ?: 0.00,
                        isCurrent
                    )
                    // Cleanup after location saved to LatLng table
                    cancellationTokenSource.cancel()
                }
            }
    }

    /**
     * Starts location updates based on the current configured location request.
     */
    fun startLocationUpdates() {
        Timber.d("========> Requesting location")
        // Registering again with the same PendingIntent replaces the earlier request rather than
        // adding another.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationPendingIntent)
    }

    /**
     * Stores a fix at once, without changing the selected location; the updates registered by
     * startLocationUpdates then keep it fresh.
     */
    fun scheduleLocationUpdates() {
        requestCurrentLocation(NbcRoomDatabase.getInstance().locationDao(), CancellationTokenSource(), false)
    }

    companion object {
        /**
         * Updates are delivered only after the device moves at least 1000 m (1 km).
         */
        private const val SMALLEST_DISPLACEMENT_METERS = 1000f
    }

}
