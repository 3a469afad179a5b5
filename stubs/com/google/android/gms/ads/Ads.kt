// Stand-in for the Google Mobile Ads SDK (no ad service here), written from the project's callers.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

data class LoadAdError(val code: Int)

class AdSize(val width: Int, val height: Int) {
    override fun toString() = "${width}x$height"
}

class RequestConfiguration private constructor() {
    class Builder {
        fun setTestDeviceIds(testDeviceIds: List<String>?) = this

        fun build() = RequestConfiguration()
    }
}

/** No ad service here: the configuration changes nothing. */
object MobileAds {
    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
    }
}
