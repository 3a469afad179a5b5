package com.cylara.news.components

import android.content.Intent
import android.content.pm.ActivityInfo
import com.cylara.news.MainActivity
import com.cylara.news.core.ui.NbcActivity
import com.cylara.news.core.utils.LocaleManager
import com.cylara.news.core.utils.OneTrustReceiver
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** A plain activity of the app's kind: hosts the components in these tests and records its new intents. */
class HostActivity : NbcActivity() {
    val intents = mutableListOf<String?>()

    override fun handleIntent(intent: Intent) {
        intents += intent.action
    }
}

@RunWith(RobolectricTestRunner::class)
class NbcActivityTest {
    @Test
    fun launcherWrapsTheLocaleForcesPortraitHoldsTheConsentReceiverWhileStartedAndFinishesOnUp() {
        fun receivers() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.count { it.broadcastReceiver is OneTrustReceiver }
        LocaleManager.locale = Locale("es", "US")
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
            val activity = controller.get()
            assertEquals("es", activity.resources.configuration.locales[0].language)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
            assertEquals(1, receivers())
            controller.resume().pause().stop()
            assertEquals(0, receivers())
            assertTrue(activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home)) && activity.isFinishing)
        } finally {
            LocaleManager.locale = null
            Locale.setDefault(Locale.US)
        }

        val host = Robolectric.buildActivity(HostActivity::class.java).setup()
        host.newIntent(Intent("first"))
        host.get().finish()
        host.newIntent(Intent("second"))
        assertEquals(listOf("first"), host.get().intents)
    }
}
