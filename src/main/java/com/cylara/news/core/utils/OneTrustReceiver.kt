package com.cylara.news.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import timber.log.Timber

/**
 * Hears consent changes of a OneTrust group (the action is the group id). Ad requests read the
 * consent when they are built, so a change is only recorded in the log here.
 */
class OneTrustReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("Consent for %s is now %s", intent.action, intent.getIntExtra("OT_CONSENT_STATUS", -1))
    }
}
