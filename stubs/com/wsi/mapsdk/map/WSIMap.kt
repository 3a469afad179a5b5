// Stand-in for the WSI map SDK, written from the project's callers.
package com.wsi.mapsdk.map

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mapbox.mapboxsdk.maps.UiSettings
import com.weather.pangea.event.CameraChangedEvent
import com.weather.pangea.geom.LatLng
import com.weather.pangea.map.camera.CancelableCallback
import com.weather.pangea.model.overlay.Icon
import com.wsi.mapsdk.markers.WSIMarkerView
import org.greenrobot.eventbus.EventBus

enum class WSIMapType(val title: String, internal val color: Int) {
    LIGHT("Light", 0xFFE6E4DC.toInt()),
    DARK("Dark", 0xFF34383C.toInt()),
    SATELLITE_DARK("SatelliteDark", 0xFF22402E.toInt()),
}

enum class WSIMapRasterLayerDataDisplayMode { LOOPING, STATIC }

enum class WSIMapRasterLayerTimeDisplayMode { PAST, FUTURE, PAST_FUTURE }

enum class WSIMapSelectMode { FLOOR }

/** A loop's times: [startMilli] is the first frame's, [endMilli] the end of the last frame's step. */
class WSIRasterLayerLoopTimes(
    @JvmField val startMilli: Long,
    @JvmField val endMilli: Long,
    @JvmField val stepMilli: Long,
    @JvmField val nowStartMilli: Long,
    @JvmField val pastFutureMode: String,
)

class WSIMapRasterLayer(val name: String, private val legendName: String?) {
    fun getLegendName(mode: WSIMapRasterLayerTimeDisplayMode, forLegendImage: Boolean): String? = legendName
}

class WSIMapGeoOverlay(val name: String) {
    private var on = false

    fun isTurnedOn(mapView: WSIMapView) = on

    fun turnOnOverlay(mapView: WSIMapView) {
        on = true
    }

    fun turnOffOverlay(mapView: WSIMapView) {
        on = false
    }
}

class WSIMapData {
    /** Chooses the fast or the slow frame looping limit. */
    @JvmField var isFastConnection = false
}

/** Told about the active raster layer; every frame change is reported. */
interface WSIMapDelegate {
    fun onActiveRasterLayerChanged(layer: WSIMapRasterLayer)

    fun onActveRasterLayerLoopTimesChanged(loopTimes: WSIRasterLayerLoopTimes?)

    fun onActiveRasterLayerTimeDisplayModeChanged(displayMode: WSIMapRasterLayerTimeDisplayMode)

    fun onActiveRasterLayerDataDisplayModeChanged(displayMode: WSIMapRasterLayerDataDisplayMode)

    fun onActiveRasterLayerTilesFrameChanged(frame: Int, frameCount: Int, unixTime: Long, nextUnixTime: Long, loopTimes: WSIRasterLayerLoopTimes?)
}

/**
 * The map model: raster layers whose frames are 15 minutes apart around the current time, a camera,
 * markers and geo overlays. Looping advances one frame every 500 ms on the main looper.
 */
class WSIMap internal constructor(internal val view: WSIMapView) {
    val context: Context get() = view.context
    val eventBus: EventBus = EventBus.builder().build()
    val mapSettings: UiSettings? = UiSettings()
    val dataManager = WSIMapData()
    val allGeoOverlays = listOf("Counties", "Highways", "Cities").map { WSIMapGeoOverlay(it) }
    private val layers = mutableListOf(
        WSIMapRasterLayer("wsisdk_LayerRadar", "legendsprecipitation4"),
        WSIMapRasterLayer("RadarOverSatellite", "legendsprecipitation4"),
        WSIMapRasterLayer("Temperature", "legendstemperature"),
        WSIMapRasterLayer("RoadWeather", null),
        WSIMapRasterLayer("Satellite", null),
    )
    val availableRasterLayers: List<WSIMapRasterLayer> get() = layers
    var activeRasterLayer: WSIMapRasterLayer? = null
        private set
    private val handler = Handler(Looper.getMainLooper())
    private var delegate: WSIMapDelegate? = null
    internal val markers = mutableListOf<WSIMarkerView>()
    internal var camera = LatLng(0.0, 0.0) to 3.0
    private var cameraCallback: CancelableCallback? = null
    internal var loopingLimits = 12 to 5
    private var frame = 0

    var activeRasterLayerTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST
        set(value) {
            if (field == value) return
            field = value
            frame = nowIndex()
            delegate?.onActiveRasterLayerTimeDisplayModeChanged(value)
        }

    var activeRasterLayerDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC
        set(value) {
            if (field == value) return
            field = value
            handler.removeCallbacks(nextFrame)
            if (value == WSIMapRasterLayerDataDisplayMode.LOOPING) handler.postDelayed(nextFrame, FRAME_MS)
            delegate?.onActiveRasterLayerDataDisplayModeChanged(value)
        }

    /** The frame shown; -1 selects the frame of the current time. */
    var activeRasterLayerTilesFrame: Int
        get() = frame
        set(value) {
            frame = if (value < 0) nowIndex() else value.coerceAtMost(frameCount - 1)
            reportFrame()
        }

    val frameCount: Int
        get() = if (dataManager.isFastConnection) loopingLimits.first else loopingLimits.second

    private val nextFrame = object : Runnable {
        override fun run() {
            frame = (frame + 1) % frameCount
            reportFrame()
            if (activeRasterLayerDataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING) handler.postDelayed(this, FRAME_MS)
        }
    }

    fun setDelegate(delegate: WSIMapDelegate?) {
        this.delegate = delegate
    }

    fun setMapType(type: WSIMapType) = view.setBackgroundColor(type.color)

    fun setActiveRasterLayer(layer: WSIMapRasterLayer, mapView: WSIMapView) {
        activeRasterLayer = layer
        activeRasterLayerDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC
        frame = nowIndex()
        delegate?.onActiveRasterLayerChanged(layer)
        delegate?.onActveRasterLayerLoopTimesChanged(loopTimes())
    }

    /** Selects the last frame at or before [time]. */
    fun setActiveRasterLayerTilesTime(time: Long, mode: WSIMapSelectMode) {
        val times = loopTimes()
        frame = ((time - times.startMilli) / STEP_MS).toInt().coerceIn(0, frameCount - 1)
        reportFrame()
    }

    fun removeMarker(marker: WSIMarkerView) {
        markers.remove(marker)
    }

    internal fun addRasterLayer(name: String) {
        if (layers.none { it.name == name }) layers += WSIMapRasterLayer(name, "legendsprecipitation4")
    }

    internal fun addMarker(marker: WSIMarkerView) = marker.also { markers += it }

    fun addMarker(position: LatLng, icon: Icon) = addMarker(WSIMarkerView(position).apply { setIcon(icon) })

    /** A move that is still running is cancelled; the new one ends on the next main-loop turn. */
    fun animateCamera(target: LatLng, zoom: Double, callback: CancelableCallback?) {
        handler.removeCallbacks(endMove)
        cameraCallback?.onCancel()
        camera = target to zoom
        cameraCallback = callback
        handler.post(endMove)
    }

    private val endMove = Runnable {
        val callback = cameraCallback
        cameraCallback = null
        eventBus.post(CameraChangedEvent())
        callback?.onFinish()
    }

    internal fun pause() = handler.removeCallbacks(nextFrame)

    internal fun resume() {
        if (activeRasterLayerDataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING) handler.postDelayed(nextFrame, FRAME_MS)
    }

    internal fun release() {
        handler.removeCallbacksAndMessages(null)
        delegate = null
    }

    private fun loopTimes(): WSIRasterLayerLoopTimes {
        val now = System.currentTimeMillis() / STEP_MS * STEP_MS
        val pastFrames = when (activeRasterLayerTimeDisplayMode) {
            WSIMapRasterLayerTimeDisplayMode.PAST -> frameCount - 1
            WSIMapRasterLayerTimeDisplayMode.FUTURE -> 0
            WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE -> frameCount / 2
        }
        val start = now - pastFrames * STEP_MS
        return WSIRasterLayerLoopTimes(start, start + frameCount * STEP_MS, STEP_MS, now, activeRasterLayerTimeDisplayMode.name)
    }

    private fun nowIndex() = loopTimes().let { ((it.nowStartMilli - it.startMilli) / STEP_MS).toInt() }

    private fun reportFrame() {
        if (activeRasterLayer == null) return
        val times = loopTimes()
        val time = times.startMilli + frame * STEP_MS
        val next = if (frame + 1 < frameCount) time + STEP_MS else times.startMilli
        delegate?.onActiveRasterLayerTilesFrameChanged(frame, frameCount, time, next, times)
    }

    private companion object {
        const val STEP_MS = 900_000L
        const val FRAME_MS = 500L
    }
}
