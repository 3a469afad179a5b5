package com.cylara.news.components

import android.os.Looper
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.webkit.WebSettingsCompat
import com.cylara.news.AppHarness
import com.cylara.news.browser.NbcWebView
import com.cylara.news.core.ui.view.NbcMaterialToolbar
import com.cylara.news.core.ui.view.WeatherAlertSettingsView
import com.cylara.news.core.utils.ToolbarUtils
import com.cylara.news.home.R
import com.cylara.news.home.databinding.FragmentLocationSettingsBinding
import com.cylara.news.home.databinding.VideoCardBinding
import com.cylara.news.network.model.Video
import com.cylara.news.news.ui.atoms.EndVideoCardLayout
import com.cylara.news.news.ui.atoms.ThumbnailView
import com.cylara.news.news.ui.model.VideoCardModel
import com.cylara.news.weather.settings.WeatherAlertViewModel
import com.facebook.drawee.drawable.ScalingUtils.ScaleType
import com.facebook.drawee.view.SimpleDraweeView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

fun videoCard(n: Int) = VideoCardModel(Video("v$n", "Video $n", null, null, 60, null, null, null, null))

fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val themed get() = ContextThemeWrapper(app, R.style.Theme_News)

    private fun View.layoutAt(width: Int, height: Int) {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(0, 0, width, height)
    }

    private fun View.centre() = (left + right) / 2

    @Test
    fun locationsToolbarCentresItsTitleBetweenIconAndMenuAndSwapsInTheBrandImage() {
        val toolbar = FragmentLocationSettingsBinding.inflate(LayoutInflater.from(themed)).toolbar as NbcMaterialToolbar
        toolbar.title = "Saved locations and the weather alerts of each of them"
        toolbar.setNavigationIcon(R.drawable.ic_chevron_left)
        toolbar.menu.add("Edit").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        toolbar.layoutAt(400, 56)
        val title = ToolbarUtils.getTitleTextView(toolbar)!!
        val icon = toolbar.children.first { it is ImageButton }
        val menu = toolbar.children.first { it is ActionMenuView }
        assertTrue(title.left >= icon.right && title.right <= menu.left && title.right - title.left > 0)
        assertEquals(200, title.centre())

        toolbar.setBrandImageUrl("http://127.0.0.1:8642/images/brand_light.png")
        toolbar.layoutAt(400, 56)
        val brand = toolbar.brandImageView!!
        assertEquals(toolbar, brand.parent)
        assertEquals(200, brand.centre())
        assertEquals(View.INVISIBLE, title.visibility)
        toolbar.setBrandImageUrl(null)
        toolbar.layoutAt(400, 56)
        assertNull(toolbar.children.firstOrNull { it is SimpleDraweeView })
        assertEquals(View.VISIBLE, title.visibility)
    }

    @Test
    fun centredViewIsTrimmedEquallyWhereItPassesABound() {
        val toolbar = NbcMaterialToolbar(themed).apply { layoutAt(400, 56) }
        val view = TextView(themed).apply { measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), 0) }
        toolbar.centerViewWithinLimits(view, Pair(56, 344))
        assertEquals(listOf(100, 300), listOf(view.left, view.right))
        toolbar.centerViewWithinLimits(view, Pair(120, 344))
        assertEquals(listOf(120, 280, 160), listOf(view.left, view.right, view.measuredWidth))
        toolbar.centerViewWithinLimits(view.apply { measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), 0) }, Pair(56, 260))
        assertEquals(listOf(140, 260), listOf(view.left, view.right))
    }

    @Test
    fun thumbnailShowsThePlaceholderAndScalesAsItsAttributeSays() {
        val card = VideoCardBinding.inflate(LayoutInflater.from(app)).root.findViewById<ThumbnailView>(R.id.image)
        assertTrue(card.hierarchy.hasPlaceholderImage())
        assertEquals(ScaleType.CENTER_CROP, card.hierarchy.actualImageScaleType)
        val inside = ThumbnailView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.centerInsideScale, "true").build())
        assertEquals(ScaleType.CENTER_INSIDE, inside.hierarchy.actualImageScaleType)
    }

    @Test
    fun webViewFollowsNightModeKeepsDragsInThePageAndTakesItsSettings() {
        val disallowed = mutableListOf<Boolean>()
        val parent = object : FrameLayout(app) {
            override fun requestDisallowInterceptTouchEvent(disallow: Boolean) { disallowed += disallow }
        }
        val web = NbcWebView(app).also { parent.addView(it) }
        assertEquals(WebSettingsCompat.FORCE_DARK_OFF, WebSettingsCompat.getForceDark(web.settings))
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(WebSettingsCompat.FORCE_DARK_ON, WebSettingsCompat.getForceDark(NbcWebView(app).settings))

        fun touch(action: Int) = assertFalse(web.onInterceptTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)))
        touch(MotionEvent.ACTION_DOWN)
        web.canIntercept = true
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEach { touch(it) }
        assertEquals(listOf(true, false), disallowed)

        web.configureSettings()
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && web.settings.useWideViewPort)
    }

    @Test
    fun alertSettingsViewTakesTitleAndRowHeightFromXmlAndFollowsItsViewModel() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val view = activity.layoutInflater.inflate(R.layout.weather_alert_settings_view, null) as WeatherAlertSettingsView
        activity.setContentView(view)
        val rows = listOf(R.id.lightning, R.id.severeWeather, R.id.precipitation).map { view.findViewById<TextView>(it) }
        val button = view.findViewById<View>(R.id.permissionButton)
        assertEquals("Weather alerts", view.findViewById<TextView>(R.id.title).text)
        assertEquals(listOf(48, 48, 48), rows.map { it.layoutParams.height })
        var asked = 0
        view.setPermissionListener { asked++ }
        button.performClick()
        assertEquals(1, asked)

        val model = WeatherAlertViewModel()
        view.setViewModel(model)
        idle()
        assertTrue(button.isShown && rows.none { it.isEnabled })
        model.notificationsAllowed = true
        idle()
        assertTrue(!button.isShown && rows.all { it.isEnabled })
        rows[0].performClick()
        idle()
        assertFalse(model.lightningAlerts)
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun endCardPassesOnTapsCountsDownAndTakesTheFullscreenLayout() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val card = activity.layoutInflater.inflate(R.layout.end_video_card_view, null) as EndVideoCardLayout
        activity.setContentView(card)
        val heard = mutableListOf<String>()
        card.onDismissListener = object : EndVideoCardLayout.DismissListener { override fun onDismiss() { heard += "dismiss" } }
        card.onEndCardItemListener = object : EndVideoCardLayout.EndCardItemListener {
            override fun onPlayRequested() { heard += "play" }
            override fun onCloseRequested() { heard += "close" }
            override fun onTimerFinished() { heard += "end" }
            override fun onSuggestionSelected(article: VideoCardModel) { heard += article.video.title!! }
        }
        card.bindArticles((1..3).map { videoCard(it) })
        idle()
        assertTrue(AppHarness.shownTexts(card).containsAll(listOf("Video 1", "Video 2", "Video 3")))

        val timer = card.findViewById<TextView>(R.id.timerText)
        card.startCountdown(true)
        val shown = mutableListOf<String>()
        repeat(11) { idle(0); shown += timer.text.toString(); idle(1000) }
        assertEquals((10 downTo 1).map { it.toString() } + "1", shown)
        assertEquals(View.GONE, card.visibility)

        card.visibility = View.VISIBLE
        card.startCountdown(true)
        idle(0)
        card.findViewById<View>(R.id.suggestedVideo2).findViewById<View>(R.id.image).performClick()
        assertFalse(card.isTimerRunning)
        listOf(R.id.playButton, R.id.closeButton, R.id.cancelButton).forEach { card.findViewById<View>(it).performClick() }
        assertEquals(listOf("end", "Video 3", "play", "dismiss", "close", "dismiss", "close"), heard)

        card.setFullscreen(true)
        assertEquals(720, (card.findViewById<View>(R.id.suggestions).layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxWidth)
    }

    @Test
    fun endCardShowsOneSlotPerCardUpToFour() {
        val card = LayoutInflater.from(themed).inflate(R.layout.end_video_card_view, null) as EndVideoCardLayout
        val slots = listOf(R.id.suggestedVideo1, R.id.suggestedVideo2, R.id.suggestedVideo3, R.id.cardDivider).map { card.findViewById<View>(it) }
        val visible = listOf(4, 1, 2, 3, 5).map { n ->
            card.bindArticles((1..n).map { videoCard(it) })
            slots.map { it.visibility == View.VISIBLE }
        }
        assertEquals(
            listOf(
                listOf(true, true, true, true),
                listOf(false, false, false, false),
                listOf(true, false, false, true),
                listOf(true, true, false, true),
                listOf(true, true, true, true),
            ),
            visible,
        )
    }
}
