/*
 * Wraps an Android VideoView as a player for the JS interface manager and reports load,
 * completion, seek, time and meter events through the base class's notify methods. The constructor
 * adds the view to the container and registers a prepared listener. load sets the URI on the web
 * view's thread, and once the media is prepared the captured MediaPlayer gates playability, pause,
 * volume and rate changes. While a seek listener id is set, play starts a 50 ms timer that posts
 * updateTimeInfo to the web view thread. While a meter listener id is set, a Visualizer on the
 * player's audio session turns FFT captures into currentAmp. clearSelf stops the timer, visualizer
 * and playback and detaches the container.
 */
package com.brabezo.nscreen.android.components.webview_interface.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.util.ViewUtil
import java.util.Timer
import java.util.TimerTask

class PlayerWrapperVideoView(
        context: Context,
        manager: JSInterfaceManager,
        id: String,
        containerView: PlayerViewContainer
) : PlayerWrapper(context, manager, id, containerView) {
    /**
     * Created in init so that it fills the container and stays centred.
     */
    var videoView: VideoView
    var controls: MediaController? = null
    @get: Synchronized @set: Synchronized
    var visualizer: Visualizer? = null
    @get: Synchronized @set: Synchronized
    /**
     * Set only by the prepared listener and cleared by load, so a non-null value means the current
     * URI is prepared.
     */
    var player: MediaPlayer? = null
    /**
     * Latch that lets updateTimeInfo pass through once after playback stops, then skips later
     * ticks until playback resumes.
     */
    var cancelUpdateSeek: Boolean = false
    var seekTimer: Timer? = null
    var seekTimerTask: TimerTask? = null

    init {
        videoView = VideoView(context)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        videoView.layoutParams = params
        containerView.addView(videoView)

        // Runs each time a URI set by load finishes preparing.
        videoView.setOnPreparedListener { player ->
            this@PlayerWrapperVideoView.player = player
            player.setOnCompletionListener {
                notifyPlayComplete()
            }
            player.setOnSeekCompleteListener {
                Log.d(PlayerPlugin.LOG_TAG, "SeekComplete : " + it.currentPosition)
                notifySeekEvent()
            }

            // A visualizer is built only when a meter listener exists and none is active. In every
            // other case, including one that already exists, it is released.
            if (meterListenerCallbackId != null && visualizer == null) {
                resetVisualizer()
                enableVisualizer()
            } else {
                releaseVisualizer()
            }

            // Milliseconds become seconds, so 125000 ms gives 125.0. A negative value leaves the
            // stored times unchanged.
            val current = videoView.currentPosition * 0.001
            val duration = videoView.duration * 0.001
            if (duration >= 0 && current >= 0) {
                this@PlayerWrapperVideoView.currentTime = current
                this@PlayerWrapperVideoView.duration = duration
            }

            this@PlayerWrapperVideoView.currentAmp = 0f
            // Rewinds before load completion is reported. Any resulting seek completion reaches
            // the listener above.
            videoView.seekTo(0)
            notifyLoadComplete()
        }
    }

    /**
     * Does nothing before preparation. From N onward it uses media/music AudioAttributes, and
     * before that the music stream type.
     */
    fun setPlayerType() {
        player?.let { player ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                player.setAudioAttributes(audioAttributes)
            } else {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
        }
    }

    /**
     * Clears the player so isPlayable is false until the new URI prepares. It also drops the timer
     * and visualizer bound to the old session.
     */
    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)
        player = null
        cancelTimer()
        releaseVisualizer()
        manager.webView.post {
            videoView.setVideoURI(uri)
        }
    }

    /**
     * Seconds become whole milliseconds by truncation, so 12.3456 gives 12345.
     */
    override fun seekTo(time: Double) {
        currentTime = time
        videoView.seekTo((currentTime * 1000).toInt())
    }

    override fun isPlayable(): Boolean {
        return (player != null)
    }

    override fun setControlsVisibility(show: Boolean) {
        super.setControlsVisibility(show)
        if (show) {
            // The controller is created once per show. Hiding detaches and drops it, so the next
            // show builds a fresh one.
            if (controls == null) {
                controls = MediaController(videoView.context)
                videoView.setMediaController(controls)
                controls!!.setAnchorView(containerView)
            }
        } else {
            ViewUtil.removeFromParentView(controls)
            controls = null
        }
    }

    @Synchronized
    override fun clearSelf() {
        super.clearSelf()
        cancelUpdateSeek = false
        releaseVisualizer()
        cancelTimer()
        if (videoView.isPlaying){
            videoView.stopPlayback()
        }
        videoView.visibility = View.INVISIBLE
        ViewUtil.removeFromParentView(containerView)
        // Requires scrollFollower to be non-null here, otherwise the !! throws.
        manager.removeScrollFollower(scrollFollower!!)
        scrollFollower = null
    }

    @Synchronized
    override fun play() {
        super.play()
        videoView.start()
        // Reapplies the stored rate after start, so a rate set while paused takes effect on the
        // next play.
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player!!.playbackParams = player!!.playbackParams.setSpeed(currentPlaybackRate.toFloat())
        }
        cancelTimer()
        // The position timer runs only while a seek listener is registered.
        if (seekListenerCallbackId != null) {
            startTimer()
        }
        if (meterListenerCallbackId != null && visualizer == null) {
            resetVisualizer()
            enableVisualizer()
        }
    }

    @Synchronized
    override fun playAtStart() {
        seekTo(0.0)
        play()
    }

    @Synchronized
    override fun pause() {
        if (player != null) {
            videoView.pause()
        }
    }

    @Synchronized
    override fun setVolume(volume: Double) {
        if (player != null) {
            // The same gain is applied to both left and right channels.
            val _volume = volume.toFloat()
            try {
                player!!.setVolume(_volume, _volume)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    public override fun isPlaybackRateUsable(): Boolean {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    }

    @Synchronized
    override fun setPlaybackRate(playbackRate: Double) {
        // The rate is stored by super first. It is pushed to the player only while it is playing,
        // on M or later.
        super.setPlaybackRate(playbackRate)
        synchronized(this) {
            if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (player!!.isPlaying) {
                        // A rate of zero or below falls back to normal speed, so 0 becomes 1.0 and
                        // 1.5 stays 1.5.
                        val rate = if (playbackRate.toFloat() <= 0) 1f else playbackRate.toFloat()
                        player!!.playbackParams = player!!.playbackParams.setSpeed(rate)
                    }
                } catch (e: Exception) {
                    Log.e("JWH", "setPlayBackRate Error")
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Returns at once before preparation. Otherwise it refreshes currentTime and duration in
     * seconds and notifies only when the time has moved.
     */
    public override fun updateTimeInfo(notify: Boolean) {
        if (player == null) return

        val prevCurrentTime = currentTime
        // 시간 정보 알아오기
        val current = videoView.currentPosition * 0.001
        val duration = videoView.duration * 0.001
        if (duration >= 0 && current >= 0) {
            this.currentTime = current
            this.duration = duration
        }

        // Keeps the position inside the media, for example 61.2 s with a 61.0 s duration becomes
        // 61.0.
        if (this.currentTime > this.duration) {
            this.currentTime = this.duration
        }

        // On the first tick after playback stops, the latch is set and the final position can
        // still be reported. Later ticks return early until isPlaying is true again.
        if (!videoView.isPlaying) {
            if (cancelUpdateSeek) return
            cancelUpdateSeek = true
        } else {
            if (cancelUpdateSeek) {
                cancelUpdateSeek = false
            }
        }

        if (prevCurrentTime != currentTime && notify) {
            notifySeekEvent()
        }
    }

    private fun enableVisualizer() {
        if (visualizer != null && visualizer!!.enabled == false) {
            visualizer!!.setEnabled(true)
        }
    }

    private fun disableVisualizer() {
        if (visualizer != null && visualizer!!.enabled) {
            visualizer!!.setEnabled(false)
        }
    }

    /**
     * Disables before releasing, and always leaves the field null, even when nothing was held.
     */
    private fun releaseVisualizer() {
        if (visualizer != null) {
            if (visualizer!!.enabled) {
                visualizer!!.setEnabled(false)
            }
            visualizer!!.release()
        }
        visualizer = null
    }

    /**
     * Rebuilds the visualizer for the current player. If the permission is not yet granted it
     * returns, and the handler calls this method again once everything is granted.
     */
    fun resetVisualizer() {
        releaseVisualizer()
        if (!checkPermission(context, false, object : PermissionResultHandler() {
                    override fun onPermissionResult() {
                        if (isAllGranted) {
                            this@PlayerWrapperVideoView.resetVisualizer()
                        }
                    }
                })) return

        player?.let { player ->
            try {
                val sessionId = player.audioSessionId
                Log.d(LOG_TAG, "Set Visualizer for sessionId : $sessionId")
                visualizer = Visualizer(sessionId)
                // Peak/RMS measurement is turned on, although the listener below derives the level
                // from FFT data.
                visualizer!!.measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS
                visualizer!!.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray, samplingRate: Int) {
                    }

                    // The callback hops to the web view thread and publishes a level only while
                    // the player is playing.
                    override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {
                        manager.webView.post {
                            try {
                                if (player.isPlaying) {
                                    var scaleSum = VisualizeComputer.computeEnergyRatio(fft, false)
                                    // The energy ratio is capped at 1.0, so 1.7 is reported as
                                    // 1.0.
                                    scaleSum = if (scaleSum > 1.0) 1.0 else scaleSum

                                    currentAmp = scaleSum.toFloat()
                                    notifyMeterEvent()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }, Visualizer.getMaxCaptureRate() / 2, false, true)
            } catch (e: Exception) {
                // If construction fails, the meter stays off until resetVisualizer succeeds later.
                visualizer = null
                e.printStackTrace()
            }

        }
    }

    /**
     * Replaces any running timer with a new one that ticks every 50 ms with no initial delay. Each
     * tick only posts updateTimeInfo to the web view thread.
     */
    @Synchronized
    fun startTimer() {
        cancelTimer()
        Log.d(PlayerWrapper.LOG_TAG, "startTimer")
        seekTimerTask = object : TimerTask() {
            override fun run() {
                manager.webView.post {
                    updateTimeInfo()
                }
            }
        }

        seekTimer = Timer()
        seekTimer!!.schedule(seekTimerTask, 0, 50)
        // Posts one extra update so the position refreshes right away, without waiting on the
        // timer thread.
        manager.webView.post { updateTimeInfo() }
        Log.d(PlayerWrapper.LOG_TAG, "startTimerEnd")
    }

    /**
     * Safe to call repeatedly. It cancels the task and the timer and nulls both, so startTimer
     * always begins from scratch.
     */
    @Synchronized
    fun cancelTimer() {
        Log.d(PlayerWrapper.LOG_TAG, "cancelTimer")
        if (seekTimerTask != null) {
            seekTimerTask!!.cancel()
            seekTimerTask = null
        }

        if (seekTimer != null) {
            seekTimer!!.cancel()
            seekTimer = null
        }
    }

    companion object {
        val LOG_TAG = "PlayerWrapper"
    }
}
