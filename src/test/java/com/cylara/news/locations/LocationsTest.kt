/*
 * Runs end-to-end Robolectric tests of MainActivity's location features: onboarding, the locations
 * bottom sheet with search, alerts and reordering, permission flows, and delivered location fixes.
 * Each test seeds the Room location table, starts the fake backend and device location through
 * AppHarness, and launches the activity. It then polls the main looper until the screen or the
 * stored rows reach the expected state. Permission requests are answered by reading the platform's
 * request intent and sending back a matching result. Stored rows are always read off the main
 * thread through db.
 */
package com.cylara.news.locations

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.AppHarness
import com.cylara.news.MainActivity
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.weather.LocationPermissionDialogFragment
import com.cylara.news.weather.LocationUpdatesBroadcastReceiver
import com.cylara.news.weather.LocationViewModel
import com.cylara.news.weather.settings.LocationSettingsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Fixes the screen at 411 by 731 dp, so the sheet, its rows and the drag distances measure the
 * same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class LocationsTest {
    /**
     * Set by launch and by the prompt helper in one test; every other helper reads it, so launch
     * or start must run first.
     */
    private lateinit var activity: MainActivity
    /**
     * Assigned only inside openSheet's wait; list, rows, names and row all read it, so they need
     * openSheet first.
     */
    private lateinit var sheet: View

    /**
     * A getter, so each use asks the singleton database again instead of holding a dao.
     */
    private val dao get() = NbcRoomDatabase.getInstance().locationDao()

    /**
     * The fix that the delivery test simulates; its latitude is what that test expects to find
     * stored on the current row.
     */
    private val evanston = Location("gps").apply { latitude = 42.0451; longitude = -87.6877; time = 1 }

    /** Room refuses the main thread. */
    private fun <T> db(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

    /**
     * Returns the location keys of every stored row in the dao's order, optionally filtered; keys
     * { it.alertsEnabled } gives only rows with alerts on. Callers compare whole lists, so order
     * matters.
     */
    private fun keys(selector: (ConfigEntity) -> Boolean = { true }) = db { dao.getAll() }.filter(selector).map { it.locationKey }

    /**
     * Returns null while no device location row has been stored.
     */
    private fun current() = db { dao.findByType(ConfigEntity.TYPE_CURRENT) }

    /**
     * Names the row "<key>, IL" at fixed coordinates, so user("Joliet", 6) shows as "Joliet, IL"
     * at position 6.
     */
    private fun user(key: String, position: Int, type: Int = ConfigEntity.TYPE_USER) =
        ConfigEntity(key, "$key, IL", 42.0, -87.7, type = type, position = position)

    /**
     * Polls for up to 60 seconds; the label names what was awaited.
     */
    private fun wait(what: String, condition: () -> Boolean) = AppHarness.idleUntil(what, 60_000, condition)

    /**
     * Advances the main looper's clock by millis and runs every task that falls due.
     */
    private fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The backend and device location are configured before setup(), because setup runs create
     * through resume and the first screen already reads them.
     */
    private fun launch(grant: Boolean): ActivityController<MainActivity> {
        // Both harness calls also serve the prompt helper, which repeats them before building its
        // own activity.
        AppHarness.startBackend()
        AppHarness.setDeviceLocation(grant = grant)
        // Returns the controller so tests can pause, resume or relaunch; the activity field is
        // updated as a side effect.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it.get() }
    }

    /** The app on its forecast at Chicago with [saved] stored; without [grant] onboarding is refused. */
    private fun start(vararg saved: ConfigEntity, grant: Boolean = true) = run {
        // Rows go in before launch so the first list and chips already contain them.
        db { dao.insert(*saved) }
        launch(grant).also {
            // Refusing the onboarding request lets the forecast appear without a device location.
            if (!grant) answer(false)
            wait("the forecast") { AppHarness.text(activity, R.id.forecast_current_temperature).isNotEmpty() }
        }
    }

    /** Answers the next permission request as the platform does; gives the permissions asked for. */
    private fun answer(grant: Boolean): List<String> {
        // Waits until the activity has started an intent for a result.
        wait("a permission request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Taking the request consumes it, so the next answer call sees the following request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The platform permission request intent lists the asked permissions under this extra.
        val names = request.getStringArrayExtra(EXTRA + "NAMES")!!
        // Permissions are granted before the result arrives, so checks the result triggers already
        // see them.
        if (grant) shadowOf(activity.application).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result carries the same names and a results array of equal length, all granted or
        // all denied.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(EXTRA + "NAMES", names).putExtra(EXTRA + "RESULTS", IntArray(names.size) { result }))
        return names.toList()
    }

    /**
     * The onboarding fragment; throws if it is not attached.
     */
    private fun page() = activity.supportFragmentManager.findFragmentById(R.id.onboarding)!!

    /**
     * Requires all three: onboarding hidden, bottom navigation shown, and the weather fragment
     * visible.
     */
    private fun onWeatherScreen() = wait("the weather screen") {
        page().isHidden && activity.findViewById<View>(R.id.bottomNavigation).isShown && AppHarness.weatherFragment(activity)?.isVisible == true
    }

    private fun at(destination: Int) = wait("the destination") { activity.navController.currentDestination?.id == destination }

    /**
     * The pending intents registered for location updates; an empty list means updates are
     * stopped, and one entry means one request is active.
     */
    private fun updates() = shadowOf(activity.getSystemService(LocationManager::class.java)).locationUpdatePendingIntents

    /**
     * The settings fragment is found by its class name as tag in the weather fragment's children;
     * null when it is not added.
     */
    private fun settings() = AppHarness.weatherFragment(activity)?.childFragmentManager
        ?.findFragmentByTag(LocationSettingsFragment::class.java.name) as LocationSettingsFragment?

    private fun openSheet(rows: Int = 2): View {
        activity.findViewById<View>(R.id.locations).performClick()
        wait("the locations sheet") {
            // The sheet view is captured on each poll; the behavior belongs to its parent, which
            // is the bottom sheet itself.
            settings()?.view?.let { sheet = it; BottomSheetBehavior.from(it.parent as View).state == BottomSheetBehavior.STATE_EXPANDED && list().childCount >= rows } == true
        }
        return sheet
    }

    private fun list(): RecyclerView = sheet.findViewById<View>(R.id.locationList).findViewById(R.id.recyclerView)

    /**
     * Only attached children count, so rows scrolled off screen are not included.
     */
    private fun rows() = list().children.toList()

    private fun names() = rows().map { it.findViewById<TextView>(R.id.locationName).text.toString() }

    /**
     * Finds a child view of the row with that exact name; an absent name gives index -1 and
     * throws.
     */
    private fun row(name: String, id: Int): View = rows()[names().indexOf(name)].findViewById(id)

    /**
     * Null when no fragment with that tag is in the settings fragment's children.
     */
    private fun dialog(tag: String) = (settings()!!.childFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog

    /**
     * With no message dialog, toString on the null text gives "null".
     */
    private fun message() = dialog("MessageDialogFragment")?.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun searchResultsAreAddedUpToTenLocations() {
        start()
        openSheet()
        val search = sheet.findViewById<EditText>(R.id.searchView)
        val results = sheet.findViewById<View>(R.id.searchList).findViewById<RecyclerView>(R.id.recyclerView)
        // The spinner as each search state reaches the screen
        val spinner = ArrayList<Boolean>()
        // Records whether the loading view is shown at each search emission; [true, false] means
        // the spinner appeared while searching and then went away.
        ViewModelProvider(activity)[LocationViewModel::class.java].searchResults.observeForever { spinner += sheet.findViewById<View>(R.id.loading).isShown }
        // Focus comes first so the field acts as a user's typing would; the function then waits
        // until at least one result is listed.
        fun type(text: String) {
            search.requestFocus()
            search.setText(text)
            wait("the results") { results.childCount > 0 }
        }
        type("Evan")
        assertEquals(listOf(true, false), spinner)
        // One result is shown, and the saved list is hidden while the search shows.
        assertEquals(listOf("Evanston, IL, 60201") to false, AppHarness.shownTexts(results) to list().isShown)
        results.getChildAt(0).performClick()
        // Lets the add dialog appear before its button is pressed.
        idle()
        (dialog("AddLocationFragment") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        wait("Evanston in the list") { names().contains("Evanston, IL") }
        // Adding clears the search and drops its focus.
        assertEquals("" to false, search.text.toString() to search.hasFocus())

        type("Jol")
        sheet.findViewById<View>(R.id.clearButton).performClick()
        // Clearing empties the field and brings the saved list back.
        assertEquals("" to true, search.text.toString() to list().isShown)

        // Seven extra rows join the current location, Chicago and Evanston to make ten.
        db { dao.insert(*(1..7).map { user("extra$it", 10 + it) }.toTypedArray()) }
        wait("ten locations") { list().adapter!!.itemCount == 10 }
        type("Jol")
        results.getChildAt(0).performClick()
        idle()
        // An eleventh location is refused with the maximum count message.
        assertEquals(activity.getString(R.string.max_count_reached), message())
    }

    @Test
    fun listShowsLocationsWithAlertSwitchesAndOrganizeDeletesAndReorders() {
        // Only Evanston is stored with alerts on.
        start(user("Evanston", 5).copy(alertsEnabled = true), user("Joliet", 6))
        openSheet(rows = 4)
        assertEquals(listOf("Current location", "Chicago", "Evanston, IL", "Joliet, IL"), names())
        val switches = rows().map { it.findViewById<CompoundButton>(R.id.alertSwitch) }.filter { it.isShown }
        // Only shown switches are compared, one per row, and only Evanston's is checked.
        assertEquals(listOf(false, false, true, false), switches.map { it.isChecked })
        sheet.findViewById<View>(R.id.textOrganize).performClick()
        idle()
        // Chicago's delete shows a message and keeps the row, while Joliet's delete removes its
        // row directly.
        row("Chicago", R.id.deleteButton).performClick()
        idle()
        assertEquals(activity.getString(R.string.delete_location_msg), message())
        row("Joliet, IL", R.id.deleteButton).performClick()
        wait("Joliet gone") { names() == listOf("Current location", "Chicago", "Evanston, IL") }

        // A long press on Evanston, a move above Chicago, the drop.
        val height = rows()[2].height
        // The touch starts in the middle of Evanston's row.
        val y = rows()[2].top + height / 2f
        // Every event of the gesture shares this down time.
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, dy: Float) = list().dispatchTouchEvent(MotionEvent.obtain(down, down, action, 10f, y + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        // Holding past the long-press timeout starts the drag.
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        // Eight moves reach 1.25 row heights up, enough to pass Chicago's row; each one idles 20
        // ms so the drag follows.
        for (step in 1..8) touch(MotionEvent.ACTION_MOVE, -height * 1.25f * step / 8).also { idle(20) }
        touch(MotionEvent.ACTION_UP, -height * 1.25f)
        // Evanston is now stored above Chicago, whose key is market.
        wait("the stored order") { keys() == listOf("current", "Evanston", "market") }
        // The forecast's location chips follow the stored order.
        wait("the chips' order") { AppHarness.shownTexts(activity.findViewById(R.id.forecast_locations)) == listOf("Your location", "Evanston, IL", "Chicago") }
    }

    @Test
    fun alertSwitchIsStoredTrackedAndSavedOnPause() {
        // Found is stored as unsaved at position 5, so it shows as a third row.
        val controller = start(user("Found", 5, ConfigEntity.TYPE_UNSAVED))
        openSheet(rows = 3)
        row("Chicago", R.id.alertSwitch).performClick()
        row("Found, IL", R.id.alertSwitch).performClick()
        wait("alerts on") { keys { it.alertsEnabled } == listOf("market", "Found") }
        // Only the market location's toggle writes this log line.
        assertEquals(listOf("alert toggle WEATHER_MARKET_LOCATION true"), ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("alert toggle") })

        controller.pause()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Each poll fetches alerts on the IO thread until three notifications are posted.
        wait("the alerts notified") {
            db { settings()!!.twcAlertsManager.fetchAlerts() }
            notifications.allNotifications.size == 3
        }
    }

    @Test
    fun currentLocationRowRunsTheLocationThenTheBackgroundRequest() {
        // The refused onboarding leaves the current location row offering to turn location on.
        start(grant = false)
        openSheet()
        // Returns every text shown in the current location row.
        fun offer() = AppHarness.shownTexts(rows()[0])
        fun tap() = rows()[0].findViewById<View>(R.id.locationAction).performClick()
        assertTrue(offer().contains(activity.getString(R.string.location_off)))
        tap()
        answer(true)
        // Granting stores the device location as selected at Chicago, and the row then offers
        // background location.
        wait("the device location selected") { current()?.run { isSelected && latitude == AppHarness.CHICAGO_LAT } == true }
        wait("the background offer") { offer().contains(activity.getString(R.string.location_background_off)) }

        // Refusing background location shows the rationale dialog and registers no updates.
        tap()
        answer(false)
        idle()
        assertNotNull(dialog("LocationPermissionDialogFragment"))
        assertTrue(updates().isEmpty())

        // Granting it leaves only the row's name and starts one update request.
        tap()
        answer(true)
        wait("the row refreshed") { offer() == listOf("Current location") }
        assertEquals(1, updates().size)
    }

    @Test
    fun sheetHidesOnDoneCloseAndBackAndItsDestinationNavigatesUp() {
        start()
        val behavior = BottomSheetBehavior.from(openSheet().parent as View)
        fun hidden() = wait("the sheet hidden") { behavior.state == BottomSheetBehavior.STATE_HIDDEN }
        for (button in listOf(R.id.doneButton, R.id.closeButton)) {
            sheet.findViewById<View>(button).performClick()
            hidden()
            openSheet()
        }
        val search = sheet.findViewById<EditText>(R.id.searchView)
        search.requestFocus()
        search.setText("Jol")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(Triple("", false, BottomSheetBehavior.STATE_EXPANDED), Triple(search.text.toString(), search.hasFocus(), behavior.state))
        activity.onBackPressedDispatcher.onBackPressed()
        hidden()

        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.locationSettings
        at(R.id.locationSettings)
        activity.findViewById<Toolbar>(R.id.toolbar).children.first { it is ImageButton }.performClick()
        at(R.id.weatherFragment)
    }

    @Test
    fun onboardingAsksForLocationThenBackgroundLocationAndStartsUpdates() {
        launch(grant = false)
        assertEquals(
            listOf(R.string.on_boarding_forecast_title, R.string.on_boarding_forecast_description).map(activity::getString),
            AppHarness.shownTexts(activity.findViewById(R.id.constraintLayout)),
        )
        // Onboarding asks for fine and coarse location first, then in a second request for
        // background location.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), answer(true))
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), answer(true))
        wait("the device's forecast") { AppHarness.text(activity, R.id.forecast_location_name) == "Chicago, IL" }
        // With both granted, one location update request is running.
        assertEquals(1, updates().size)
    }

    @Test
    fun onboardingCompletesWhenLocationOrBackgroundLocationIsRefused() {
        // A refused onboarding stores no device location.
        start(grant = false)
        assertNull(current())

        // A second launch in the same test grants foreground location and refuses background
        // location.
        launch(grant = false)
        answer(true)
        answer(false)
        onWeatherScreen()
        assertTrue(updates().isEmpty())
        // The device location is still stored, and the rationale stays open on the onboarding
        // page.
        wait("the device location") { current() != null }
        val rationale = page().childFragmentManager.findFragmentByTag(LocationPermissionDialogFragment.TAG) as DialogFragment
        assertTrue(rationale.dialog!!.isShowing)
    }

    @Test
    fun onboardingGoesOnAfterTheLocationSettingsPromptOrContinue() {
        // Builds an activity with location services off so the app raises the settings prompt,
        // then turns them to locationOn and runs beforeResult before the prompt's result is
        // delivered.
        fun prompt(result: Int, locationOn: Boolean, beforeResult: () -> Unit = {}) {
            AppHarness.startBackend()
            AppHarness.setDeviceLocation()
            val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
            manager.setLocationEnabled(false)
            activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            wait("the location settings prompt") { shadowOf(activity).lastIntentSenderRequest != null }
            manager.setLocationEnabled(locationOn)
            beforeResult()
            // The result goes to the launcher registered under the prompt's request code.
            activity.activityResultRegistry.dispatchResult(shadowOf(activity).lastIntentSenderRequest.requestCode, result, Intent())
            idle()
        }
        // A cancelled prompt with services still off finishes onboarding without a device
        // location.
        prompt(Activity.RESULT_CANCELED, locationOn = false)
        onWeatherScreen()
        assertNull(current())

        // Continue is tapped before the prompt's result arrives; the OK result afterwards still
        // brings the device's forecast.
        prompt(Activity.RESULT_OK, locationOn = true) {
            activity.findViewById<View>(R.id.onboardingContinue).performClick()
            onWeatherScreen()
        }
        wait("the device's forecast") { AppHarness.text(activity, R.id.forecast_location_name) == "Chicago, IL" }
    }

    @Test
    fun deliveredLocationIsStoredAndAlertsNotifiedAndOtherActionsIgnored() {
        val controller = start()
        openSheet()
        // Alerts are turned on for the current location row, so a delivered fix can post a
        // notification.
        row("Current location", R.id.alertSwitch).performClick()
        wait("alerts on") { current()!!.alertsEnabled }
        controller.pause().resume()

        // Starting updates registers exactly one pending intent.
        activity.locationUpdateUtils.startLocationUpdates()
        assertEquals(1, updates().size)
        // The simulated fix is sent to that registered intent.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(evanston)
        wait("the fix stored") { current()!!.latitude == evanston.latitude }
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        wait("the alert notified") { notifications.allNotifications.isNotEmpty() }
        val alert = notifications.allNotifications.single().extras
        assertEquals(
            "Swimming is not advised at Evanston beaches." to activity.getString(R.string.location_current),
            alert.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString() to alert.getCharSequence(NotificationCompat.EXTRA_TEXT).toString(),
        )
        // Stopping removes the registration.
        activity.locationUpdateUtils.stopLocationUpdates()
        assertTrue(updates().isEmpty())

        // A copy of the Evanston fix moved to Chicago's latitude.
        val chicago = Location(evanston).apply { latitude = AppHarness.CHICAGO_LAT }
        // The intent's action is "other"; the assertion below shows such an intent is ignored.
        LocationUpdatesBroadcastReceiver().onReceive(activity, Intent("other").putExtra(LocationManager.KEY_LOCATION_CHANGED, chicago))
        // No stored state changes to poll for, so the test sleeps for a fixed second.
        Thread.sleep(1000)
        assertEquals(evanston.latitude, current()!!.latitude, 0.0)
    }

    private companion object {
        /**
         * The prefix of the extras that the platform's permission request intent and its result
         * use.
         */
        const val EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS_"
    }
}
