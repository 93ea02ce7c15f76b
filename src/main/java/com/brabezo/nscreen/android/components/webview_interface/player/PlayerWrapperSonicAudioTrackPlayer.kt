/*
 * Wraps an NNMedia behind the PlayerWrapper interface so the web view's JavaScript bridge can
 * load, play, seek and meter audio. load builds a new NNMedia, registers this wrapper as its
 * resource, status and visualize listener, and starts loading. onLoad then promotes it to media
 * and reports success, while onError clears it and reports failure. Playback calls act only once
 * media is set, and status, seek and visualize callbacks feed back into the PlayerWrapper notify
 * methods. clearSelf releases both media objects and detaches the container view on the web view's
 * thread.
 */
package com.brabezo.nscreen.android.components.webview_interface.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.Log

import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.resource.NNMedia
import com.brabezo.nscreen.android.components.resource.NNResource
import com.brabezo.nscreen.android.components.resource.NNResourceListener
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.util.ViewUtil

import java.util.ArrayList

class PlayerWrapperSonicAudioTrackPlayer(context : Context, manager : JSInterfaceManager, id : String, containerView : PlayerViewContainer) : PlayerWrapper(context, manager, id, containerView), NNResourceListener, NNMedia.StatusChangeListener, NNMedia.VisualizeListener {

    companion object {
        val LOG_TAG = "PlayerWrapperSonicAudioTrackPlayer"
    }

    var media : NNMedia? = null
    // The media of the latest load until it reports onLoad.
    private var loadingMedia : NNMedia? = null


    override fun onLoad(resource: NNResource?) {
        // The cast assumes the reporting resource is an NNMedia. Setting media here is what makes
        // isPlayable true and lets playback calls reach it.
        media = resource as NNMedia
        loadingMedia = null
        notifyLoadComplete()
    }

    override fun onError(resource: NNResource?) {
        // The failed resource is cleared. media is left as load set it, which is null.
        resource!!.clear()
        notifyLoadFailed()
    }

    override fun onLoadStart(resource: NNResource?) {
    }

    override fun onClear(resource: NNResource?) {
    }

    override fun onClearStart(resource: NNResource?) {
    }

    override fun isPlaybackRateUsable(): Boolean {
        // Playback rate is reported usable only from API 23 upward.
        return Build.VERSION.SDK_INT >= 23
    }

    override fun onStatusChange(media: NNMedia?, status: NNMedia.Status?) {
        Log.d(LOG_TAG, "Status Change : $id,$status")
        // Only StoppedAtEnd triggers the play-complete notice; every other status is just logged.
        if (status == NNMedia.Status.StoppedAtEnd) {
            notifyPlayComplete()
        }
    }

    override fun onSeekChange(media: NNMedia?, ratio: Float) {
        updateTimeInfo()
    }

    override fun onVisualize(media: NNMedia?, size: Float) {
        // currentAmp is stored before notifyMeterEvent, so the event carries the new level.
        currentAmp = size
        notifyMeterEvent()
    }

    override fun setControlsVisibility(show: Boolean) {
        super.setControlsVisibility(show)
    }

    override fun seekTo(time: Double) {
        currentTime = time
        // Seconds become milliseconds, so 1.5 becomes 1500. currentTime changes even when no media
        // is loaded.
        media?.seek((currentTime * 1000).toInt())
    }

    override fun isPlayable(): Boolean {
        return media != null
    }

    @Synchronized
    override fun clearSelf() {
        super.clearSelf()

        media?.clear()
        media = null
        loadingMedia?.clear()

        // The view removal and scroll-follower cleanup are posted to the web view's queue so they
        // run on its thread.
        manager.webView.post {
            ViewUtil.removeFromParentView(containerView)
            scrollFollower?.let {
                manager.removeScrollFollower(it)
            }
            scrollFollower = null
        }
    }

    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)

        // Any earlier media, and one still loading, is cleared first, so a wrapper holds at most
        // one NNMedia.
        media?.let {
            it.clear()
            media = null
        }
        loadingMedia?.clear()

        val media = NNMedia(context)
        // The new media is tracked here so that a later load or clearSelf can clear it before it
        // reports onLoad.
        loadingMedia = media
        media.pathResolver.setPath(uri)

        media.addResourceListener(this)

        media.addStatusChangeListener(this)
        media.visualizeListener = this

        // Seek watching and the visualizer are switched on only when JavaScript has registered the
        // matching listener.
        seekListenerCallbackId?.let {
            media.setSeekWatchingEnabled(true)
        }
        meterListenerCallbackId?.let {
            media.setVisualizerEnabled(true)
        }

        // media stays null until onLoad fires, so until then play, seek and volume calls do
        // nothing.
        media.load()
    }

    override fun updateTimeInfo(notify: Boolean) {
        if (media == null) return

        val prevTime = currentTime
        // Milliseconds become seconds, so a position of 2500 becomes 2.5.
        val time = media!!.currentPosition * 0.001
        val duration = media!!.duration * 0.001
        // A negative position or duration keeps the previous values.
        if (duration >= 0 && time >= 0) {
            currentTime = time
            this.duration = duration
        }

        //currentTime이 duration보다 커지지 않도록 보정.
        if (currentTime > this.duration) {
            currentTime = this.duration
        }

        // A seek event fires only when the time actually changed and notify is true.
        if (prevTime != currentTime && notify) {
            notifySeekEvent()
        }
    }

    @Synchronized
    override fun play() {
        super.play()
        if (media != null) {
            // The stored rate and the listener switches are re-applied before every play.
            media!!.setPlaybackRate(currentPlaybackRate.toFloat())
            seekListenerCallbackId?.let {
                media!!.setSeekWatchingEnabled(true)
            }
            meterListenerCallbackId?.let {
                media!!.setVisualizerEnabled(true)
            }
            media!!.play()
        }
    }

    @Synchronized
    override fun playAtStart() {
        if (media != null) {
            // The media is rewound to 0 before play.
            media!!.seek(0)
            play()
        }
    }

    @Synchronized
    override fun pause() {
        media?.apply {
            // Pause is sent only when the underlying mediaPlayer reports it is playing.
            if (this.mediaPlayer?.isPlaying == true) {
                this.pause()
            }
        }
    }

    @Synchronized
    override fun setVolume(volume: Double) {
        media?.setVolume(volume.toFloat())
    }

    @Synchronized
    override fun setPlaybackRate(playbackRate: Double) {
        super.setPlaybackRate(playbackRate)

        media?.setPlaybackRate(playbackRate.toFloat())
    }

    private fun checkPermission(resultHandler: PermissionResultHandler): Boolean {
        // Collects whichever of RECORD_AUDIO and MODIFY_AUDIO_SETTINGS are not granted. If any are
        // missing, it asks the context to request them when the context is a PermissionDelegate,
        // then returns false. It returns true only when both are granted.
        val needPermissions = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }
        if (needPermissions.isNotEmpty()) {
            if (context is PermissionDelegate) {
                (context as PermissionDelegate).needPermissions(needPermissions.toTypedArray(), resultHandler)
            }
            return false
        }
        return true
    }
}
