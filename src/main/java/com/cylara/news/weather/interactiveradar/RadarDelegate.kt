package com.cylara.news.weather.interactiveradar

import com.wsi.mapsdk.map.WSIMapDelegate
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIRasterLayerLoopTimes
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The map's delegate: passes each raster layer event on to every registered listener. A listener
 * may add or remove listeners while it is being told.
 */
class RadarDelegate : WSIMapDelegate {
    private val listeners = CopyOnWriteArrayList<RadarLayerListener>()

    fun addLayerListener(listener: RadarLayerListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeLayerListener(listener: RadarLayerListener) {
        listeners.remove(listener)
    }

    fun clear() = listeners.clear()

    override fun onActiveRasterLayerChanged(layer: WSIMapRasterLayer) =
        listeners.forEach { it.onActiveRasterLayerChanged(layer) }

    override fun onActveRasterLayerLoopTimesChanged(loopTimes: WSIRasterLayerLoopTimes?) =
        listeners.forEach { it.onActveRasterLayerLoopTimesChanged(loopTimes) }

    override fun onActiveRasterLayerTimeDisplayModeChanged(displayMode: WSIMapRasterLayerTimeDisplayMode) =
        listeners.forEach { it.onActiveRasterLayerTimeDisplayModeChanged(displayMode) }

    override fun onActiveRasterLayerDataDisplayModeChanged(displayMode: WSIMapRasterLayerDataDisplayMode) =
        listeners.forEach { it.onActiveRasterLayerDataDisplayModeChanged(displayMode) }

    override fun onActiveRasterLayerTilesFrameChanged(
        frame: Int,
        frameCount: Int,
        unixTime: Long,
        nextUnixTime: Long,
        loopTimes: WSIRasterLayerLoopTimes?,
    ) = listeners.forEach { it.onActiveRasterLayerTilesFrameChanged(frame, frameCount, unixTime, nextUnixTime, loopTimes) }
}
