// Stand-in for Play services location requests and results, written from the project's callers.
package com.google.android.gms.location

import android.content.Intent
import android.location.Location
import android.location.LocationManager

class LocationRequest private constructor() {
    internal var interval = 60 * 60 * 1000L
    internal var priority = PRIORITY_BALANCED_POWER_ACCURACY
    internal var smallestDisplacement = 0f

    fun setInterval(millis: Long) = apply { interval = millis }

    /** The platform request has no fastest interval: updates come at most every [interval]. */
    fun setFastestInterval(millis: Long) = this

    fun setPriority(priority: Int) = apply { this.priority = priority }

    fun setSmallestDisplacement(meters: Float) = apply { smallestDisplacement = meters }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create() = LocationRequest()
    }
}

/** The settings check asks only that location is on, whatever the requests. */
class LocationSettingsRequest private constructor() {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this

        fun build() = LocationSettingsRequest()
    }
}

class LocationResult private constructor(val locations: List<Location>) {
    companion object {
        /** The fix the platform put into a location update broadcast, or null. */
        @JvmStatic
        fun extractResult(intent: Intent?): LocationResult? =
            intent?.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)?.let { LocationResult(listOf(it)) }
    }
}
