// Stand-in for Play services' ResolvableApiException, written from the project's callers.
package com.google.android.gms.common.api

import android.app.PendingIntent

/** A failure the user can fix: [resolution] opens the screen that fixes it. */
class ResolvableApiException(val resolution: PendingIntent) : Exception("Resolution required")
