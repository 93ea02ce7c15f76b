/*
 * Adapts an NNMedia resource to the PlayerWrapper contract used by the JS interface, passing load,
 * end-of-playback, seek and meter events back through the base class's notify methods. Calling
 * load builds a new NNMedia and registers this wrapper as its resource, status and visualize
 * listener. The media stays pending until onLoad makes it the playable media, while onError clears
 * it and reports failure. Most controls act only on that media and do nothing while it is null.
 * Controls and clearSelf are synchronized, and view teardown is posted to the web view.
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

class PlayerWrapperMediaPlayer(
        context: Context,
        manager: JSInterfaceManager,
        id: String,
        containerView: PlayerViewContainer
) : PlayerWrapper(context, manager, id, containerView), NNMedia.StatusChangeListener, NNMedia.VisualizeListener, NNResourceListener {


    /**
     * Stays null until onLoad, so isPlayable is false before the first load completes and after
     * clearSelf.
     */
    var media: NNMedia? = null
    // The media of the latest load until it reports onLoad.
    private var loadingMedia: NNMedia? = null


    override fun isPlaybackRateUsable(): Boolean {
        // Rate control is reported usable only on API level 23 (M) and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }


    override fun onLoadStart(resource: NNResource?) {

    }

    override fun onLoad(resource: NNResource?) {
        // The cast relies on this listener being registered only on the NNMedia created in load.
        media = resource as NNMedia
        loadingMedia = null
        notifyLoadComplete()
    }

    override fun onClearStart(resource: NNResource?) {

    }

    override fun onClear(resource: NNResource?) {

    }

    override fun onError(resource: NNResource?) {
        // The failed media is cleared before the failure is reported to the page.
        resource!!.clear()
        notifyLoadFailed()
    }

    override fun isPlayable(): Boolean {
        return media != null
    }

    override fun onStatusChange(media: NNMedia?, status: NNMedia.Status?) {
        Log.d(LOG_TAG, "Status Change : $id,$status")
        // Only StoppedAtEnd reaches the page; every other status is only logged.
        if (status == NNMedia.Status.StoppedAtEnd) {
            notifyPlayComplete()
        }
    }

    override fun onSeekChange(media: NNMedia?, ratio: Float) {
        // Each seek-watch tick refreshes the stored time and duration from the media.
        updateTimeInfo()
    }

    override fun onVisualize(media: NNMedia?, size: Float) {
        // The amplitude is stored first so the meter event can report it.
        currentAmp = size
        notifyMeterEvent()
    }


    override fun setControlsVisibility(show: Boolean) {
        super.setControlsVisibility(show)

    }

    override fun seekTo(time: Double) {
        currentTime = time
        // Seconds become milliseconds with the fraction truncated, e.g. 12.3456 becomes 12345.
        // currentTime is updated even when there is no media.
        media?.seek((currentTime * 1000).toInt())
    }

    @Synchronized
    override fun clearSelf() {
        super.clearSelf()
        if (media != null) {
            media!!.clear()
        }
        media = null
        loadingMedia?.clear()

        // Posting queues the view removal and scroll-follower cleanup on the web view's message
        // queue, whichever thread called clearSelf.
        manager.webView.post {
            ViewUtil.removeFromParentView(containerView)
            if(scrollFollower != null){
                manager.removeScrollFollower(scrollFollower!!)
            }
            scrollFollower = null
        }
    }

    override fun load(loadCommandCallbackId: String, uri: Uri) {
        super.load(loadCommandCallbackId, uri)

        // The previous media, and one still loading, are cleared first so neither can keep
        // playing or report a stale load. Until the new one reports onLoad, media stays null.
        if (media != null) {
            media!!.clear()
            media = null
        }
        loadingMedia?.clear()

        // The new media is assigned to the wrapper only once it reports onLoad
        NNMedia(context).apply {
            pathResolver.setPath(uri)
            addResourceListener(this@PlayerWrapperMediaPlayer)
            addStatusChangeListener(this@PlayerWrapperMediaPlayer)
            setVisualizeListener(this@PlayerWrapperMediaPlayer)

            // Seek watching and the visualizer are enabled only when the page has registered the
            // matching listener.
            if (seekListenerCallbackId != null) {
                setSeekWatchingEnabled(true)
            }

            if (meterListenerCallbackId != null) {
                setVisualizerEnabled(true)
            }
            loadingMedia = this
            load()
        }
    }

    override fun updateTimeInfo(notify: Boolean) {
        if(media == null){
            return
        }
        val previousTime = currentTime

        // Both values arrive in milliseconds, e.g. 65000 becomes 65.0 s. They are stored only if
        // both are non-negative, so a negative reading keeps the previous pair.
        val currentTime = this.media!!.currentPosition.toDouble() * 0.001
        val duration = this.media!!.duration.toDouble() * 0.001
        if (duration >= 0.00 && currentTime >= 0.00) {
            this.currentTime = currentTime
            this.duration = duration
        }

        // Clamps an overshoot, e.g. a time of 65.2 with a duration of 65.0 becomes 65.0.
        if (this.currentTime > this.duration) {
            this.currentTime = this.duration
        }

        // The seek event fires only when the time actually changed and the caller asked for
        // notification.
        if (previousTime != this.currentTime && notify) {
            notifySeekEvent()
        }
    }

    @Synchronized
    override fun play() {
        super.play()
        media?.apply {
            // The stored rate is reapplied on each play, so a rate set before the media loaded
            // still takes effect.
            setPlaybackRate(this@PlayerWrapperMediaPlayer.currentPlaybackRate.toFloat())
            if (seekListenerCallbackId != null) {
                setSeekWatchingEnabled(true)
            }
            if (meterListenerCallbackId != null) {
                setVisualizerEnabled(true)
            }
            play()
        }
    }

    @Synchronized
    override fun playAtStart() {
        if (media != null) {
            // Rewinds to 0 ms and then runs the full play path, so the rate and listeners are
            // reapplied.
            media!!.seek(0)
            this.play()
        }
    }

    @Synchronized
    override fun pause() {
        media?.apply {
            // Pause is sent only while the underlying player reports it is playing.
            if (mediaPlayer?.isPlaying == true) {
                pause()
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
        // The base class keeps the rate for later plays, and it is also pushed to the current
        // media.
        media?.setPlaybackRate(playbackRate.toFloat())
    }

    private fun checkPermission(resultHandler: PermissionResultHandler): Boolean {

        val needPermissions = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            needPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
        }

        // If any permission is missing, the request goes to the context only when it is a
        // PermissionDelegate. The result is false either way, and the outcome reaches
        // resultHandler.
        if (needPermissions.size > 0) {

            if (context is PermissionDelegate) {
                (context as PermissionDelegate).needPermissions(needPermissions.toTypedArray(), resultHandler)

            }
            return false
        }
        return true
    }

    companion object {
        val LOG_TAG = "PlayerWrapperMediaPlayer"
    }

}
