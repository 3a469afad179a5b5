/*
 * Tracks analytics events by writing each one to the log at info level through Timber; nothing is
 * sent over the network and no state is kept between calls. Each method formats its arguments with
 * %s, so enum values print through their toString() and nullable arguments print as "null". Being
 * a singleton with an empty constructor, it can be injected anywhere without setup.
 */
package com.cylara.news.analytics.adobe

import com.cylara.news.network.model.Video
import com.cylara.news.news.ui.model.VideoCardModel
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/** No analytics service runs here: each event is logged with its data. */
@Singleton
class AdobeAnalyticsManager @Inject constructor() {
    fun trackWeatherPageView() = Timber.i("page view: weather")

    fun trackAction(module: ActionModule, contextData: String) = Timber.i("action %s: %s", module, contextData)

    fun trackSwipe(module: ActionModule, direction: SwipeDirection, template: Template, section: String) =
        Timber.i("swipe %s %s %s %s", module, direction, template, section)

    /**
     * Of the card only kindName is logged and of the video only its id; videoId is logged on its
     * own and may be null.
     */
    fun trackVideoEvent(
        event: VideoEvent,
        template: Template,
        playerType: VideoPlayerType,
        continuousPlay: ContinuousPlay,
        card: VideoCardModel,
        video: Video,
        videoId: String?,
    ) = Timber.i("video %s %s %s %s %s %s %s", event, template, playerType, continuousPlay, card.kindName, video.id, videoId)

    fun trackVideoOpen(video: Video, playerType: VideoPlayerType, template: Template, continuousPlay: ContinuousPlay, contentType: ContentType) =
        Timber.i("video open %s %s %s %s %s", video.id, playerType, template, continuousPlay, contentType)

    fun trackVideoPlayed() = Timber.i("video played")

    /**
     * referrer and position may be null and then appear as "null" in the line.
     */
    fun trackVideoPlayback(trackingId: String, template: Template, contentType: ContentType, section: String, referrer: String?, position: String?) =
        Timber.i("video playback %s %s %s %s %s %s", trackingId, template, contentType, section, referrer, position)

    fun trackWeatherAlertToggle(module: ActionModule, enabled: Boolean) = Timber.i("alert toggle %s %s", module, enabled)
}
