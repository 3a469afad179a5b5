// Stand-in for the Criteo publisher SDK's ad unit models, written from the project's callers.
package com.criteo.publisher.model

data class AdSize(val width: Int, val height: Int)

data class BannerAdUnit(val adUnitId: String, val size: AdSize)
