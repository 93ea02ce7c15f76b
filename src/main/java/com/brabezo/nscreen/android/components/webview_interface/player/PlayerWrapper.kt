/*
 * Holds the shared state of one player, identified by id, that a web page drives through
 * JSInterfaceManager and hears back from through JavaScript callbacks. Subclasses override the
 * empty playback methods. The base class keeps the playback rate, the position values and the
 * callback ids the page registered. The load flow runs in order: load stores a callback id, then
 * the subclass later calls notifyLoadComplete or notifyLoadFailed, which answers that id once and
 * clears it.
 */
package com.brabezo.nscreen.android.components.webview_interface.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.Log
import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.WebViewScrollFollower
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams

open class PlayerWrapper(
        val context: Context,
        val manager: JSInterfaceManager,
        val id: String,
        val containerView: PlayerViewContainer
) {
    companion object {
        val LOG_TAG = "PlayerWrapper"

        /**
         * Returns true only when both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS are already granted.
         * If either is missing, it returns false at once. The missing permissions are requested
         * only when the context implements PermissionDelegate, and the outcome goes to
         * resultHandler.
         */
        fun checkPermission(context: Context, requestPermissions: Boolean = true, resultHandler: PermissionResultHandler): Boolean {
            val listPermissionNeeded = ArrayList<String>()

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.RECORD_AUDIO)
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.MODIFY_AUDIO_SETTINGS)
            }

            if (listPermissionNeeded.size > 0) {
                if (context is PermissionDelegate) {
                    context.needPermissions(listPermissionNeeded.toTypedArray(), resultHandler)
                }
                return false
            }
            return true
        }
    }

    interface OnPreparedListener {
        fun onPrepared(wrapper: PlayerWrapper)
    }

    /**
     * Both position values start at -1.0, and the page receives that value if a notify runs before
     * anything has set them.
     */
    var currentTime: Double = -1.0
    var duration: Double = -1.0
    var scrollFollower: WebViewScrollFollower? = null
    @get:Synchronized @set:Synchronized var currentPlaybackRate: Double = 1.0
    @get:Synchronized @set:Synchronized var onPreparedListener: OnPreparedListener? = null
    @get:Synchronized @set:Synchronized protected var loadCommandCallbackId: String? = null

    @get:Synchronized @set:Synchronized var playCompleteEventCallbackId: String? = null
    @get:Synchronized @set:Synchronized var seekListenerCallbackId: String? = null
    @get:Synchronized @set:Synchronized var meterListenerCallbackId: String? = null
    @get:Synchronized @set:Synchronized var currentAmp: Float = 0f

    /**
     * The notify lambdas read these ids when they run, not when they are posted. So clearing them
     * here also silences notifications that are already queued.
     */
    @Synchronized
    open fun clearSelf() {
        Log.d(LOG_TAG, "Clear Player : $id")
        seekListenerCallbackId = null
        meterListenerCallbackId = null
        playCompleteEventCallbackId = null
        loadCommandCallbackId = null
    }

    @Synchronized
    open fun load(loadCommandCallbackId: String, uri: Uri) {
        this.loadCommandCallbackId = loadCommandCallbackId
    }

    @Synchronized
    open fun play() {

    }

    @Synchronized
    open fun playAtStart() {

    }

    @Synchronized
    open fun pause() {

    }

    open fun seekTo(time: Double) {

    }

    @Synchronized
    open fun setVolume(volume: Double) {

    }

    @Synchronized
    open fun setPlaybackRate(playbackRate: Double) {
        this.currentPlaybackRate = playbackRate
    }

    open fun isPlayable(): Boolean {
        return false
    }

    open fun isPlaybackRateUsable(): Boolean {
        return false
    }

    open fun setControlsVisibility(show: Boolean) {

    }

    open fun updateTimeInfo(notify: Boolean = true) {

    }

    @Synchronized
    fun notifyLoadComplete(callUpdateTimeInfo: Boolean = true) {
        // Only the posting happens under the lock. The lambda runs later through manager.webView,
        // after this method has returned and released the monitor.
        manager.webView.post {
            if (callUpdateTimeInfo) {
                // The refresh runs first with notify set to false, so the load callback reports
                // current currentTime and duration values.
                updateTimeInfo(false)
            }
            loadCommandCallbackId?.let {
                manager.callJavascriptNormalCallback(it,
                        mapOf("currentTime" to currentTime,
                        "duration" to duration), true)
            }
            // Clearing the id makes the load callback fire at most once; a second
            // notifyLoadComplete or notifyLoadFailed finds null and sends nothing. The update
            // after this runs with the default notify, after the load reply.
            loadCommandCallbackId = null
            if (callUpdateTimeInfo) {
                updateTimeInfo()
            }
        }
    }

    @Synchronized
    fun notifyLoadFailed() {
        manager.webView.post {
            // The failure reply carries ResultParams.ERR_UNKNOWN whatever the cause, and then it
            // clears the id just as a successful load does.
            loadCommandCallbackId?.let {
                manager.callJavascriptNormalCallback(it, ResultParams.ERR_UNKNOWN, false)
            }
            loadCommandCallbackId = null
        }
    }

    @Synchronized
    fun notifyPlayComplete() {
        manager.webView.post {
            updateTimeInfo()
            // Unlike the load id, this id is not cleared after use, so every completion fires it
            // again until clearSelf runs or it is reassigned.
            playCompleteEventCallbackId?.let {
                manager.callJavascriptNormalCallback(it,
                        emptyMap<String, Any>(),
                        true, false)
            }
        }
    }

    @Synchronized
    fun notifySeekEvent() {
        manager.webView.post {
            // The seek and meter listeners also keep their ids, so each call sends a fresh
            // snapshot of the current values.
            seekListenerCallbackId?.let {
                manager.callJavascriptNormalCallback(it,
                        mapOf("currentTime" to currentTime,
                        "duration" to duration), true, false)
            }
        }
    }

    @Synchronized
    fun notifyMeterEvent() {
        manager.webView.post {
            meterListenerCallbackId?.let {
                manager.callJavascriptNormalCallback(it,
                        mapOf("amp" to currentAmp), true, false)
            }
        }
    }
}
