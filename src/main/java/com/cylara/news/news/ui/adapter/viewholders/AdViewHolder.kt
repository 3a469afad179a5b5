package com.cylara.news.news.ui.adapter.viewholders

import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import com.cylara.news.core.ui.view.NbcAdView
import com.cylara.news.home.databinding.AdBoxBinding

/**
 * Shows the feed's ad view (set up with its ad unit by whoever made the model) in the ad box and
 * loads it once.
 */
class AdViewHolder(
    private val binding: AdBoxBinding,
    lifecycleOwner: LifecycleOwner?
) : BaseViewHolder(binding, lifecycleOwner) {

    fun bindAd(ad: NbcAdView) {
        if (ad.parent !== binding.adContainer) {
            (ad.parent as? ViewGroup)?.removeView(ad)
            binding.adContainer.removeAllViews()
            binding.adContainer.addView(ad)
        }
        ad.loadAdIfReady()
    }
}
