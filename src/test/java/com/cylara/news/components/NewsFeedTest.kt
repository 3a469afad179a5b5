package com.cylara.news.components

import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.AppHarness
import com.cylara.news.browser.NbcWebView
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.ui.view.NbcAdView
import com.cylara.news.core.utils.AppSettings
import com.cylara.news.home.R
import com.cylara.news.news.notifications.PushNotificationTagsManager
import com.cylara.news.news.notifications.airship.UrbanAirshipPushNotificationHelper
import com.cylara.news.news.ui.adapter.NewsFeedAdapter
import com.cylara.news.news.ui.model.AdModel
import com.cylara.news.news.ui.model.ArticleModel
import com.cylara.news.news.ui.model.CustomHtmlModel
import com.cylara.news.news.ui.model.FeedItem
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NewsFeedTest {
    @Test
    @Config(qualifiers = "w400dp-h1200dp")
    fun feedShowsAnAdAWebCardCarouselsSharingOnePoolAndPlainItems() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val clicked = mutableListOf<FeedItem>()
        val ad = NbcAdView(activity).apply {
            configUtils = ConfigUtils(activity)
            setAdConfig(configUtils.adUnit("BANNER AD"))
        }
        val web = NbcWebView(activity)
        val plain = videoCard(9)
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = NewsFeedAdapter(activity) { clicked += it }.apply {
                items = listOf(plain, CustomHtmlModel(web), ArticleModel("Morning", listOf(videoCard(1), videoCard(2))),
                    ArticleModel("Evening", listOf(videoCard(3))), AdModel(ad))
            }
        }
        activity.setContentView(list)
        idle()

        assertTrue(AppHarness.shownTexts(list).containsAll(listOf("Video 9", "Morning", "Video 1", "Video 2", "Evening", "Video 3")))
        list.getChildAt(0).performClick()
        assertEquals(listOf(plain), clicked)
        val (morning, evening) = listOf(2, 3).map { list.getChildAt(it).findViewById<RecyclerView>(R.id.videos) }
        assertSame(morning.recycledViewPool, evening.recycledViewPool)
        assertEquals(list.getChildAt(4).findViewById<FrameLayout>(R.id.adContainer), ad.parent)
        assertNotNull((ad.getChildAt(0) as AdManagerAdView).request)
        assertEquals(list.getChildAt(1).findViewById<FrameLayout>(R.id.webViewContainer), web.parent)
        assertTrue(shadowOf(web).wasOnResumeCalled())
        (list.adapter as NewsFeedAdapter).items = emptyList()
        idle()
        assertTrue(shadowOf(web).wasOnPauseCalled())
    }

    @Test
    fun pushHelperTagsTheChannelAndAnswersItsIds() {
        AppSettings.currentLocation = null
        val helper = UrbanAirshipPushNotificationHelper(RuntimeEnvironment.getApplication(), PushNotificationTagsManager(ConfigUtils(RuntimeEnvironment.getApplication())))
        AppHarness.idleUntil("the channel's tags") { helper.getChannelTags().isNotEmpty() }
        assertEquals(listOf("wcyl", "chicago", "60601"), helper.getChannelTags())
        val airship = UAirship.shared()
        assertTrue(helper.getChannelId().isNotEmpty() && helper.getChannelId() == airship.channel.id)
        assertEquals("", helper.getNamedUserId())
        airship.namedUser.id = "reader-1"
        assertEquals("reader-1", helper.getNamedUserId())
        airship.namedUser.id = null
    }
}
