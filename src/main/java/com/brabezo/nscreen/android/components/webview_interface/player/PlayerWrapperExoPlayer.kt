/*
 * Wraps an ExoPlayer SimpleExoPlayer as a PlayerWrapper that plays local files for the web view
 * interface. load probes the file, prepares an extractor source and sets isLoading; the listener's
 * STATE_READY callback with a known duration turns that into isReady, resets time to zero and
 * reports load complete, while an error during loading reports failure. play starts a 50 ms timer
 * whose task posts updateTimeInfo to the web view, which copies the player's position and duration
 * in seconds, detects the end of media and sends seek events. When the audio session id arrives, a
 * Visualizer is rebuilt once permissions allow, and its peak RMS feeds meter events; clearSelf
 * tears down visualizer, timer and player.
 */
package com.brabezo.nscreen.android.components.webview_interface.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.Log
import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.util.ViewUtil
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.FileDataSource
import java.util.Timer
import java.util.TimerTask

class PlayerWrapperExoPlayer(context: Context, manager: JSInterfaceManager, id: String,
                             containerView: PlayerViewContainer) : PlayerWrapper(context, manager, id, containerView) {
    companion object {
        private const val LOG_TAG = "PlayerWrapperExoPlayer"
    }

    /**
     * Created once in init with default track selection and load control, and released in
     * clearSelf.
     */
    lateinit var exoPlayer: SimpleExoPlayer
    /**
     * Built by setExoListenerEvent, which has to run before addListener because the property is
     * lateinit.
     */
    lateinit var exoListener: ExoPlayer.EventListener
    /**
     * Set on every load, even when the probe fails; reading it before the first load throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentUri: Uri

    /**
     * Lets updateTimeInfo make one more full pass after playback stops, then skip later passes
     * until playback resumes.
     */
    var cancelUpdateSeek = false

    /**
     * True only between prepare in load and either a READY state with a known duration or a player
     * error.
     */
    @get:Synchronized @set:Synchronized
    var isLoading = false

    @get:Synchronized @set:Synchronized
    var isReady = false

    /**
     * Null when there is no audio session, a permission is missing or creation failed.
     */
    @get:Synchronized @set:Synchronized
    var visualizer: Visualizer? = null

    /**
     * Replaced as a pair by startTimer and cleared by cancelTimer.
     */
    var seekTimer: Timer? = null
    var seekTimerTask: TimerTask? = null

    init {
        val trackSelector = DefaultTrackSelector()
        val loadControl = DefaultLoadControl()
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl)
        setExoListenerEvent()
        exoPlayer.addListener(exoListener)
        exoPlayer.setAudioDebugListener(object : AudioRendererEventListener {
            override fun onAudioEnabled(counters: DecoderCounters?) {
            }

            // Posted to the web view's thread so the visualizer is rebuilt on the same thread as
            // the other posted work, once per new audio session.
            override fun onAudioSessionId(audioSessionId: Int) {
                manager.webView.post { resetVisualizer() }
            }

            override fun onAudioDecoderInitialized(decoderName: String?, initializedTimestampMs: Long,
                                                   initializationDurationMs: Long) {
            }

            override fun onAudioInputFormatChanged(format: Format?) {
            }

            override fun onAudioTrackUnderrun(bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
            }

            override fun onAudioDisabled(counters: DecoderCounters?) {
            }
        })
    }

    private fun setExoListenerEvent() {
        exoListener = object: ExoPlayer.EventListener {
            override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {
                Log.d(LOG_TAG, "onTracksChanged : $id")
            }

            override fun onPlayerError(error: ExoPlaybackException?) {
                Log.d(LOG_TAG, "onPlayerError : $id")
                // Errors are reported to the page only while a load is pending; errors during
                // playback are only logged.
                if (isLoading) {
                    notifyLoadFailed()
                    isLoading = false
                    isReady = false
                }
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // The state name is used only for the log line below.
                var stateName = ""
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    stateName = "ExoPlayer.STATE_ENDED"
                } else if (playbackState == ExoPlayer.STATE_READY) {
                    stateName = "ExoPlayer.STATE_READY"
                } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    stateName = "ExoPlayer.STATE_BUFFERING"
                } else if (playbackState == ExoPlayer.STATE_IDLE) {
                    stateName = "ExoPlayer.STATE_IDLE"
                }
                Log.i(LOG_TAG, "onPlayerStateChanged : $id : playWhenReady = ${playWhenReady.toString()}. playbackState = $stateName")

                if (playbackState == ExoPlayer.STATE_ENDED) {
                } else if (playbackState == ExoPlayer.STATE_READY) {
                    Log.i(LOG_TAG, "onPlayerStateChanged : Duration : ${exoPlayer.duration}")
                    val duration = exoPlayer.duration
                    // While the duration is unknown ExoPlayer reports a negative value, so a READY
                    // state without a duration keeps the load pending.
                    if (isLoading && duration >= 0) {
                        isLoading = false
                        isReady = true

                        this@PlayerWrapperExoPlayer.currentAmp = 0f
                        this@PlayerWrapperExoPlayer.currentTime = 0.0
                        // Milliseconds to seconds: a duration of 183500 ms is stored as 183.5.
                        this@PlayerWrapperExoPlayer.duration = duration.toDouble() * 0.001

                        seekTo(0.0)
                        notifyLoadComplete(false)
                    }
                }
            }

            override fun onLoadingChanged(isLoading: Boolean) {
                Log.d(LOG_TAG, "onLoadingChanged : $id")
            }

            override fun onPositionDiscontinuity() {
                Log.d(LOG_TAG, "onPositionDiscontinuity : $id")
            }

            override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {
                Log.d(LOG_TAG, "onTimelineChanged : $id")
            }
        }
    }

    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)

        currentUri = uri
        val dataSpec = DataSpec(uri)
        val fileDataSource = FileDataSource()
        var mediaSource: MediaSource

        // Check that the file can be opened before preparing the player; the probe is closed again
        var canOpen = false
        try {
            fileDataSource.open(dataSpec)
            fileDataSource.close()
            canOpen = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Both flags are cleared before the branch, so a failed probe leaves isPlayable false.
        isReady = false
        isLoading = false
        if (canOpen) {
            // The factory always hands back the same source that was probed above.
            val factory = object : DataSource.Factory {
                override fun createDataSource(): DataSource = fileDataSource
            }

            // The extractor source reads through the probed FileDataSource; no event handler or
            // listener is attached.
            mediaSource = ExtractorMediaSource(uri,
                    factory, DefaultExtractorsFactory(), null, null)

            // Stopping and rewinding drops any previous media before the new source is prepared.
            exoPlayer.stop()
            exoPlayer.seekTo(0)
            // Set before prepare so the READY or error callback is attributed to this load.
            isLoading = true
            exoPlayer.prepare(mediaSource)
            exoPlayer.setPlaybackSpeed(currentPlaybackRate.toFloat())
        } else {
            notifyLoadFailed()
        }
    }

    override fun play() {
        super.play()
        exoPlayer.playWhenReady = true
        exoPlayer.setPlaybackSpeed(currentPlaybackRate.toFloat())

        // The timer is not cancelled by pause; updateTimeInfo itself quiets down while paused.
        startTimer()
    }

    override fun isPlayable(): Boolean {
        // Playable only once the READY callback has finished the load.
        return isReady && !isLoading
    }

    override fun setVolume(volume: Double) {
        super.setVolume(volume)
        exoPlayer.volume = volume.toFloat()
    }

    override fun playAtStart() {
        super.playAtStart()

        seekTo(0.0)
        play()
    }

    override fun isPlaybackRateUsable(): Boolean {
        return true
    }

    override fun setPlaybackRate(playbackRate: Double) {
        super.setPlaybackRate(playbackRate)
        // Only a playing player gets the new speed now; otherwise only super is told here, and
        // play and load later apply currentPlaybackRate.
        if (exoPlayer.playWhenReady) {
            exoPlayer.setPlaybackSpeed(playbackRate.toFloat())
        }
    }

    override fun pause() {
        super.pause()
        exoPlayer.playWhenReady = false
    }

    override fun seekTo(time: Double) {
        super.seekTo(time)

        this.currentTime = time
        // Seconds to milliseconds: 12.345 becomes 12345.
        this.exoPlayer.seekTo((this.currentTime * 1000.0).toLong())
    }

    override fun clearSelf() {
        super.clearSelf()

        cancelUpdateSeek = false
        // The visualizer is bound to this player's audio session, so it is released before the
        // player.
        releaseVisualizer()

        // Cancelled so the timer schedules no further updates against the released player.
        cancelTimer()

        if (this.exoPlayer.playWhenReady) {
            this.exoPlayer.playWhenReady = false
        }
        this.exoPlayer.release()

        ViewUtil.removeFromParentView(containerView)
    }

    /**
     * Position and duration are committed only when both are non-negative, so an unknown duration
     * leaves the last values. While paused, the first call runs fully and sets cancelUpdateSeek,
     * and later calls return early until playback resumes. With duration 10.0 and position 10.02,
     * time is clamped to 10.0, playback is paused and play complete is reported once, since
     * isPlaying is false on the next pass.
     */
    override fun updateTimeInfo(notify: Boolean) {
        val lastTime = this.currentTime

        val currentTime = exoPlayer.currentPosition.toDouble() * 0.001
        val duration = exoPlayer.duration.toDouble() * 0.001
        if (duration >= 0.0 && currentTime >= 0.0) {
            this.currentTime = currentTime
            this.duration = duration
        }

        if (!isPlaying()) {
            if (cancelUpdateSeek) return
            cancelUpdateSeek = true
        } else {
            if (cancelUpdateSeek) {
                cancelUpdateSeek = false
            }
        }

        if (this.currentTime >= this.duration) {
            this.currentTime = this.duration
            if (isPlaying()) {
                exoPlayer.playWhenReady = false
                notifyPlayComplete()
            }
        }

        // Seek events go out only when the time changed and the caller asked for notification.
        if (lastTime != this.currentTime && notify) {
            notifySeekEvent()
        }
    }

    fun isPlaying(): Boolean {
        // Reflects the intent to play, so it is also true while buffering.
        return if (exoPlayer.playWhenReady) {
            true
        } else {
            false
        }
    }

    private fun enableVisualizer() {
        // Does nothing when no visualizer exists or it is already enabled.
        val visualizer = this.visualizer ?: return
        if (visualizer.getEnabled() == false) {
            visualizer.setEnabled(true)
        }
    }

    private fun disableVisualizer() {
        val visualizer = this.visualizer ?: return
        if (visualizer.getEnabled() == true) {
            visualizer.setEnabled(false)
        }
    }

    /**
     * Disables before release and always clears the field, even when it was already null.
     */
    private fun releaseVisualizer() {
        val visualizer = this.visualizer
        if (visualizer != null) {
            if (visualizer.getEnabled() == true) {
                visualizer.setEnabled(false)
            }
            visualizer.release()
        }
        this.visualizer = null
    }

    /**
     * Collects whichever of RECORD_AUDIO and MODIFY_AUDIO_SETTINGS is missing. If any is missing
     * it returns false, and only a context that is a PermissionDelegate gets a request, which
     * later calls resultHandler; otherwise nothing is requested.
     */
    private fun checkPermission(resultHandler: PermissionResultHandler): Boolean {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }
        if (permissions.size > 0) {
            val context = context
            if (context is PermissionDelegate) {
                context.needPermissions(permissions.toTypedArray(), resultHandler)
            }
            return false
        }

        return true
    }

    fun resetVisualizer() {
        // The old visualizer is always released first, so a failed rebuild leaves none.
        releaseVisualizer()

        // When permission is missing, the handler calls resetVisualizer again only if every
        // requested permission was granted.
        if (checkPermission(object: PermissionResultHandler() {
            override fun onPermissionResult() {
                if (isAllGranted) {
                    resetVisualizer()
                }
            }
        }).not()) return

        val audioSessionId = this.exoPlayer.audioSessionId
        // A session id of 0 is treated as no session yet; onAudioSessionId triggers another
        // attempt later.
        if (audioSessionId == 0) return

        try {
            Log.d(PlayerWrapperVideoView.LOG_TAG, "Set Visualizer for sessionId : $audioSessionId")
            this.visualizer = Visualizer(audioSessionId)
            this.visualizer!!.also {
                // Peak RMS mode is needed for getMeasurementPeakRms in the capture callback.
                it.measurementMode = Visualizer.MEASUREMENT_MODE_PEAK_RMS
                // Waveform capture is off and FFT capture is on at half the maximum rate; the FFT
                // callback serves only as a periodic tick to read the measurement.
                it.setDataCaptureListener(
                        object : Visualizer.OnDataCaptureListener {
                            override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                            }

                            override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                                val measurement = Visualizer.MeasurementPeakRms()
                                // Worked example for the conversion below: mRms of -2000 gives
                                // 10^-1 = 0.1, and 0 gives 1.0.
                                visualizer?.getMeasurementPeakRms(measurement)
                                // RMS is reported in millibels; convert it to a linear amplitude
                                currentAmp = Math.pow(10.0, measurement.mRms / 2000.0).toFloat()
                                notifyMeterEvent()
                            }
                        },
                        Visualizer.getMaxCaptureRate()/2,
                        false,
                        true
                )
            }
            enableVisualizer()
        } catch (e: Exception) {
            // Any failure leaves metering off until the next reset.
            this.visualizer = null
            e.printStackTrace()
        }
    }

    /**
     * Cancels any running timer first, so at most one task posts updates. The timer thread only
     * posts updateTimeInfo to the web view every 50 ms, about 20 times a second, and an extra
     * immediate post refreshes the time at once.
     */
    @Synchronized fun startTimer() {
        cancelTimer()
        Log.d(PlayerWrapper.LOG_TAG, "startTimer")
        seekTimerTask = object : TimerTask() {
            override fun run() {
                manager.webView.post { updateTimeInfo() }
            }
        }
        seekTimer = Timer()
        seekTimer!!.schedule(seekTimerTask, 0, 50)
        manager.webView.post(Runnable {
            updateTimeInfo()
        })

        Log.d(PlayerWrapper.LOG_TAG, "startTimerEnd")
    }

    /**
     * Does nothing when no timer is set; it shares the instance lock with startTimer.
     */
    @Synchronized fun cancelTimer() {
        Log.d(PlayerWrapper.LOG_TAG, "cancelTimer")
        seekTimerTask?.cancel()
        seekTimerTask = null
        seekTimer?.cancel()
        seekTimer = null
    }
}
