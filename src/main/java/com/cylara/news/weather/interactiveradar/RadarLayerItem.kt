package com.cylara.news.weather.interactiveradar

/** A raster layer chip: the layer's SDK name, its shown title and its icon. */
data class RadarLayerItem(val name: String, val title: String, val icon: Int)
