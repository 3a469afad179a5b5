// Stand-in for the Mapbox map's UI settings, written from the project's callers.
package com.mapbox.mapboxsdk.maps

/** The map's logo and attribution margins (left, top, right, bottom, px); nothing draws them here. */
class UiSettings {
    fun B0(left: Int, top: Int, right: Int, bottom: Int) {
    }
}
