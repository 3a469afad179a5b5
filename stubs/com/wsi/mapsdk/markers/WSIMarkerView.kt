// Stand-in for the WSI map SDK, written from the project's callers.
package com.wsi.mapsdk.markers

import com.weather.pangea.geom.LatLng
import com.weather.pangea.model.overlay.Icon

/** A marker on the map at [position] (null for a radar site's marker). */
class WSIMarkerView internal constructor(internal val position: LatLng?) {
    private var icon: Icon? = null

    fun setIcon(icon: Icon) {
        this.icon = icon
    }
}
