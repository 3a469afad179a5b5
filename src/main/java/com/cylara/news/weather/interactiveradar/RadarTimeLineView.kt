/*
 * Drives the playback timeline for the active radar raster layer on a WSIMapView, with a
 * play/pause button and a seek bar. attachWsiMapView must run before any other call that touches
 * the map. It stores the map, registers a LayerListener with the RadarDelegate and applies the
 * stored playback mode. The map's layer callbacks then set the seek bar's range and position, its
 * edge labels and its indicator text. Seek gestures pause looping and resume it afterwards. The
 * playback mode lives in preferenceStorage: it is read to configure the map and to build tracking
 * text, and it is rewritten whenever loop times arrive. Analytics actions are sent on play/pause
 * and when a loop started by a click reaches its mode-dependent end frame.
 */
package com.cylara.news.weather.interactiveradar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import com.cylara.news.analytics.adobe.ActionModule
import com.cylara.news.analytics.adobe.AdobeAnalyticsManager
import com.cylara.news.analytics.adobe.WeatherClickType
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.core.extensions.isFastConnection
import com.cylara.news.home.R
import com.cylara.news.home.databinding.RadarTimelineBinding
import com.wsi.mapsdk.map.WSIMapRasterLayer
import com.wsi.mapsdk.map.WSIMapRasterLayerDataDisplayMode
import com.wsi.mapsdk.map.WSIMapRasterLayerTimeDisplayMode
import com.wsi.mapsdk.map.WSIMapSelectMode
import com.wsi.mapsdk.map.WSIMapView
import com.wsi.mapsdk.map.WSIRasterLayerLoopTimes
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject

@AndroidEntryPoint(RadarTimeLineViewBase::class)
class RadarTimeLineView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : Hilt_RadarTimeLineView(context, attrs, defStyleAttr) {

  /**
   * Inflates the layout on first access and attaches it to this view, so the timeline's children
   * exist only through this binding.
   */
  private val binding: RadarTimelineBinding by lazy {
    RadarTimelineBinding.inflate(LayoutInflater.from(context), this, true)
  }

  /**
   * Set only in attachWsiMapView. resetTimeline is the only method that checks isInitialized
   * before using it.
   */
  private lateinit var wsiMapView: WSIMapView

  private var radarDelegate: RadarDelegate? = null

  private val seekBarListener = SeekBarListener()

  @Inject
  lateinit var analyticsManager: AdobeAnalyticsManager

  @Inject
  lateinit var preferenceStorage: PreferenceStorage

  private val layerListener = LayerListener()
  /**
   * Cached from the latest tiles-frame callback and cleared when that callback passes null. While
   * it is null, updateProgressLabel shows no frame time and isAtNowFrame returns false.
   */
  private var loopTimes: WSIRasterLayerLoopTimes? = null
  private var lastTimeSyncMillis = 0L

  /** True while looping is paused for a seek and should resume when the seek ends */
  private var resumeAfterSeek = false
  /**
   * Set by every play/pause click and cleared by the first tiles-frame callback that lands on the
   * mode's end frame, so each click yields at most one completion event.
   */
  private var awaitingCompletion = false

  /* Set when the active layer changes, so that the next loop-times change jumps to the
     current time instead of resetting the frame */
  private var ready = true

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Re-registers after the view is reattached; radarDelegate stays null until attachWsiMapView,
    // which registers it itself.
    radarDelegate?.addLayerListener(layerListener)
  }

  /**
   * Unregisters so a detached view receives no map updates. onAttachedToWindow registers it again.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    radarDelegate?.removeLayerListener(layerListener)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()

    isClickable = true
    setRippleColorResource(android.R.color.transparent)

    binding.apply {
      playPauseButton.setOnClickListener(::onPlayPauseClick)
      seekBar.setOnSeekBarChangeListener(seekBarListener)
    }
  }

  /**
   * Chooses play or pause from the map's current data display mode. The button icon changes only
   * later, through onActiveRasterLayerDataDisplayModeChanged.
   */
  private fun onPlayPauseClick(view: View) {
    awaitingCompletion = true
    val weatherClickAction = if (isLooping()) {
      stopLooping()
      WeatherClickType.PAUSE_RADAR
    } else {
      startLooping()
      WeatherClickType.PLAY_RADAR
    }
    val contextData = "${weatherClickAction} ${getPlayModeTextForTracking()} radar - ${AnalyticsParams.getParam(context, "wsi_Layer", getSelectedLayer())}"
    analyticsManager.trackAction(ActionModule.WEATHER_CLICK, contextData)
  }

  /**
   * Any stored value that is not PAST_FUTURE or FUTURE, including null, is tracked as "past",
   * matching the PAST fallback in getSelectedPlayBackModeFromPreference.
   */
  private fun getPlayModeTextForTracking(): String {
    val selectedPlaybackMode = preferenceStorage.playbackMode
    return when {
      selectedPlaybackMode == WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE.name -> "both"
      selectedPlaybackMode == WSIMapRasterLayerTimeDisplayMode.FUTURE.name -> "future"
      else -> "past"
    }
  }

  /**
   * The localized live-radar name is replaced by a fixed English label so tracking does not vary
   * with locale. A null selection yields an empty string.
   */
  private fun getSelectedLayer(): String {
    return if (preferenceStorage.selectedLayer == context.getString(R.string.live_radar)) {
      "Live Radar"
    } else {
      preferenceStorage.selectedLayer  ?: ""
    }
  }

  /**
   * The order matters: the listener is registered before the map's display mode and frame are
   * written. The frame is set to -1, the same value the listener writes after loop-time and
   * display-mode changes.
   */
  fun attachWsiMapView(wsiMapView: WSIMapView, radarDelegate: RadarDelegate) {
    this.wsiMapView = wsiMapView.apply {
      binding.timelineSelector.wsiMapView = this
    }
    this.radarDelegate = radarDelegate.apply {
      addLayerListener(layerListener)
    }
    wsiMapView.wsiMap.apply {
      activeRasterLayerTimeDisplayMode = getSelectedPlayBackModeFromPreference()
      activeRasterLayerTilesFrame = -1
    }

  }

  /**
   * An unknown or null stored mode falls back to PAST.
   */
  private fun getSelectedPlayBackModeFromPreference() =
    when (preferenceStorage.playbackMode) {
      WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE.name -> WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE
      WSIMapRasterLayerTimeDisplayMode.FUTURE.name -> { WSIMapRasterLayerTimeDisplayMode.FUTURE }
      else -> { WSIMapRasterLayerTimeDisplayMode.PAST}
    }

  /**
   * Can run before attachWsiMapView because looping is checked only when the map is initialized.
   * Both labels get the placeholder time.
   */
  fun resetTimeline() {
    if (::wsiMapView.isInitialized && isLooping()) {
      stopLooping()
    }
    binding.apply {
      seekBar.progress = 0
      leftLabel.text = context.getString(R.string.time_00_00_am)
      rightLabel.text = context.getString(R.string.time_00_00_am)
    }
  }

  /**
   * Zero shows the placeholder string. Any other time uses "hh:mm" in the default time zone,
   * 12-hour with no am/pm marker, so 13:05 shows as "01:05".
   */
  fun formatTime(frameTime: Long): String {
    return if (frameTime == 0L)
      context.getString(R.string.time_00_00_am)
    else
      TIME_FORMATTER.format(Date(frameTime))
  }

  /**
   * Gives the index of the "now" frame. With startMilli 0, nowStartMilli 3,600,000 and stepMilli
   * 600,000, it returns 6. A zero step returns 0 to avoid dividing by zero.
   */
  private fun computeFrameIndex(times: WSIRasterLayerLoopTimes): Int {
    val interval = times.stepMilli
    return if (interval == 0L) {
      0
    } else {
      ((times.nowStartMilli - times.startMilli) / interval).toInt()
    }
  }

  /**
   * The comparison is Int to Int?, so a null loopTimes is never equal and gives false.
   */
  fun isAtNowFrame(): Boolean {
    return binding.seekBar.progress == loopTimes?.let { computeFrameIndex(it) }
  }

  private fun isLooping(): Boolean {
    return wsiMapView.wsiMap.activeRasterLayerDataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING
  }

  private fun startLooping() {
    wsiMapView.wsiMap.activeRasterLayerDataDisplayMode = WSIMapRasterLayerDataDisplayMode.LOOPING
  }

  private fun stopLooping() {
    wsiMapView.wsiMap.activeRasterLayerDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC
  }

  /**
   * Records the connection speed on the data manager. Either branch then sets the looping limit to
   * (12, 5).
   */
  private fun configureFrameLimits() {
    wsiMapView.wsiMap.dataManager.apply {
      if (isFastConnection(context)) {
        isFastConnection = true
        wsiMapView.wsiMapViewController.setRasterLayerFrameLoopingLimit(12, 5)
      } else {
        isFastConnection = false
        wsiMapView.wsiMapViewController.setRasterLayerFrameLoopingLimit(12, 5)
      }
    }

  }

  /**
   * FLOOR picks the tile at or before the current time.
   */
  private fun setCurrentTime() {
    val current = System.currentTimeMillis()
    lastTimeSyncMillis = current
    wsiMapView.wsiMap.setActiveRasterLayerTilesTime(current, WSIMapSelectMode.FLOOR)
  }

  /**
   * Compares the raw mode string with the enum names, writes the matched mode to both the map and
   * preferences, and treats anything unrecognized as PAST_FUTURE. Hour labels are truncated, so a
   * start 3 h 20 min ago shows "- 3 H".
   */
  private fun applyLoopTimes(times: WSIRasterLayerLoopTimes) {
    val playbackModeRawValue = times.pastFutureMode

    if (playbackModeRawValue == WSIMapRasterLayerTimeDisplayMode.PAST.name) {
      wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST
      preferenceStorage.playbackMode = WSIMapRasterLayerTimeDisplayMode.PAST.name
      binding.leftLabel.text =
        "- ${TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - times.startMilli)} H"
      binding.rightLabel.text = context.getString(R.string.now)
    } else if (playbackModeRawValue == WSIMapRasterLayerTimeDisplayMode.FUTURE.name) {
      wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.FUTURE
      preferenceStorage.playbackMode = WSIMapRasterLayerTimeDisplayMode.FUTURE.name
      binding.leftLabel.text =  context.getString(R.string.now)
      binding.rightLabel.text =
        "+ ${TimeUnit.MILLISECONDS.toHours(times.endMilli - System.currentTimeMillis())} H"
    } else {
      wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode =
        WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE
      preferenceStorage.playbackMode = WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE.name
      binding.leftLabel.text =
        "- ${TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - times.startMilli)} H"
      binding.rightLabel.text =
        "+ ${TimeUnit.MILLISECONDS.toHours(times.endMilli - System.currentTimeMillis())} H"
    }
    binding.timelineSelector.wsiMapView = wsiMapView
  }

  /**
   * Reaching the now frame shows "now" and stops looping. Because progress is updated on every
   * looped frame, playback halts when it reaches now. Otherwise the time is interpolated with
   * integer division first: for a 7,200,000 ms span, 12 frames and progress 3, it is 600,000 × 3 +
   * start.
   */
  private fun updateProgressLabel(isCurrentTime: Boolean) {
    if (isCurrentTime) {
      binding.seekBar.setIndicatorText(context.getString(R.string.now))
      if (isLooping()) {
        stopLooping()
      }
    } else {
      val times = loopTimes ?: return
      val duration = times.endMilli - times.startMilli
      val frameCount = wsiMapView.wsiMap.frameCount
      val frameTime = when (binding.seekBar.progress) {
        0 -> times.startMilli
        frameCount -> times.endMilli
        else -> duration / frameCount * binding.seekBar.progress + times.startMilli
      }
      binding.seekBar.setIndicatorText(formatTime(frameTime))
    }
  }

  /**
   * onProgressChanged ignores fromUser, so programmatic updates from the frame callback refresh
   * the label too. A drag pauses looping and resumes it only if it was looping when the drag
   * began.
   */
  private inner class SeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
      updateProgressLabel(isAtNowFrame())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
      if (isLooping()) {
        resumeAfterSeek = true
        stopLooping()
      }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
      // The map moves only when the drag ends, not on every intermediate progress change.
      wsiMapView.wsiMap.activeRasterLayerTilesFrame = seekBar.progress
      if (resumeAfterSeek) {
        resumeAfterSeek = false
        startLooping()
      }
    }
  }

  /**
   * After a layer change, ready makes the first loop-times change jump to the current time. Each
   * later loop-times change sets the frame to -1.
   */
  private inner class LayerListener : RadarLayerListener {
    override fun onActiveRasterLayerChanged(layer: WSIMapRasterLayer?) {
      stopLooping()
      configureFrameLimits()
      binding.timelineSelector.setLayer(layer)
      setCurrentTime()
      ready = true
    }

    override fun onActveRasterLayerLoopTimesChanged(times: WSIRasterLayerLoopTimes?) {
      if (ready) {
        ready = false
        setCurrentTime()
      } else {
        wsiMapView.wsiMap.activeRasterLayerTilesFrame = -1
      }
    }

    /**
     * Resets the seek bar, jumps to the current time and then sets the frame to -1, in that order.
     */
    override fun onActiveRasterLayerTimeDisplayModeChanged(displayMode: WSIMapRasterLayerTimeDisplayMode?) {
      if (isLooping()) {
        stopLooping()
      }
      binding.seekBar.progress = 0
      setCurrentTime()
      wsiMapView.wsiMap.activeRasterLayerTilesFrame = -1
    }

    override fun onActiveRasterLayerTilesFrameChanged(
      frame: Int,
      frameCount: Int,
      unixTime: Long,
      nextUnixTime: Long,
      loopTimes: WSIRasterLayerLoopTimes?
    ) {
      // Cached before the null check so a null value clears stale times.
      this@RadarTimeLineView.loopTimes = loopTimes
      binding.seekBar.apply {
        // max is set before progress because SeekBar clamps progress to the current max. The valid
        // range is 0 to frameCount - 1.
        max = frameCount - 1
        progress = frame
      }
      if (loopTimes == null) {
        return
      }
      binding.seekBar.setNowIndex(computeFrameIndex(loopTimes))
      applyLoopTimes(loopTimes)
      // progress = frame reports no change when the frame index stays, so the label is refreshed
      // here against the new loop times.
      updateProgressLabel(isAtNowFrame())
      // The end frame depends on the mode: the last frame for FUTURE, the frame just before now
      // for PAST (5 when now is 6), and the now frame otherwise.
      when (wsiMapView.wsiMap.activeRasterLayerTimeDisplayMode) {
        WSIMapRasterLayerTimeDisplayMode.FUTURE -> {
          if (frame == frameCount - 1 && awaitingCompletion) {
            awaitingCompletion = false
            reportLoopComplete()
          }
        }
        WSIMapRasterLayerTimeDisplayMode.PAST -> {
          if (frame == computeFrameIndex(loopTimes) - 1 && awaitingCompletion) {
            awaitingCompletion = false
            reportLoopComplete()
          }
        }
        else -> {
          if (frame == computeFrameIndex(loopTimes) && awaitingCompletion) {
            awaitingCompletion = false
            reportLoopComplete()
          }
        }
      }
    }

    /**
     * Produces text such as "future radar complete - " followed by the layer parameter.
     */
    private fun reportLoopComplete() {
      val contextData = "${getPlayModeTextForTracking()} radar complete - ${AnalyticsParams.getParam(context, "wsi_Layer", getSelectedLayer())}"
      analyticsManager.trackAction(ActionModule.WEATHER_CLICK, contextData)
    }

    /**
     * Shows the pause icon only while looping. Any other mode, including null, shows play.
     */
    override fun onActiveRasterLayerDataDisplayModeChanged(displayMode: WSIMapRasterLayerDataDisplayMode?) {
      binding.playPauseButton.setImageResource(
        when (displayMode) {
          WSIMapRasterLayerDataDisplayMode.LOOPING -> R.drawable.ic_pause
          else -> R.drawable.ic_play
        }
      )
    }
  }

  companion object {
    /**
     * One formatter is shared by every instance, with Locale.US fixing the digits and the format.
     */
    val TIME_FORMATTER: SimpleDateFormat = SimpleDateFormat("hh:mm", Locale.US)
  }
}
