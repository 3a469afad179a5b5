/*
 * Single-method callback that receives the player's VideoEvent values, such as play, pause,
 * complete and error.
 */
package com.cylara.news.videoplayer

import com.cylara.news.analytics.adobe.VideoEvent

fun interface VideoPlayerListener {
    fun onVideoEvent(event: VideoEvent)
}
