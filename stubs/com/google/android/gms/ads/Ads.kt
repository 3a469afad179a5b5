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

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>?) = apply { this.testDeviceIds = testDeviceIds.orEmpty() }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

object MobileAds {
    @Volatile
    private var configuration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        configuration = requestConfiguration
    }
}
