/*
 * A WebView that follows the app's dark mode from the moment it is built, and can keep a scrolling
 * parent from taking over its touch gestures. Construction only applies force-dark. Callers must
 * call configureSettings themselves to turn on JavaScript, DOM storage and the wide viewport.
 * Touch hand-off stays off until canIntercept is set to true.
 */
package com.cylara.news.browser

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.cylara.news.core.extensions.isDarkModeEnabled

class NbcWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr)
{

    // universal web viewer settings can be put here
    init {
        // Runs once during construction, so later theme changes take effect only if applyForceDark
        // is called again.
        applyForceDark()
    }

    fun setAcceptThirdPartyCookies(enabled: Boolean) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled)
    }

    fun loadUrlWithParams(url: String, params: String) {
        loadUrl(url + params)
    }

    //SETS UP/CONFIGURES THE WEBVIEWS SETTINGS
    @SuppressLint("SetJavaScriptEnabled")
    fun configureSettings() {
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setAppCacheEnabled(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // all of them.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }

    fun applyForceDark() {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            val isDarkMode = context.isDarkModeEnabled()
            WebSettingsCompat.setForceDark(settings, if (isDarkMode) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF)
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                // With this strategy the page is darkened only through its own dark theme, not by
                // inverting its colors.
                WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY)
            }
        }
    }

    /**
     * Read on every intercept check, so it can be toggled at any time.
     */
    var canIntercept = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (canIntercept)
            // On ACTION_DOWN the parent is told not to intercept, so the WebView keeps the whole
            // gesture. UP and CANCEL hand control back.
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL ->
                    parent.requestDisallowInterceptTouchEvent(false)
            }
        // Always false, so the WebView itself never takes events from its own children.
        return false
    }
}
