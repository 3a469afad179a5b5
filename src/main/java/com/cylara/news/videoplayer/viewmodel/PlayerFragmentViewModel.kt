/*
 * Turns a downloaded SMIL document into an ExoPlayer media source. The document's video URL
 * becomes an HLS source. When a caption is present, it is loaded separately and merged with that
 * HLS source. getSmilContent fills content from the downloader's callback, and buildMediaSource
 * can then be called with that document.
 */
package com.cylara.news.videoplayer.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.cylara.news.videoplayer.smil.SmilCaption
import com.cylara.news.videoplayer.smil.SmilDocument
import com.cylara.news.videoplayer.smil.downloader.SmilDownloader

class PlayerFragmentViewModel: ViewModel() {
    /**
     * Written with postValue, so the download callback may post from any thread.
     */
    val content = MutableLiveData<SmilDocument>()

    fun buildMediaSource(context: Context, document: SmilDocument?): MediaSource {
        val mediaItem = buildMediaItem(document)
        val subtitleConfigs = mediaItem.playbackProperties?.subtitles ?: emptyList()
        val userAgent = Util.getUserAgent(context,"nbc/telemundo")
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        // The second argument exposes in-stream CEA-608 captions only when no separate subtitle
        // exists, so the two never compete.
        val hlsExtractorFactory = DefaultHlsExtractorFactory(0, subtitleConfigs.isEmpty())

        val hlsMediaSource = HlsMediaSource
            .Factory(httpDataSourceFactory)
            .setExtractorFactory(hlsExtractorFactory)
            .createMediaSource(mediaItem)

        //If there's any subtitle, return a merged version hls and subtitle streams
        return if (!subtitleConfigs.isEmpty()) {
            val mediaSources = mutableListOf<MediaSource>(hlsMediaSource)

            val dataSourceFactory = DefaultDataSourceFactory(context)
            val subtitleSourceFactory = SingleSampleMediaSource.Factory(dataSourceFactory)

            for (subtitleConfig in subtitleConfigs) {
                // C.TIME_UNSET leaves the subtitle duration unknown, so the merged source takes
                // its timing from the HLS stream.
                val subtitleSource = subtitleSourceFactory.createMediaSource(subtitleConfig, C.TIME_UNSET)
                mediaSources.add(subtitleSource)
            }

            // Example: one caption gives two sources, the HLS stream and the subtitle sample,
            // played together as one.
            return MergingMediaSource(*mediaSources.toTypedArray())
        } else {
            return hlsMediaSource
        }
    }

    fun buildMediaItem(document: SmilDocument?): MediaItem {
        val uri = document?.video?.src
        return MediaItem.Builder()
            .setUri(Uri.parse(uri))
            .setSubtitles(buildSubtitleConfigs(document?.caption))
            .build()
    }

    /**
     * Returns an empty list for a null caption and exactly one entry otherwise.
     */
    fun buildSubtitleConfigs(captions: SmilCaption?): ArrayList<MediaItem.Subtitle> {
        val subtitleConfigs = arrayListOf<MediaItem.Subtitle>()

        captions?.let {
            // src must be non-null or `!!` throws; a missing type defaults to TTML, and the flags
            // mark the track as the default selection and as captions that describe music and
            // sound.
            val subtitleConfig = MediaItem.Subtitle(
                Uri.parse(captions.src!!),
                captions.type ?: MimeTypes.APPLICATION_TTML,
                captions.language,
                C.SELECTION_FLAG_DEFAULT,
                C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND,
                null
            )

            subtitleConfigs.add(subtitleConfig)
        }

        return subtitleConfigs
    }

    fun getSmilContent(url: String) {
        val downloader = SmilDownloader()
        downloader.download(url) { document ->
            content.postValue(document)
        }
    }
}
