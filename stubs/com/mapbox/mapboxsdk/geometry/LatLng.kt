// Stand-in for the Mapbox LatLng value class, written from the project's callers.
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
