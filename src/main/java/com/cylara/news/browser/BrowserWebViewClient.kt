package com.cylara.news.browser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cylara.news.core.other.UrlHelper
import timber.log.Timber

/**
 * Keeps the app's own pages in the web view. With openExternalLinks, any other link opens in the
 * app that handles it (the browser, the dialer, ...); without it every link stays in the web view.
 */
class BrowserWebViewClient(
    private val urlHelper: UrlHelper,
    private val openExternalLinks: Boolean
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (!openExternalLinks || urlHelper.isInternalUrl(request.url.toString())) return false
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
        return true
    }
}
