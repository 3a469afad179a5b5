/*
 * A base activity that applies the app locale and an optional portrait lock. It routes new intents
 * to an overridable hook and makes the Up button close the screen. It also listens for "SPD_BG"
 * broadcasts with a OneTrustReceiver while the activity is visible. The receiver is registered in
 * onStart and removed in onStop, so the two calls stay paired.
 */
package com.cylara.news.core.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.cylara.news.core.utils.LocaleManager
import com.cylara.news.core.utils.OneTrustReceiver
import com.cylara.news.home.R

abstract class NbcActivity : AppCompatActivity() {
    private val oneTrustReceiver: OneTrustReceiver = OneTrustReceiver()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read from a resource, so it can differ by device configuration.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Final, so subclasses react through handleIntent instead. A null intent, or one arriving
     * while the activity is finishing, is ignored.
     */
    final override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (isFinishing || intent == null) return
        handleIntent(intent)
    }

    // No-op by default; subclasses may override.
    open fun handleIntent(intent: Intent) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            // The toolbar Up arrow closes this activity rather than navigating to a declared
            // parent.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    override fun onResume() {
        super.onResume()
        FirebaseInAppMessaging.getInstance().isAutomaticDataCollectionEnabled = true
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(oneTrustReceiver, IntentFilter("SPD_BG"))
    }

    override fun onStop() {
        // Must match the onStart registration, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(oneTrustReceiver)
        super.onStop()
    }
}
