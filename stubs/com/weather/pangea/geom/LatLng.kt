// Stand-in for Pangea (ships with the WSI map SDK), written from the project's callers.
package com.weather.pangea.geom

data class LatLng(val latitude: Double, val longitude: Double)
