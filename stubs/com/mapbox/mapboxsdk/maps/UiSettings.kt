// Stand-in for the Mapbox map's UI settings, written from the project's callers.
package com.mapbox.mapboxsdk.maps

/** Keeps the margins (left, top, right, bottom, px) the map's logo and attribution would use. */
class UiSettings {
    private val margins = IntArray(4)

    fun B0(left: Int, top: Int, right: Int, bottom: Int) {
        intArrayOf(left, top, right, bottom).copyInto(margins)
    }
}
