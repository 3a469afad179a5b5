// Stand-in for the Google Mobile Ads SDK's Ad Manager view and request, written from the project's callers.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize

class AdManagerAdRequest private constructor(
    val customTargeting: Bundle,
    val contentUrl: String?,
    val networkExtras: Map<Class<*>, Bundle>,
) {
    class Builder {
        private val customTargeting = Bundle()
        private var contentUrl: String? = null
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addCustomTargeting(key: String, value: String?) = apply { customTargeting.putString(key, value) }

        fun setContentUrl(contentUrl: String) = apply { this.contentUrl = contentUrl }

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) =
            apply { this.networkExtras[adapterClass] = networkExtras }

        fun build() = AdManagerAdRequest(Bundle(customTargeting), contentUrl, HashMap(networkExtras))
    }
}

/** Takes every request and reports it loaded on the main thread; the loaded ad is a plain grey box. */
class AdManagerAdView(context: Context) : View(context) {
    private val handler = Handler(Looper.getMainLooper())
    private var adSize: AdSize? = null

    var adListener: AdListener? = null

    /** The last request taken. */
    var request: AdManagerAdRequest? = null
        private set

    var adUnitId: String? = null
        set(value) {
            check(field == null) { "The ad unit ID can only be set once." }
            field = value
        }

    fun setAdSizes(vararg adSizes: AdSize) {
        adSize = adSizes.firstOrNull()
        requestLayout()
    }

    /**
     * The SDK's loadAd throws IllegalStateException when the ad size or ad unit ID is unset; this
     * stub checks neither, sends no request and never calls onAdFailedToLoad.
     */
    fun loadAd(request: AdManagerAdRequest) {
        this.request = request
        handler.post {
            setBackgroundColor(Color.LTGRAY)
            adListener?.onAdLoaded()
        }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        setMeasuredDimension((size.width * density).toInt(), (size.height * density).toInt())
    }
}
