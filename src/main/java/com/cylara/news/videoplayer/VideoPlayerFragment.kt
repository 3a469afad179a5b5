/*
 * Plays one video. The fragment reads its SMIL URL from its arguments and asks the view model for
 * the SMIL document. Once a document with a video source arrives, it builds a media source,
 * prepares an ExoPlayer and starts playback. Player state changes become VideoEvent values for the
 * listener. The player lives from onViewCreated to onDestroyView and is paused in onStop.
 */
package com.cylara.news.videoplayer

import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.cylara.news.analytics.adobe.VideoEvent
import com.cylara.news.home.R
import com.cylara.news.network.model.Video
import com.cylara.news.videoplayer.viewmodel.PlayerFragmentViewModel
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * Plays a video from its SMIL document. A tap on the video toggles pause; player events go to
 * [listener].
 */
class VideoPlayerFragment : Fragment(R.layout.video_player) {

    var listener: VideoPlayerListener? = null

    /**
     * Null when the fragment was made without newInstance or the video had no id.
     */
    val videoId: String?
        get() = arguments?.getString(ARG_VIDEO_ID)

    private val viewModel: PlayerFragmentViewModel by viewModels()
    private var player: SimpleExoPlayer? = null

    private val playerListener = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            listener?.onVideoEvent(if (playWhenReady) VideoEvent.PLAY else VideoEvent.PAUSE)
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) listener?.onVideoEvent(VideoEvent.COMPLETE)
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            listener?.onVideoEvent(VideoEvent.ERROR)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val exoPlayer = SimpleExoPlayer.Builder(requireContext()).build()
        player = exoPlayer
        exoPlayer.setVideoSurfaceView(view.findViewById<SurfaceView>(R.id.video_surface))
        exoPlayer.addListener(playerListener)
        view.setOnClickListener { exoPlayer.playWhenReady = !exoPlayer.playWhenReady }
        // The observer is tied to the view lifecycle, so a document delivered after the view is
        // gone never reaches the released player; a document without a video source reports ERROR
        // instead of playing.
        viewModel.content.observe(viewLifecycleOwner) { document ->
            if (document?.video?.src == null) {
                listener?.onVideoEvent(VideoEvent.ERROR)
            } else {
                exoPlayer.setMediaSource(viewModel.buildMediaSource(requireContext(), document))
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
        }
        // A document the view model already holds, for example when the view is created again, is
        // replayed by the observer, so it is fetched only when none is held; a missing SMIL URL
        // means no fetch and no event.
        if (viewModel.content.value == null) {
            requireArguments().getString(ARG_SMIL_URL)?.let(viewModel::getSmilContent)
        }
    }

    fun pauseVideo() {
        player?.pause()
    }

    override fun onStop() {
        super.onStop()
        pauseVideo()
    }

    /**
     * Releasing and nulling the player here makes a later pauseVideo do nothing and lets the next
     * onViewCreated build a new player.
     */
    override fun onDestroyView() {
        player?.release()
        player = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_SMIL_URL = "smil_url"
        private const val ARG_VIDEO_ID = "video_id"

        /**
         * A missing smilUrl or id is stored as null in the arguments.
         */
        fun newInstance(video: Video) = VideoPlayerFragment().apply {
            arguments = bundleOf(ARG_SMIL_URL to video.smilUrl, ARG_VIDEO_ID to video.id)
        }
    }
}
