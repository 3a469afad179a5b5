// Stand-in for the WSI map SDK, written from the project's callers.
package com.wsi.mapsdk.markers

import com.weather.pangea.geom.LatLng
import com.weather.pangea.model.overlay.Icon

/** A marker on the map at [position] (null for a radar site's marker). */
class WSIMarkerView internal constructor(internal val position: LatLng?) {
    /** Nothing draws markers here. */
    fun setIcon(icon: Icon) {
    }
}
