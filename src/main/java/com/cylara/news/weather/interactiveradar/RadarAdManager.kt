package com.cylara.news.weather.interactiveradar

import android.view.ViewGroup
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.ui.view.NbcAdView
import com.cylara.news.news.ui.model.AdUnitConfig
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the one radar ad. It is shown in whichever container asks for it: the forecast panel or
 * the full-screen map.
 */
@Singleton
class RadarAdManager @Inject constructor(private val configUtils: ConfigUtils) {
    private var adView: NbcAdView? = null
    private var onAdFailed: (() -> Unit)? = null

    private val adListener = object : NbcAdView.AdViewListener {
        override fun onAdLoaded(adView: NbcAdView) = Unit

        override fun onAdFailedToLoad(adView: NbcAdView) {
            onAdFailed?.invoke()
        }
    }

    fun setOnAdFailedListener(listener: () -> Unit) {
        onAdFailed = listener
    }

    /** Requests a new ad into [container]. */
    fun loadAd(container: ViewGroup, adUnit: AdUnitConfig) {
        removeAd()
        show(container, adUnit)
    }

    /** Moves the current ad into [container], requesting one first if there is none. */
    fun show(container: ViewGroup, adUnit: AdUnitConfig) {
        val ad = adView ?: NbcAdView(container.context).also {
            it.configUtils = configUtils
            it.setAdConfig(adUnit)
            it.addAdListener(adListener)
            adView = it
        }
        if (ad.parent !== container) {
            (ad.parent as? ViewGroup)?.removeView(ad)
            container.removeAllViews()
            container.addView(ad)
        }
        ad.loadAdIfReady()
    }

    fun clear() {
        removeAd()
        onAdFailed = null
    }

    private fun removeAd() {
        adView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroyAd()
        }
        adView = null
    }
}
