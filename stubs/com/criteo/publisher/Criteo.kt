// Stand-in for the Criteo publisher SDK (no bidding service here), written from the project's callers.
package com.criteo.publisher

import com.criteo.publisher.model.BannerAdUnit

class Bid private constructor()

fun interface BidResponseListener {
    fun onResponse(bid: Bid?)
}

/** Answers every bid request with "no bid". */
class Criteo private constructor() {
    fun loadBid(adUnit: BannerAdUnit, bidResponseListener: BidResponseListener) {
        bidResponseListener.onResponse(null)
    }

    fun enrichAdObjectWithBid(adObject: Any, bid: Bid?) {}

    companion object {
        private val instance = Criteo()

        @JvmStatic
        fun getInstance() = instance
    }
}
