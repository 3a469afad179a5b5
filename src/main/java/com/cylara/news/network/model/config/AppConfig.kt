package com.cylara.news.network.model.config

/** Parts of the app's config file (assets/config.json). */
data class StationConfig(val callLetters: String?, val stationType: String?)

data class RegionConfig(val adUnitPrefix: String?, val region: String?)

/** The station's market: its name and where it is. */
data class GeoConfig(val name: String?, val latitude: Double?, val longitude: Double?, val zipCode: String?)

/** A radar of the station; type "mobile" is a storm ranger truck. */
data class RadarSite(val siteId: String?, val layerName: String?, val type: String?)
