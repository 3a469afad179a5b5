/*
 * Shows a web view supplied by the feed item inside a container, first removing it from any
 * previous parent. Web views in the container resume when the holder is attached to the window and
 * pause when it is detached.
 */
package com.cylara.news.news.ui.adapter.viewholders

import android.view.ViewGroup
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import com.cylara.news.browser.NbcWebView
import com.cylara.news.home.databinding.WebViewBinding

/**
 * A view holder for a `RecyclerView.ViewHolder` class to manage custom webview.
 *
 * @property binding A data-binding class [WebViewBinding].
 * @property lifecycleOwner A lifecycleOwner [LifecycleOwner].
 */
class CustomHtmlViewHolder(
    private val binding: WebViewBinding,
    private val lifecycleOwner: LifecycleOwner?
) : BaseViewHolder(binding, lifecycleOwner) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only NbcWebView children are resumed, and other child views are skipped.
        binding.webViewContainer.children.filterIsInstance<NbcWebView>().forEach {
            it.onResume()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        binding.webViewContainer.children.filterIsInstance<NbcWebView>().forEach {
            it.onPause()
        }
    }

    fun attachWebView(webView: NbcWebView?) {
        lifecycleOwner?.let { binding.lifecycleOwner = it }
        // Clears the previous item's web view, so the container holds at most the newly supplied
        // one.
        if (binding.webViewContainer.childCount > 0)
            binding.webViewContainer.removeAllViews()
        // A null web view leaves the container empty.
        webView?.apply {
            (parent as? ViewGroup)?.removeView(this)
            binding.webViewContainer.addView(this)
        }
    }
}
