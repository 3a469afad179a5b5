/*
 * Checks runtime permissions through ContextCompat; location counts as granted when either the
 * fine or the coarse permission is granted.
 */
package com.cylara.news.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionChecks {
    /**
     * Only reports the current grant state and never asks the user for anything.
     */
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

object PermissionHelper {
    /** Fine or coarse location. */
    fun hasLocationPermission(context: Context): Boolean =
        PermissionChecks.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            PermissionChecks.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
}
