package com.cylara.news.weather.interactiveradar

import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIRasterLayerLoopTimes

/** The map's raster layer events, as RadarDelegate passes them on; override only what is needed. */
interface RadarLayerListener {
    fun onActiveRasterLayerChanged(layer: WSIMapRasterLayer?) {}

    fun onActveRasterLayerLoopTimesChanged(times: WSIRasterLayerLoopTimes?) {}

    fun onActiveRasterLayerTimeDisplayModeChanged(displayMode: WSIMapRasterLayerTimeDisplayMode?) {}

    fun onActiveRasterLayerTilesFrameChanged(
        frame: Int,
        frameCount: Int,
        unixTime: Long,
        nextUnixTime: Long,
        loopTimes: WSIRasterLayerLoopTimes?,
    ) {}

    fun onActiveRasterLayerDataDisplayModeChanged(displayMode: WSIMapRasterLayerDataDisplayMode?) {}
}
