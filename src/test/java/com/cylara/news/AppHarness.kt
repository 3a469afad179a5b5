package com.cylara.news

import android.Manifest
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cylara.news.backendstub.BackendServer
import com.cylara.news.home.R
import com.cylara.news.weather.WeatherFragment
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app on Robolectric as a user meets it: backend stand-in up, device location set. */
object AppHarness {
    const val CHICAGO_LAT = 41.8781
    const val CHICAGO_LON = -87.6298

    /** On the port of the app's backend setting (api_base_url). */
    fun startBackend() =
        BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).port)

    /** Grants location (and background location) and puts the device at the given place. */
    fun setDeviceLocation(latitude: Double = CHICAGO_LAT, longitude: Double = CHICAGO_LON, grant: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        if (grant) {
            shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            )
        }
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setLocationEnabled(true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        })
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper (and its clock) until the condition holds; background work runs meanwhile. */
    fun idleUntil(what: String, timeoutMillis: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun weatherFragment(activity: MainActivity): WeatherFragment? =
        activity.supportFragmentManager.findFragmentById(R.id.navHost)?.childFragmentManager?.primaryNavigationFragment as? WeatherFragment

    /** Starts the app at Chicago and waits until the weather screen shows its forecast. */
    fun launchToForecast(): MainActivity {
        startBackend()
        setDeviceLocation()
        val activity = launch()
        idleUntil("the forecast") { text(activity, R.id.forecast_current_temperature).isNotEmpty() }
        return activity
    }

    fun text(activity: MainActivity, id: Int): String =
        activity.findViewById<TextView>(id)?.takeIf { it.isShown }?.text?.toString().orEmpty()

    /** The texts of every shown TextView, in layout order; with onScreen, only those inside the window. */
    fun shownTexts(view: View, onScreen: Boolean = false): List<String> = when {
        !view.isShown || onScreen && !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it), onScreen) }
        else -> emptyList()
    }
}
