/*
 * Stand-in for the ExoPlayer 2 members the app calls (ExoPlayer is not served by the registries
 * reached here). Playback is handed on to android.media.MediaPlayer.
 */
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

interface ExoPlayer {
    /**
     * This player never calls onTracksChanged, onLoadingChanged or onTimelineChanged, unlike
     * ExoPlayer, which reports those during preparation and loading.
     */
    interface EventListener {
        fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?)
        fun onPlayerError(error: ExoPlaybackException?)
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int)
        fun onLoadingChanged(isLoading: Boolean)
        fun onPositionDiscontinuity()
        fun onTimelineChanged(timeline: Timeline?, manifest: Any?)
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

class ExoPlaybackException(cause: Throwable?) : Exception(cause)

class Format

class Timeline

class DefaultLoadControl

object ExoPlayerFactory {
    /**
     * The track selector and load control are ignored here, unlike ExoPlayer, which selects tracks
     * and buffers with them.
     */
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector, loadControl: DefaultLoadControl) = SimpleExoPlayer(context)
}

/**
 * Listeners hear state changes on the main looper. duration is negative until the source is
 * prepared; the speed is applied while playing.
 */
class SimpleExoPlayer(private val context: Context) : ExoPlayer {
    private val listeners = ArrayList<ExoPlayer.EventListener>()
    private val handler = Handler(Looper.getMainLooper())
    private var audioDebugListener: AudioRendererEventListener? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    private var speed = 1f
    private var pendingSeek = 0L

    var playWhenReady = false
        set(value) {
            field = value
            applyPlayState()
        }

    var volume = 1f
        set(value) {
            field = value
            player?.setVolume(value, value)
        }

    val duration: Long get() = if (prepared) player!!.duration.toLong() else -1L
    val currentPosition: Long get() = if (prepared) player!!.currentPosition.toLong() else pendingSeek
    val audioSessionId: Int get() = player?.audioSessionId ?: 0

    fun addListener(listener: ExoPlayer.EventListener) {
        listeners.add(listener)
    }

    /**
     * Only onAudioSessionId is ever called on this listener, unlike ExoPlayer, which also reports
     * enabling, decoder and format events.
     */
    fun setAudioDebugListener(listener: AudioRendererEventListener) {
        audioDebugListener = listener
    }

    private fun notifyState(state: Int) = listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, state) }

    fun prepare(source: MediaSource) {
        stop()
        notifyState(ExoPlayer.STATE_BUFFERING)
        val player = MediaPlayer()
        this.player = player
        player.setOnPreparedListener {
            prepared = true
            player.setVolume(volume, volume)
            player.seekTo(pendingSeek.toInt())
            audioDebugListener?.onAudioSessionId(player.audioSessionId)
            notifyState(ExoPlayer.STATE_READY)
            applyPlayState()
        }
        player.setOnCompletionListener { notifyState(ExoPlayer.STATE_ENDED) }
        player.setOnErrorListener { _, what, extra ->
            listeners.toList().forEach { it.onPlayerError(ExoPlaybackException(RuntimeException("MediaPlayer error $what/$extra"))) }
            true
        }
        try {
            player.setDataSource(context, (source as ExtractorMediaSource).uri!!)
            player.prepareAsync()
        } catch (e: Exception) {
            handler.post { listeners.toList().forEach { it.onPlayerError(ExoPlaybackException(e)) } }
        }
    }

    private fun applyPlayState() {
        val player = player ?: return
        if (!prepared) return
        if (playWhenReady && !player.isPlaying) {
            player.start()
            setPlaybackSpeed(speed)
        } else if (!playWhenReady && player.isPlaying) {
            player.pause()
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        this.speed = speed
        val player = player ?: return
        if (prepared && player.isPlaying) player.playbackParams = player.playbackParams.setSpeed(speed)
    }

    fun seekTo(positionMs: Long) {
        pendingSeek = positionMs
        if (prepared) player!!.seekTo(positionMs.toInt())
    }

    /**
     * This releases the MediaPlayer and notifies no listener. ExoPlayer instead reports STATE_IDLE
     * and keeps the player usable.
     */
    fun stop() {
        player?.release()
        player = null
        prepared = false
    }

    fun release() {
        stop()
        listeners.clear()
    }
}
