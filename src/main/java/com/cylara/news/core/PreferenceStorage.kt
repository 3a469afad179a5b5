/*
 * Persists the weather screen's choices in a private SharedPreferences file and exposes them
 * behind the PreferenceStorage interface. Each property reads straight from the preferences on
 * every get and writes with apply(), so a new value is visible to later reads at once while the
 * disk write happens in the background. Registered listeners are told about every key changed in
 * this file.
 */
package com.cylara.news.core

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Every property is nullable; null means the value was never set or was cleared.
 */
interface PreferenceStorage {
    var selectedLayer: String?
    var selectedHomePage: String?
    var mapType: String?
    var selectedOverlays: Set<String>?
    var playbackMode: String?
}

/** The keys are the ones WeatherFragment's preference listener reacts to. */
@Singleton
class SharedPreferenceStorage @Inject constructor(@ApplicationContext context: Context) : PreferenceStorage {
    private val prefs: SharedPreferences = context.getSharedPreferences("weather_prefs", Context.MODE_PRIVATE)

    /**
     * Assigning null removes the key, so the next get returns null again.
     */
    override var selectedLayer: String?
        get() = prefs.getString(SELECTED_LAYER, null)
        set(value) = prefs.edit().putString(SELECTED_LAYER, value).apply()
    override var selectedHomePage: String?
        get() = prefs.getString(SELECTED_HOME_PAGE, null)
        set(value) = prefs.edit().putString(SELECTED_HOME_PAGE, value).apply()
    override var mapType: String?
        get() = prefs.getString(MAP_TYPE, null)
        set(value) = prefs.edit().putString(MAP_TYPE, value).apply()
    /**
     * The set that getStringSet returns must not be modified; assign a new set to change the
     * stored value.
     */
    override var selectedOverlays: Set<String>?
        get() = prefs.getStringSet(SELECTED_OVERLAYS, null)
        set(value) = prefs.edit().putStringSet(SELECTED_OVERLAYS, value).apply()
    override var playbackMode: String?
        get() = prefs.getString(PLAYBACK_MODE, null)
        set(value) = prefs.edit().putString(PLAYBACK_MODE, value).apply()

    /**
     * SharedPreferences keeps only a weak reference to the listener, so the caller has to hold it
     * for as long as it should receive changes.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * These strings are the key a registered listener receives when the matching property changes.
     */
    companion object {
        const val MAP_TYPE = "MAP_TYPE"
        const val SELECTED_LAYER = "SELECTED_LAYER"
        const val SELECTED_OVERLAYS = "SELECTED_OVERLAYS"
        const val SELECTED_HOME_PAGE = "SELECTED_HOME_PAGE"
        const val PLAYBACK_MODE = "PLAYBACK_MODE"
    }
}
