/*
 * Checks the launch path end to end. After the harness starts the backend at Chicago and waits for
 * a temperature, the weather fragment must be the current destination, showing Chicago's name and
 * a reading that starts with 72.
 */
package com.cylara.news

import com.cylara.news.home.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherGoesThroughOnboardingToTheForecastOfTheDeviceLocation() {
        val activity = AppHarness.launchToForecast()
        assertNotNull(AppHarness.weatherFragment(activity))
        assertEquals(R.id.weatherFragment, activity.navController.currentDestination?.id)
        assertEquals("Chicago, IL", AppHarness.text(activity, R.id.forecast_location_name))
        assertTrue(AppHarness.text(activity, R.id.forecast_current_temperature).startsWith("72"))
    }
}
