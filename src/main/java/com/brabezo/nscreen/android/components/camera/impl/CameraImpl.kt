/*
 * Defines the shared base for camera back ends: requested capture settings, orientation values, a
 * listener list and one background worker thread. Subclasses supply opening, preview, recording
 * and teardown through abstract methods that report through success and failure callbacks. Most
 * accessors lock on the instance, the same monitor used by dispatchState. The companion starts the
 * worker thread when it is first touched, and every instance shares it.
 */
package com.brabezo.nscreen.android.components.camera.impl

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.brabezo.nscreen.android.components.camera.data.Size
import com.brabezo.nscreen.android.components.webview_interface.common.VideoCaptureListener

/**
 * The constructor stores previewImpl for subclasses and does not otherwise use it.
 */
abstract class CameraImpl(val context: Context, val previewImpl: PreviewImpl) {

    /**
     * The getter hands back the live list rather than a copy, so callers add and remove listeners
     * directly on it.
     */
    val listeners: ArrayList<StateListener>
        @Synchronized get() {
            return field
        }

    abstract var isOpened: Boolean
    abstract var isShowingPreview: Boolean
    abstract var isRecording: Boolean

    /**
     * Each expected value below is read and written under the instance lock, so a writer and a
     * reader on different threads never interleave within one access.
     */
    internal var expectedVideoSizes: ArrayList<Size> = ArrayList()
        @Synchronized get() {
            return field
        }
        @Synchronized set(videoSizes) {
            field = videoSizes
        }

    internal var expectedPreviewSizes: ArrayList<Size> = ArrayList()
        @Synchronized get() {
            return field
        }
        @Synchronized set(previewSizes) {
            field = previewSizes
        }

    internal var expectedCameraPosition: Int = CAMERA_POSITION_BACK
        @Synchronized get() {
            return field
        }
        @Synchronized set(cameraPosition) {
            field = cameraPosition
        }

    internal var expectedVideoQuality: Int = VIDEO_QUALITY_HIGH
        @Synchronized get() {
            return field
        }
        @Synchronized set(videoQuality) {
            field = videoQuality
        }

    internal var expectedVideoOutputFormat: Int = VIDEO_OUTPUT_FORMAT_MPEG4
        @Synchronized get() {
            return field
        }
        @Synchronized set(videoOutputFormat) {
            field = videoOutputFormat
        }

    /**
     * The optional values here default to null, unlike the position, quality and format fields
     * above.
     */
    internal var expectedVideoFrameRate: Int? = null
        @Synchronized get() {
            return field
        }
        @Synchronized set(videoFrameRate) {
            field = videoFrameRate
        }

    /**
     * Marked open, so a subclass may override this property and its accessors.
     */
    internal open var expectedVideoBitRate: Int? = null
        @Synchronized get() {
            return field
        }
        @Synchronized set(videoBitRate) {
            field = videoBitRate
        }

    internal var expectedAudioBitRate: Int? = null
        @Synchronized get() {
            return field
        }
        @Synchronized set(audioBitRate) {
            field = audioBitRate
        }

    internal var expectedAudioChannel: Int? = null
        @Synchronized get() {
            return field
        }
        @Synchronized set(audioChannel) {
            field = audioChannel
        }

    var deviceOrientation: Int = 0
        @Synchronized get() {
            return field
        }
        @Synchronized set(deviceOrientation) {
            field = deviceOrientation
        }
    var displayOrientation: Int = 0
        @Synchronized get() {
            return field
        }
        @Synchronized set(displayOrientation) {
            field = displayOrientation
        }

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var externalHandler: Handler

    init {
        listeners = ArrayList()
    }

    @Synchronized
    fun dispatchState(state: Int) {
        // Iterating a copy lets a listener add or remove listeners from inside onStateChange
        // without a ConcurrentModificationException; callbacks run on the caller's thread while
        // the lock is held.
        val listenersCopy = ArrayList(listeners)
        for (listener in listenersCopy) {
            listener.onStateChange(state)
        }
    }

    /**
     * Replaces contents in place instead of calling the setter, so a list reference fetched
     * earlier sees the change: passing two sizes leaves exactly two, and an empty array leaves the
     * list empty.
     */
    fun resetExpectedVideoSizes(sizes: Array<Size>) {
        expectedVideoSizes.clear()
        expectedVideoSizes.addAll(sizes)
    }

    fun resetExpectedPreviewSizes(sizes: Array<Size>) {
        expectedPreviewSizes.clear()
        expectedPreviewSizes.addAll(sizes)
    }

    /**
     * directCallback defaults to false, so Kotlin callers may omit it.
     */
    abstract fun openCamera(
        onSuccess: (data: Int) -> Unit,
        onFailed: (error: Int) -> Unit,
        directCallback: Boolean = false
    )

    abstract fun destroyAll(
        onSuccess: (data: Int) -> Unit,
        onFailed: (error: Int) -> Unit,
        directCallback: Boolean = false
    )

    abstract fun startPreview(
        onSuccess: (data: Int) -> Unit,
        onFailed: (error: Int) -> Unit,
        directCallback: Boolean = false
    )

    abstract fun stopPreview(
        onSuccess: (data: Int) -> Unit,
        onFailed: (error: Int) -> Unit,
        directCallback: Boolean = false
    )

    abstract fun startVideoCapture(
        toFile: String,
        listener: VideoCaptureListener,
        onSuccess: (data: Int) -> Unit,
        onFailed: (error: Int) -> Unit,
        directCallback: Boolean = false
    )

    /**
     * Because cancelCapture comes before the required lambdas, callers must pass it or name the
     * later arguments.
     */
    abstract fun stopVideoCapture(
        cancelCapture: Boolean = false,
        onSuccess: (data: Int) -> Unit,
        onFailed: (error: Int) -> Unit,
        directCallback: Boolean = false
    )

    abstract fun setDisplayAndDeviceOrientation(
        displayOrientation: Int,
        deviceOrientation: Int
    )

    companion object {

        // These are plain vals, not const, so they are read through companion getters.
        val CAMERA_POSITION_FRONT = 0
        val CAMERA_POSITION_BACK = 1


        val VIDEO_OUTPUT_FORMAT_MPEG4 = 0


        val VIDEO_QUALITY_QVGA = 0
        val VIDEO_QUALITY_480P = 1
        val VIDEO_QUALITY_720P = 2
        val VIDEO_QUALITY_1080P = 3
        val VIDEO_QUALITY_2160P = 4
        val VIDEO_QUALITY_HIGH = 5
        val VIDEO_QUALITY_LOW = 6

        val STATE_OPEN_CAMERA = 0
        val STATE_CLOSE_CAMERA = 1
        val STATE_START_VIDEO_RECORDING = 2
        val STATE_STOP_VIDEO_RECORDING = 3
        val STATE_START_PREVIEW = 4
        val STATE_STOP_PREVIEW = 5

        // Numeric result codes kept alongside the state values.
        val CODE_SUCCSESS = 0
        val CODE_FAILED = 1
        val CODE_FAILED_PERMISSION_DENIED = 2

        // Started as soon as the companion initializes; the daemon flag keeps this thread from
        // holding the JVM open.
        val workerThread = HandlerThread("CameraImplWorker").apply {
            isDaemon = true
            start()
        }

        // The looper exists here because start() ran in the apply block above.
        val workerHandler = Handler(workerThread.looper)
    }

    interface StateListener {
        fun onStateChange(state: Int)
    }

}
