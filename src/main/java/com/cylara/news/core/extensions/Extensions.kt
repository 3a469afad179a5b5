/*
 * Small helpers for views and contexts: converting dp to pixels, hiding the keyboard, reading
 * night mode, orientation and screen size from the resource configuration, testing the connection,
 * broadcasting that locations changed, and a lazy value tied to a fragment's view lifecycle.
 * Several functions here are aliases that call the same code.
 */
package com.cylara.news.core.extensions

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.cylara.news.core.PreferenceStorage
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Uses the system density rather than a context's and truncates the result, so 10.dp at density
 * 2.75 gives 27, not 28.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Int.dpToPx(): Int = dp

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Masks the night bits out of uiMode, so both the undefined and the explicit day mode give false.
 */
fun Context.isDarkModeEnabled(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun Context.isDarkTheme(): Boolean = isDarkModeEnabled()

val Context.isNightMode: Boolean
    get() = isDarkModeEnabled()

val Context.isPortrait: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

/** The expanded window size class: at least 840dp wide. */
val Context.isExpanded: Boolean
    get() = resources.configuration.screenWidthDp >= 840

/**
 * smallestScreenWidthDp does not change with orientation, so a device counts the same in portrait
 * and in landscape.
 */
fun Context.isLargeScreen(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

/** Unmetered networks (Wi-Fi, Ethernet) count as fast. */
fun isFastConnection(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // If there is no active network the result is false; a connected but metered network is also
    // false.
    return manager.activeNetworkInfo?.isConnected == true && !manager.isActiveNetworkMetered
}

/**
 * Both functions only call notifyLocationsChanged, so they send the same broadcast.
 */
fun Context.updateLocationPrefs(preferenceStorage: PreferenceStorage) =
    ContextExtensions.notifyLocationsChanged(this, preferenceStorage)

fun Context.updateLocationSettings(preferenceStorage: PreferenceStorage) =
    ContextExtensions.notifyLocationsChanged(this, preferenceStorage)

object ContextExtensions {
    const val ACTION_LOCATIONS_CHANGED = "com.cylara.news.weather.LOCATIONS_CHANGED"

    /**
     * Tells the rest of the app (inside this package only) that the saved or selected locations
     * changed.
     */
    fun notifyLocationsChanged(context: Context, preferenceStorage: PreferenceStorage) {
        context.sendBroadcast(android.content.Intent(ACTION_LOCATIONS_CHANGED).setPackage(context.packageName))
    }
}

/** A value created on first use after the view exists and dropped when the view is destroyed. */
fun <T> Fragment.viewLifecycleLazy(initializer: () -> T): ReadOnlyProperty<Fragment, T> =
    object : ReadOnlyProperty<Fragment, T>, DefaultLifecycleObserver {
        // The value is held per delegate, so each fragment property gets its own cache.
        private var value: T? = null

        // On first access the value is built and the observer is added to the current view
        // lifecycle; viewLifecycleOwner throws if no view exists at that point.
        override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
            value ?: initializer().also {
                value = it
                thisRef.viewLifecycleOwner.lifecycle.addObserver(this)
            }

        override fun onDestroy(owner: LifecycleOwner) {
            // After the view is destroyed, the next access builds a fresh value and observes the
            // new view lifecycle.
            value = null
        }
    }
