package com.cylara.news.locations

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.AppHarness
import com.cylara.news.MainActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.weather.settings.LocationSettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.ChipGroup
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Helpers of the location tests: Room off the main thread, permission answers, the settings sheet and its rows. */
internal object Kit {
    val dao get() = NbcRoomDatabase.getInstance().locationDao()

    /** The database outlives Robolectric's application between tests: each test starts and ends with it empty. */
    fun emptyDatabase() = object : ExternalResource() {
        override fun before() = db { NbcRoomDatabase.getInstance().clearAllTables() }

        override fun after() = before()
    }

    fun <T> db(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    fun user(key: String, name: String, position: Int, type: Int = ConfigEntity.TYPE_USER) =
        ConfigEntity(key, name, 42.0, -87.7, type = type, position = position)

    /** Answers the last permission request as the platform does, once it has been made. */
    fun answerPermissions(activity: Activity, grant: Boolean, previous: Any? = null) {
        Kit.wait("a permission request") { shadowOf(activity).lastRequestedPermission.let { it != null && it !== previous } }
        val request = shadowOf(activity).lastRequestedPermission
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    fun settings(activity: MainActivity) = AppHarness.weatherFragment(activity)?.childFragmentManager
        ?.findFragmentByTag(LocationSettingsFragment::class.java.name) as? LocationSettingsFragment

    /** Taps the weather screen's "Locations" and waits for the sheet with its rows. */
    fun openSheet(activity: MainActivity, rows: Int = 2): View {
        Kit.wait("the weather screen") { activity.findViewById<View>(R.id.locations) != null }
        activity.findViewById<View>(R.id.locations).performClick()
        Kit.wait("the locations sheet") {
            settings(activity)?.view?.let { BottomSheetBehavior.from(it.parent as View).state == BottomSheetBehavior.STATE_EXPANDED && list(it).childCount >= rows } == true
        }
        return settings(activity)!!.requireView()
    }

    fun list(view: View): RecyclerView = view.findViewById<View>(R.id.locationList).findViewById(R.id.recyclerView)

    fun rows(view: View) = list(view).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    fun names(view: View) = rows(view).map { it.findViewById<TextView>(R.id.locationName).text.toString() }

    fun row(view: View, name: String) = rows(view).first { it.findViewById<TextView>(R.id.locationName).text == name }

    fun dialogText(activity: MainActivity, tag: String): String? {
        val dialog = (settings(activity)!!.childFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog ?: return null
        return dialog.findViewById<TextView>(android.R.id.message).text.toString()
    }

    /** The host may be busy: a minute for each wait. */
    fun wait(what: String, condition: () -> Boolean) = AppHarness.idleUntil(what, 60_000, condition)

    /** The app started at Chicago with [saved] locations stored beforehand, on its forecast. */
    fun start(vararg saved: ConfigEntity): ActivityController<MainActivity> {
        AppHarness.startBackend()
        AppHarness.setDeviceLocation()
        db { dao.insert(*saved) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller ->
            wait("the forecast") { AppHarness.text(controller.get(), R.id.forecast_current_temperature).isNotEmpty() }
        }
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class LocationSettingsTest {
    @get:Rule
    val database = Kit.emptyDatabase()

    @Test
    fun listShowsSavedLocationsWithTheirAlertSwitches() {
        val activity = Kit.start(Kit.user("evanston", "Evanston, IL", 5).copy(alertsEnabled = true)).get()
        val view = Kit.openSheet(activity, rows = 3)
        assertEquals(listOf("Current location", "Chicago", "Evanston, IL"), Kit.names(view))
        val switches = Kit.rows(view).map { it.findViewById<View>(R.id.alertSwitch) as android.widget.CompoundButton }
        assertTrue(switches.all { it.isShown })
        assertEquals(listOf(false, false, true), switches.map { it.isChecked })
        assertFalse(Kit.row(view, "Current location").findViewById<View>(R.id.locationAction).isShown)
    }

    @Test
    fun searchOffersResultsThatAreAddedUpToTenLocations() {
        val activity = Kit.start().get()
        val view = Kit.openSheet(activity)
        val search = view.findViewById<EditText>(R.id.searchView)
        val results = view.findViewById<View>(R.id.searchList).findViewById<RecyclerView>(R.id.recyclerView)
        search.requestFocus()
        search.setText("Evan")
        assertTrue(view.findViewById<View>(R.id.loading).isShown)
        Kit.wait("the results") { results.childCount > 0 }
        assertEquals(listOf("Evanston, IL, 60201"), AppHarness.shownTexts(results))
        assertFalse(view.findViewById<View>(R.id.locationList).isShown)
        results.getChildAt(0).performClick()
        Kit.idle(100)
        val add = Kit.settings(activity)!!.childFragmentManager.findFragmentByTag("AddLocationFragment") as DialogFragment
        (add.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Kit.wait("Evanston in the list") { Kit.names(view).contains("Evanston, IL") }
        assertEquals("", search.text.toString())
        assertFalse(search.hasFocus())

        // The clear button empties the box and goes back to the list.
        search.requestFocus()
        search.setText("Jol")
        Kit.wait("the results") { results.childCount > 0 }
        view.findViewById<View>(R.id.clearButton).performClick()
        assertEquals("", search.text.toString())
        assertTrue(view.findViewById<View>(R.id.locationList).isShown)

        // With ten locations saved, a result only tells so.
        Kit.db { Kit.dao.insert(*(1..7).map { Kit.user("extra$it", "Extra $it", 10 + it) }.toTypedArray()) }
        Kit.wait("ten rows") { Kit.list(view).adapter!!.itemCount == 10 }
        search.requestFocus()
        search.setText("Jol")
        Kit.wait("the results") { results.childCount > 0 }
        results.getChildAt(0).performClick()
        Kit.idle(100)
        assertEquals(activity.getString(R.string.max_count_reached), Kit.dialogText(activity, "MessageDialogFragment"))
        assertNull(Kit.settings(activity)!!.childFragmentManager.findFragmentByTag("AddLocationFragment"))
    }

    @Test
    fun organizeDeletesUserLocationsAndStoresTheDraggedOrder() {
        val activity = Kit.start(Kit.user("evanston", "Evanston, IL", 5), Kit.user("joliet", "Joliet, IL", 6)).get()
        val view = Kit.openSheet(activity, rows = 4)
        view.findViewById<View>(R.id.textOrganize).performClick()
        Kit.idle(100)
        Kit.row(view, "Chicago").findViewById<View>(R.id.deleteButton).performClick()
        Kit.idle(100)
        assertEquals(activity.getString(R.string.delete_location_msg), Kit.dialogText(activity, "MessageDialogFragment"))
        Kit.row(view, "Joliet, IL").findViewById<View>(R.id.deleteButton).performClick()
        Kit.wait("Joliet gone") { Kit.names(view) == listOf("Current location", "Chicago", "Evanston, IL") }

        drag(Kit.list(view), Kit.row(view, "Evanston, IL"), Kit.row(view, "Chicago"))
        Kit.wait("the stored order") { Kit.db { Kit.dao.getAll() }.map { it.locationKey } == listOf("current", "evanston", "market") }
        val chips = activity.findViewById<ChipGroup>(R.id.forecast_locations)
        Kit.wait("the chips' order") { AppHarness.shownTexts(chips) == listOf("Evanston, IL", "Chicago") }
    }

    /** A long press on [from], then a finger move until it stands above [to], then the drop. */
    private fun drag(list: RecyclerView, from: View, to: View) {
        val x = from.width / 2f
        val start = from.top + from.height / 2f
        val end = start + (to.top - from.top) - from.height / 4
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, start)
        Kit.idle(ViewConfiguration.getLongPressTimeout() + 100L)
        for (step in 1..8) {
            touch(MotionEvent.ACTION_MOVE, start + (end - start) * step / 8)
            Kit.idle(20)
        }
        touch(MotionEvent.ACTION_UP, end)
        Kit.idle(1000)
    }

    @Test
    fun alertSwitchIsStoredTrackedAndSavedOnPause() {
        val controller = Kit.start(Kit.user("found", "Found, IL", 5, ConfigEntity.TYPE_UNSAVED))
        val activity = controller.get()
        val view = Kit.openSheet(activity, rows = 3)
        ShadowLog.clear()
        Kit.row(view, "Chicago").findViewById<View>(R.id.alertSwitch).performClick()
        Kit.row(view, "Found, IL").findViewById<View>(R.id.alertSwitch).performClick()
        Kit.wait("alerts on") { Kit.db { Kit.dao.getAll() }.filter { it.alertsEnabled }.map { it.locationKey } == listOf("market", "found") }
        assertEquals(listOf("alert toggle WEATHER_MARKET_LOCATION true"), ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("alert toggle") })

        controller.pause()
        val notifications = shadowOf(activity.getSystemService(android.app.NotificationManager::class.java))
        val alerts = Kit.settings(activity)!!.twcAlertsManager
        Kit.wait("the alerts of Chicago and Evanston notified") {
            Kit.db { alerts.fetchAlerts() }
            notifications.allNotifications.size == 3
        }
        assertEquals(setOf("Heat Advisory", "Beach Hazards Statement"), notifications.allNotifications.map { it.extras.getCharSequence("android.title").toString() }.toSet())
    }

    @Test
    fun currentLocationRowRunsTheLocationThenTheBackgroundRequest() {
        AppHarness.startBackend()
        AppHarness.setDeviceLocation(grant = false)
        val activity = AppHarness.launch()
        Kit.answerPermissions(activity, grant = false)
        Kit.wait("the forecast") { AppHarness.text(activity, R.id.forecast_current_temperature).isNotEmpty() }
        val view = Kit.openSheet(activity)
        val current = Kit.rows(view)[0]
        assertEquals(listOf("Current location", activity.getString(R.string.location_off)), AppHarness.shownTexts(current).take(2))
        val asked = shadowOf(activity).lastRequestedPermission
        current.findViewById<View>(R.id.locationAction).performClick()
        Kit.answerPermissions(activity, grant = true, previous = asked)
        Kit.wait("the current location stored and selected") {
            Kit.db { Kit.dao.getAll() }.firstOrNull()?.let { it.locationKey == "current" && it.isSelected && it.latitude == AppHarness.CHICAGO_LAT } == true
        }
        Kit.wait("the background offer") {
            AppHarness.shownTexts(Kit.rows(view)[0]).contains(activity.getString(R.string.location_background_off))
        }

        val manager = shadowOf(activity.getSystemService(android.location.LocationManager::class.java))
        val foreground = shadowOf(activity).lastRequestedPermission
        Kit.rows(view)[0].findViewById<View>(R.id.locationAction).performClick()
        Kit.answerPermissions(activity, grant = false, previous = foreground)
        Kit.idle(100)
        assertTrue(Kit.settings(activity)!!.childFragmentManager.findFragmentByTag("RationaleDialogs") != null)
        assertTrue(manager.locationUpdatePendingIntents.isEmpty())

        val refused = shadowOf(activity).lastRequestedPermission
        Kit.rows(view)[0].findViewById<View>(R.id.locationAction).performClick()
        Kit.answerPermissions(activity, grant = true, previous = refused)
        Kit.wait("the row refreshed") { !Kit.rows(view)[0].findViewById<View>(R.id.locationMessage).isShown }
        assertEquals(1, manager.locationUpdatePendingIntents.size)
    }

    @Test
    fun sheetHidesOnDoneCloseAndBackAndItsDestinationNavigatesUp() {
        val activity = Kit.start().get()
        var view = Kit.openSheet(activity)
        val sheet = BottomSheetBehavior.from(view.parent as View)
        fun hidden() = Kit.wait("the sheet hidden") { sheet.state == BottomSheetBehavior.STATE_HIDDEN }
        for (button in listOf(R.id.doneButton, R.id.closeButton)) {
            view.findViewById<View>(button).performClick()
            hidden()
            view = Kit.openSheet(activity)
        }
        val search = view.findViewById<EditText>(R.id.searchView)
        search.requestFocus()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(search.hasFocus())
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        activity.onBackPressedDispatcher.onBackPressed()
        hidden()

        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.locationSettings
        Kit.wait("the locations destination") { activity.navController.currentDestination?.id == R.id.locationSettings }
        val destination = activity.supportFragmentManager.findFragmentById(R.id.navHost)!!.childFragmentManager.primaryNavigationFragment
        val toolbar = destination!!.requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val up = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }
        up.performClick()
        Kit.wait("the weather screen") { activity.navController.currentDestination?.id == R.id.weatherFragment }
    }
}
