/*
 * Lets the page place a camera preview over itself and record video. startPreview validates the
 * size parameters on the calling thread, stores a pending answer and posts the camera work to the
 * main thread. That answer is sent only when a CameraView with a camera handler is assigned while
 * the answer is pending and the view's preview surface becomes ready. The other camera commands
 * also run on the main thread, while the listener commands act at once. Pausing stops and releases
 * the current camera, resuming reopens it, and both init and deinit tear down any existing view.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brabezo.nscreen.android.components.WebViewScrollFollower
import com.brabezo.nscreen.android.components.camera.CameraView
import com.brabezo.nscreen.android.components.camera.data.Size
import com.brabezo.nscreen.android.components.camera.impl.CameraImpl
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.util.AppUtil
import com.brabezo.nscreen.android.util.parseInt
import com.brabezo.nscreen.android.util.parseString
import java.io.File

/**
 * Shows a camera preview over the page and records video from it. Finished captures are stored
 * in videoDB and sent to the page's capture listener.
 */
class CameraPlugin(context: Context, manager: JSInterfaceManager) : JSPlugin(context, manager) {

    companion object {
        const val LOG_TAG = "CameraPlugin"
        const val DEFAULT_GROUP_ID = "default"
        /**
         * Keys are matched after the parameter is uppercased, so "720p" selects the 720P quality.
         */
        private val VIDEO_QUALITIES = mapOf(
            "QVGA" to CameraImpl.VIDEO_QUALITY_QVGA, "480P" to CameraImpl.VIDEO_QUALITY_480P,
            "720P" to CameraImpl.VIDEO_QUALITY_720P, "1080P" to CameraImpl.VIDEO_QUALITY_1080P,
            "2160P" to CameraImpl.VIDEO_QUALITY_2160P, "HIGH" to CameraImpl.VIDEO_QUALITY_HIGH,
            "LOW" to CameraImpl.VIDEO_QUALITY_LOW
        )
    }

    /**
     * The page addresses this plugin by the same string that is used as its log tag.
     */
    override val id: String = LOG_TAG

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The directory is created when the plugin is built, if it does not already exist.
     */
    val baseDirectory = File(AppUtil.getDocumentPath(context), "videoRecording").apply { mkdirs() }
    val videoDB = VideoDB(context)

    var cameraImpl: CameraImpl? = null
    var currentViewScrollFollower: WebViewScrollFollower? = null
    /**
     * startPreview sets this value, and the currentView setter consumes it.
     */
    private var pendingPreview: StartPreviewBranch? = null
    /**
     * Only one listener is held at a time, so a new setCaptureListener replaces the earlier id.
     */
    var captureListenerCallbackId: String? = null

    /**
     * A view set while a startPreview waits gets that command's answer once its preview surface
     * is ready.
     */
    var currentView: CameraView? = null
        set(value) {
            field = value
            // If no startPreview is waiting, or the view has no camera handler, the view is simply
            // stored; in the second case the pending answer stays in place.
            val branch = pendingPreview ?: return
            val impl = value?.cameraImpl ?: return
            // The pending answer is cleared before it is armed, so a later view assignment cannot
            // answer the same command a second time.
            pendingPreview = null
            value.previewImpl.onSurfaceReady = StartPreviewCameraCallback(impl, branch)
        }

    override fun initPlugin() {
        super.initPlugin()
        // A new plugin has no view yet, so this finishes at once.
        destroyCameraView(InitPluginNoOp)
    }

    override fun deinitPlugin() {
        super.deinitPlugin()
        // Cleared before teardown, so a capture that ends during teardown is no longer reported to
        // the page.
        captureListenerCallbackId = null
        destroyCameraView(DeinitPluginNoOp)
    }

    override fun onPause() {
        super.onPause()
        // The preview is stopped before the camera is released; the cameraImpl field is kept so
        // that onResume can reopen it.
        cameraImpl?.stopPreview(OnPauseNoOp, OnPauseNoOp)
        cameraImpl?.destroyAll(OnPauseNoOp, OnPauseNoOp)
    }

    override fun onResume() {
        super.onResume()
        val impl = cameraImpl ?: return
        // Does nothing if no camera has been set; otherwise it reopens the camera and then starts
        // the preview again.
        impl.openCamera(OnResumeStartPreview(impl), OnResumeNoOp)
    }

    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        // Unknown commands are ignored and receive no answer.
        when (command) {
            "startPreview" -> startPreview(callbackId, params)
            "stopPreview" -> mainHandler.post(StopPreviewRunnable(this, callbackId))
            "startVideoCapture" -> mainHandler.post(StartVideoCaptureRunnable(this, callbackId, params))
            "stopVideoCapture" -> mainHandler.post(StopVideoCaptureTask(this, callbackId))
            "setCaptureListener" -> captureListenerCallbackId = callbackId
            "removeCaptureListener" -> {
                captureListenerCallbackId = null
                // The removal is answered on its own id, and the old listener id simply stops
                // receiving events.
                manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
            }
        }
    }

    /**
     * Params: the view's x, y, width, height; previewWidth/previewHeight and videoWidth/videoHeight
     * (landscape, swapped when given upright; the view's size and 640x480 by default);
     * videoQuality (QVGA, 480P, 720P, 1080P, 2160P, HIGH, LOW); cameraPosition ("front" or
     * "back"); videoBitRate and audioBitRate.
     */
    private fun startPreview(callbackId: String, params: Map<String, Any>) {
        val dimen = manager.findDimensionParams(params)
        if (dimen == null) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }
        val rect = dimen.convertedRect
        // For example, previewWidth 480 and previewHeight 640 become Size(640, 480); missing
        // values fall back to the view's size in screen pixels.
        val previewSize = landscape(parseInt(params["previewWidth"], rect.width), parseInt(params["previewHeight"], rect.height))
        val videoSize = landscape(parseInt(params["videoWidth"], 640), parseInt(params["videoHeight"], 480))
        // An unknown or missing name falls back to VIDEO_QUALITY_HIGH.
        val videoQuality = VIDEO_QUALITIES[parseString(params["videoQuality"]).uppercase()] ?: CameraImpl.VIDEO_QUALITY_HIGH
        // Anything other than exactly "front" selects the back camera.
        val cameraPosition = if (params["cameraPosition"] == "front") CameraImpl.CAMERA_POSITION_FRONT else CameraImpl.CAMERA_POSITION_BACK
        // Bit rates that are absent stay null instead of taking a default.
        val videoBitRate = params["videoBitRate"]?.let { parseInt(it) }
        val audioBitRate = params["audioBitRate"]?.let { parseInt(it) }

        // This replaces any earlier pending answer, so only the latest startPreview is answered
        // through the currentView setter.
        pendingPreview = StartPreviewBranch(StartPreviewBranch.Command(this, callbackId))
        mainHandler.post(StartPreviewRunnable(this, dimen, previewSize, videoSize, videoQuality, cameraPosition,
            videoBitRate, audioBitRate, callbackId))
    }

    /**
     * A square keeps its order, for example Size(500, 500).
     */
    private fun landscape(width: Int, height: Int) = if (width < height) Size(height, width) else Size(width, height)

    /**
     * Releases the camera and removes its view; onSuccess runs once that is done, or at once when
     * there is no view.
     */
    fun destroyCameraView(onSuccess: () -> Unit) {
        val view = currentView
        val impl = cameraImpl
        // The follower is unregistered so the view stops tracking the scroll; the fields are
        // cleared before the release starts, so a new startPreview can begin while the old camera
        // is still being destroyed.
        currentViewScrollFollower?.let { manager.removeScrollFollower(it) }
        currentViewScrollFollower = null
        currentView = null
        cameraImpl = null
        // Without both a view and a handler there is nothing to release, so onSuccess runs
        // synchronously.
        if (view == null || impl == null) {
            onSuccess()
            return
        }
        impl.destroyAll(DestroyCameraViewCallback(view, this, onSuccess), DestroyCameraViewNoOp)
    }

    /**
     * Sends the capture outcome, with the stored record on success, to the page's capture listener.
     */
    fun notifyVideoCapture(success: Boolean, video: VideoDB.Video?) {
        val callbackId = captureListenerCallbackId ?: return
        if (!success || video == null) {
            // isFinal false keeps the listener id alive on the page, so later captures can still
            // be reported.
            manager.callJavascriptNormalCallback(callbackId, mapOf("event" to "captureFailed"), true, false)
            return
        }
        val data = mapOf(
            "groupId" to video.groupId, "videoId" to video.videoId, "fileName" to video.fileName,
            "title" to video.title, "localPath" to File(baseDirectory, video.fileName).absolutePath,
            "sizeByte" to video.sizeByte, "width" to video.width, "height" to video.height,
            "duration" to video.duration, "mimeType" to video.mimeType, "thumbnail" to video.thumbnail
        )
        manager.callJavascriptNormalCallback(callbackId, mapOf("event" to "captureComplete", "video" to data), true, false)
    }
}
