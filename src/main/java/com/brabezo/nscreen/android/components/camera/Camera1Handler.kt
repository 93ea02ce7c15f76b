/*
 * Drives the legacy android.hardware.Camera API for a TextureView preview and MediaRecorder video
 * capture. Each public operation wraps its work in a Runnable that either runs at once on the
 * caller's thread or is posted to workerHandler, and reports through onSuccess or onFailed, either
 * directly or posted to externalHandler. Opening caches the chosen camera's info, parameters and
 * id, which recording later uses to pick a CamcorderProfile and an orientation hint. A recording
 * goes through prepareMediaRecorder, then start, then stopRecording (which finishes the file and
 * tells the VideoCaptureListener), then releaseMediaRecorder (which locks the camera again);
 * releaseCamera tears everything down. The isOpened, isRecording and isShowingPreview flags are
 * shared between these steps through synchronized accessors.
 */
package com.brabezo.nscreen.android.components.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.media.MediaRecorder.OutputFormat
import android.net.Uri
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.Surface
import android.webkit.MimeTypeMap
import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.camera.data.Size
import com.brabezo.nscreen.android.components.camera.impl.CameraImpl
import com.brabezo.nscreen.android.components.camera.impl.PreviewImpl
import com.brabezo.nscreen.android.components.webview_interface.camera.CameraPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.VideoCaptureListener
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class Camera1Handler(
    context: Context,
    previewImpl : PreviewImpl
) : CameraImpl(context, previewImpl) {
    /**
     * When true, prepareMediaRecorder picks the profile whose frame size best fits
     * expectedVideoSizes; when false, it takes expectedVideoQuality through getCamcorderProfile's
     * fallback chain.
     */
    var searchProfileByResolution = true

    /**
     * Set by openCamera from getDefaultCamera and cleared by releaseCamera; every camera!! below
     * assumes an open camera.
     */
    var camera : Camera? = null
    var cameraParameters : Camera.Parameters? = null
    /**
     * getDefaultCamera sets these three together; cameraInfo feeds both rotation calculations, and
     * cameraId feeds the profile lookup.
     */
    var cameraInfo: Camera.CameraInfo? = null
    var cameraId : Int? = null

    /**
     * Becomes true only when getDefaultCamera returned a camera; the accessors synchronize on this
     * instance because the worker thread writes the flag while other threads may read it.
     */
    override var isOpened : Boolean = false
        @Synchronized get
        @Synchronized set

    /**
     * Set only after mediaRecorder.start() returns; cleared at the end of stopRecording and by
     * releaseMediaRecorder.
     */
    override var isRecording : Boolean = false
        @Synchronized get
        @Synchronized set

    /**
     * Set after camera.startPreview() succeeds and cleared by the private stopPreview.
     */
    override var isShowingPreview : Boolean = false
        @Synchronized get
        @Synchronized set


    /**
     * Non-null from prepareMediaRecorder until releaseMediaRecorder; each recording gets a new
     * instance.
     */
    var mediaRecorder : MediaRecorder? = null
    // The recorder's preview surface, released with the recorder.
    private var previewSurface: Surface? = null
    /**
     * Set only after prepareMediaRecorder succeeds; stopRecording reads it to check, rename or
     * delete the output, then clears it.
     */
    var recordingVideoFile: String? = null
    /**
     * Receives exactly one onCaptureSuccess or onCaptureFailed from stopRecording per recording,
     * and is then set back to null.
     */
    var videoCaptureListener : VideoCaptureListener? = null
        @Synchronized get
        @Synchronized set


    /**
     * Collects CAMERA and RECORD_AUDIO when not yet granted and returns true only when neither is
     * missing. If any is missing, the request goes to the context when it is a PermissionDelegate,
     * the answer arrives later through resultHandler, and the method returns false. A context that
     * is not a PermissionDelegate gets false with no request made.
     */
    fun checkPermission(resultHandler: PermissionResultHandler) : Boolean {
        val permissions = ArrayList<String>()

        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }

        if(permissions.size > 0) {
            if(context is PermissionDelegate) {
                (context as PermissionDelegate).needPermissions(Array(permissions.size, {i -> permissions.toTypedArray()[i]}), resultHandler)
            }

            return false
        }

        return true
    }

    /**
     * Opens the first camera index whose facing equals position, caching its info, parameters and
     * id as a side effect. A null position never matches, so the result is null; the same is true
     * when no camera faces that way. Camera.open can throw when the camera is unavailable;
     * openCamera catches that.
     */
    fun getDefaultCamera(position : Int?) : Camera? {
        val numberOfCameras = Camera.getNumberOfCameras()

        val info = Camera.CameraInfo()

        for (i in 0 until numberOfCameras) {
            // One CameraInfo object is refilled on each pass; the loop returns right after a
            // match, so the cached cameraInfo holds the data of the opened camera.
            Camera.getCameraInfo(i, info)

            val type = info.facing
            if (position != null && type == position) {
                val camera = Camera.open(i)
                cameraInfo = info
                cameraParameters = camera.parameters
                cameraId = i
                return camera
            }
        }

        return null
    }

    /**
     * Builds and prepares a recorder for the open camera, returning false, with the recorder
     * released, when no profile is found or prepare fails. The order matters: the camera is
     * unlocked before setCamera so the recorder can take it, sources are set before setProfile,
     * and prepare comes last. Requires camera and cameraId to be set.
     */
    private fun prepareMediaRecorder(toFile: String) : Boolean {
        Log.d(LOG_TAG, "Prepare Media Recorder")
        camera!!.unlock()

        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setCamera(camera!!)
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)

        // Some devices reject the CAMERA video source; DEFAULT is tried instead.
        try {
            mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.CAMERA)
        }catch (e:Exception) {
            mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.DEFAULT)
            e.printStackTrace()
        }

        // Any existing file at the target path is deleted so the new recording starts from an
        // empty file.
        var file = File(toFile)
        if(file.exists()) {
            Log.d(LOG_TAG, "Delete a file : ${file.absolutePath}")
            file.delete()
        }

        Log.d(LOG_TAG, "Record to file : ${file.absolutePath}")

        var profile : CamcorderProfile? = null

        // Each available profile's frame size is offered to findSize: an exact match first, then
        // the closest area, then the same ratio. The ratio step only runs when the area step finds
        // nothing.
        if(searchProfileByResolution) {
            val profiles = getCamcorderProfiles(cameraId!!)
            val profileSizes = ArrayList<Size>()
            for(item in profiles) {
                profileSizes.add(Size(item.videoFrameWidth, item.videoFrameHeight))
            }
            val searchedSize = findSize(expectedVideoSizes.toTypedArray(), profileSizes, arrayOf(
                SEARCH_SIZE_BY_CLOSEST_AREA,
                SEARCH_SIZE_BY_SAME_RATIO))
            if(searchedSize != null) {
                // The chosen size maps back to the first profile with those dimensions.
                // QUALITY_LOW and QUALITY_HIGH come last in getCamcorderProfiles, so if either
                // shares a size with an earlier profile, the earlier one wins.
                for(item in profiles) {
                    if(searchedSize.width == item.videoFrameWidth && searchedSize.height == item.videoFrameHeight) {
                        profile = item
                        break
                    }
                }
            }

            // A 480P profile that differs from the first expected size keeps its height and takes
            // its width from the expected aspect ratio. With equal heights the width is copied, so
            // 720x480 against 854x480 becomes 854x480. Otherwise, for example, 720x480 against
            // 1280x720 gives 480 × 1280/720 = 853.33, rounded to 853.
            if(profile != null && profile.quality == CamcorderProfile.QUALITY_480P && expectedVideoSizes.size > 0) {
                val expectedSize = expectedVideoSizes[0]
                if(expectedSize.width != profile.videoFrameWidth || expectedSize.height != profile.videoFrameHeight) {
                    if(profile.videoFrameHeight == expectedSize.height) {
                        profile.videoFrameWidth = expectedSize.width
                        Log.d(LOG_TAG, "Reset video frame width to : ${profile.videoFrameWidth}")
                    } else {
                        profile.videoFrameWidth = (profile.videoFrameHeight.toDouble() * (expectedSize.width/expectedSize.height.toDouble())).roundToInt()
                        Log.d(LOG_TAG, "Reset video frame width to : ${profile.videoFrameWidth}")
                    }
                }
            }
        }else {
            // Quality path: the requested quality or the next lower one the device has (see
            // getCamcorderProfile).
            profile = getCamcorderProfile(cameraId!!, expectedVideoQuality)
        }

        if(profile != null) {
            // The extension string is only used in the log lines below; it stays empty for
            // containers other than MPEG_4 and THREE_GPP.
            var fileFormat = ""
            if(profile.fileFormat == OutputFormat.MPEG_4) {
                fileFormat = "mp4"
            }else if(profile.fileFormat == OutputFormat.THREE_GPP) {
                fileFormat = "3gp"
            }

            Log.d(LOG_TAG, "Found Video Profile : ${profile.videoFrameWidth},${profile.videoFrameHeight}, ${fileFormat}, videoFrameRate : ${profile.videoFrameRate}, videoBitRate : ${profile.videoBitRate}, audioBitrate : ${profile.audioBitRate}")

            try {
                // When MPEG4 output is requested, the profile's container is forced to MPEG_4
                // whatever the device profile said.
                if (expectedVideoOutputFormat == VIDEO_OUTPUT_FORMAT_MPEG4) {
                    if(profile.fileFormat != OutputFormat.MPEG_4) {
                        profile.fileFormat = OutputFormat.MPEG_4
                    }
                }
            }catch (e: Exception) { e.printStackTrace() }

            // Each non-null expected value overrides the matching profile field; null keeps the
            // device profile's value.
            if(expectedVideoFrameRate != null) {
                try {
                    profile.videoFrameRate = expectedVideoFrameRate!!
                }catch (e: Exception) { e.printStackTrace() }
            }

            if(expectedVideoBitRate != null) {
                try {
                    profile.videoBitRate = expectedVideoBitRate!!
                }catch (e: Exception) { e.printStackTrace() }
            }

            if(expectedAudioChannel != null) {
                try {
                    profile.audioChannels = expectedAudioChannel!!
                }catch (e: Exception) { e.printStackTrace() }
            }

            if(expectedAudioBitRate != null) {
                try {
                    profile.audioBitRate = expectedAudioBitRate!!
                }catch (e: Exception) { e.printStackTrace() }
            }

            Log.d(LOG_TAG, "Configured Video Profile : ${profile.videoFrameWidth},${profile.videoFrameHeight},${fileFormat}, videoFrameRate : ${profile.videoFrameRate}, videoBitRate : ${profile.videoBitRate}, audioBitrate : ${profile.audioBitRate}")


            // setProfile applies the container, encoders, frame size and rates in one call, so it
            // must follow the source setters; the output file is set after it.
            mediaRecorder!!.setProfile(profile)
            mediaRecorder!!.setOutputFile(toFile)

            // Wraps the SurfaceTexture the preview already uses; it is kept in a field so
            // releaseMediaRecorder can release it. Throws if textureView is null, and the caller's
            // catch handles that.
            previewSurface = Surface(previewImpl.textureView!!.surfaceTexture)
            mediaRecorder!!.setPreviewDisplay(previewSurface)
            // The recorder stores this angle as a rotation hint in the output, so players show the
            // video upright without the frames being rotated.
            mediaRecorder!!.setOrientationHint(calculateCaptureRotation())

            // On failure, releaseMediaRecorder also locks the camera again for the app.
            try {
                mediaRecorder!!.prepare()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                releaseMediaRecorder()
                return false
            } catch (e: IOException) {
                e.printStackTrace()
                releaseMediaRecorder()
                return false
            }

            Log.d(LOG_TAG, "Prepare Complete")
            return true
        }else {
            releaseMediaRecorder()
            return false
        }
    }

    /**
     * Does nothing unless isRecording. It stops the recorder, then reports to the listener and
     * clears the listener, the path and the flag. The recorder itself stays allocated; callers
     * follow this with releaseMediaRecorder. If stop throws, the partial file is deleted and the
     * path cleared, so the report below becomes onCaptureFailed(null).
     */
    fun stopRecording(cancelIfRecording: Boolean = false) {
        if(isRecording) {
            if(mediaRecorder != null) {
                Log.d(LOG_TAG, "Stop Media Recorder")
                try {
                    mediaRecorder!!.stop()
                }catch (e: Exception) {
                    e.printStackTrace()

                    if(recordingVideoFile != null) {
                        var tempFile = File(recordingVideoFile!!)
                        tempFile.delete()
                    }

                    recordingVideoFile = null
                }
            }
            if(videoCaptureListener != null) {
                // A cancel deletes the output even when stop succeeded and reports failure with no
                // file.
                if(cancelIfRecording) {
                    Log.d(LOG_TAG, "Forced Stop")
                    if(recordingVideoFile != null) {
                        val tempVideoFile = File(recordingVideoFile!!)
                        Log.d(LOG_TAG, "Delete Forced Stoped file : ${recordingVideoFile}")

                        tempVideoFile.delete()
                    }
                    videoCaptureListener!!.onCaptureFailed(null)
                }else {
                    if(recordingVideoFile != null) {
                        var tempVideoFile = File(recordingVideoFile!!)

                        // Only a file that exists and is non-empty counts as a recording.
                        if(tempVideoFile.exists() && tempVideoFile.length() > 0) {
                            var videoFile = File(recordingVideoFile!!)

                            // MimeTypeMap gives an empty extension when the path has none. In that
                            // case the container MIME type is read from the file and its subtype
                            // appended; for example, "/x/clip" with "video/mp4" becomes
                            // "/x/clip.mp4". The !! throws when the retriever reports no MIME
                            // type.
                            val ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(tempVideoFile).toString())
                            if(ext == null || ext.isEmpty()) {
                                val retriever = MediaMetadataRetriever()
                                retriever.setDataSource(tempVideoFile.absolutePath)
                                val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)!!
                                retriever.release()
                                var returnExt = ""
                                val mimeSplit = mime.split("/")
                                if(mimeSplit.size == 2 && mimeSplit[1].isNotEmpty()) {
                                    returnExt = mimeSplit[1]

                                    videoFile = File("${recordingVideoFile}.${returnExt}")
                                }
                            }

                            // When a new name was derived, the file is renamed. Success is
                            // reported with the renamed file if it is non-empty, otherwise with
                            // the original if it is still in place; if neither holds, both are
                            // deleted and failure is reported. The two arguments are the recorded
                            // path and the final path.
                            if(tempVideoFile.absolutePath != videoFile.absolutePath) {
                                tempVideoFile.renameTo(videoFile)

                                if (videoFile.exists() && videoFile.length() > 0) {
                                    videoCaptureListener!!.onCaptureSuccess(tempVideoFile, videoFile)
                                } else if (tempVideoFile.exists() && tempVideoFile.length() > 0) {
                                    videoCaptureListener!!.onCaptureSuccess(tempVideoFile, tempVideoFile)
                                } else {
                                    tempVideoFile.delete()
                                    videoFile.delete()
                                    videoCaptureListener!!.onCaptureFailed(tempVideoFile)
                                }
                            }else {
                                // The path already had an extension, so the recorded and final
                                // files are the same.
                                videoCaptureListener!!.onCaptureSuccess(tempVideoFile, videoFile)
                            }


                            // Copies the finished file to the external storage root when that is
                            // writable. copyTo with overwrite false throws if a file of that name
                            // already exists there; that only skips the copy.
                            val storageDir = Environment.getExternalStorageDirectory()
                            // After a failed rename, videoFile may not exist, and the exists check
                            // then skips the copy.
                            if (storageDir.exists() && storageDir.canWrite() && videoFile.exists()) {
                                var copyFile = File(storageDir, videoFile.name)
                                Log.d(CameraPlugin.LOG_TAG, "Copy file to debug : ${copyFile.absolutePath}")
                                try {
                                    videoFile.copyTo(copyFile, false)
                                }catch (e: Exception) { e.printStackTrace() }
                            }

                        }else {
                            // A missing or empty output is removed and reported as failure with
                            // that file.
                            tempVideoFile.delete()
                            videoCaptureListener!!.onCaptureFailed(tempVideoFile)
                        }
                    }else {
                        // The path was cleared because stop threw, so there is no file to report.
                        videoCaptureListener!!.onCaptureFailed(null)
                    }
                }
            }

            // Cleared even when no listener was set, so the next recording starts from a clean
            // state.
            videoCaptureListener = null
            recordingVideoFile = null
            isRecording = false
        }
    }

    /**
     * Cancels a recording still in progress, which deletes its file and fails its listener. It
     * then resets and releases the recorder, releases the recorder's preview surface, and locks
     * the camera that prepareMediaRecorder unlocked. With no recorder, it only clears the flag and
     * field, so repeated calls do nothing more.
     */
    fun releaseMediaRecorder() {
        Log.d(LOG_TAG, "Release Media Recorder")
        if(isRecording) {
            stopRecording(true)
        }

        if(mediaRecorder != null) {
            try {
                mediaRecorder!!.reset()
                mediaRecorder!!.release()
                previewSurface?.release()
            }catch (e:Exception){
                e.printStackTrace()
            }

            try {
                // Lock errors, including a null camera, are caught so the recorder fields below
                // are still cleared.
                camera!!.lock()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        isRecording = false
        mediaRecorder = null
    }

    /**
     * Releases the recorder first so the camera is locked again, stops the preview, then locks and
     * releases the camera and clears the cached camera state. openCamera must be called again
     * before any other operation succeeds.
     */
    fun releaseCamera() {
        Log.d(LOG_TAG, "Release Camera")
        releaseMediaRecorder()

        if(isShowingPreview) {
            stopPreview()
        }

        if(camera != null) {
            try {
                camera!!.lock()
                camera!!.release()
            }catch (e:Exception) {
                e.printStackTrace()
            }
        }
        isOpened = false
        camera = null
        cameraParameters = null
        cameraInfo = null
    }

    /**
     * Angle passed to setDisplayOrientation. For a front camera the sum is negated because its
     * preview is mirrored; for example, orientation 270 with display 90 gives (360 - 360 % 360) %
     * 360 = 0. For a back camera the display angle is subtracted: orientation 90 with display 0
     * gives 90.
     */
    private fun calculatePreviewRotation() : Int{
        val rotation : Int =
            if (cameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (360 - (cameraInfo!!.orientation + displayOrientation) % 360) % 360
            } else {
                (cameraInfo!!.orientation - displayOrientation + 360) % 360
            }
        return rotation
    }

    /**
     * Orientation hint for the recorder. The base angle adds (front) or subtracts (back) the
     * display angle without mirroring, and the difference between display and device orientation
     * is then applied, with opposite signs for front and back. Back example: orientation 90,
     * display 0, device 90 gives base 90, then (90 + (0 - 90) + 360) % 360 = 0. Front example:
     * orientation 270, display 0, device 90 gives base 270, then (270 + 90 + 360) % 360 = 0.
     */
    private fun calculateCaptureRotation() : Int {
        var rotation = if (cameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (cameraInfo!!.orientation
                    + displayOrientation) % 360
        } else {  // back-facing
            (cameraInfo!!.orientation
                    - displayOrientation
                    + 360) % 360
        }

        rotation = if(cameraInfo!!.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (rotation - (displayOrientation - deviceOrientation) + 360) % 360
        }else {
            (rotation + (displayOrientation - deviceOrientation) + 360) % 360
        }

        return rotation
    }


    /**
     * A direct callback runs on the current thread; otherwise the callback is posted to
     * externalHandler with the code.
     */
    private fun runCallback(cameraCallback: (Int) -> Unit, code: Int, directCallback: Boolean = false) {
        if(directCallback) {
            cameraCallback(code)
        }else {
            externalHandler.post(Runnable { cameraCallback(code) })
        }
    }

    /**
     * Reports success without reopening when a camera is already open. Otherwise it opens the
     * camera facing convertCameraPosition(expectedCameraPosition); an unknown position yields null
     * and a failure report. Exceptions from opening are reported as failure. With directCallback
     * the work and callbacks run synchronously on the caller's thread; without it, the work runs
     * on workerHandler and the callbacks go to externalHandler.
     */
    override fun openCamera(
        onSuccess: (Int) -> Unit,
        onFailed: (Int) -> Unit,
        directCallback: Boolean
    ) {
        Log.d(LOG_TAG, "Open Camera")
        val work = Runnable {
            try {
                if(!isOpened) {
                    camera = getDefaultCamera(convertCameraPosition(expectedCameraPosition))
                    isOpened = camera != null
                }

                if(isOpened) {
                    runCallback(onSuccess, CODE_SUCCSESS, directCallback)
                }else {
                    runCallback(onFailed, CODE_FAILED, directCallback)
                }
            }catch (e: Exception) {
                e.printStackTrace()
                runCallback(onFailed, CODE_FAILED, directCallback)
            }
        }
        if(directCallback) {
            work.run()
        }else {
            workerHandler.post(work)
        }
    }

    /**
     * Fails at once when no camera is open. It then binds the TextureView's SurfaceTexture,
     * applies the preview rotation and starts the preview. Any exception, such as a null
     * textureView, is reported through onFailed.
     */
    override fun startPreview(
        onSuccess: (Int) -> Unit,
        onFailed: (Int) -> Unit,
        directCallback: Boolean
    ) {
        val work = Runnable {
            if(!isOpened) {
                runCallback(onFailed, CODE_FAILED, directCallback)
                return@Runnable
            }

            try {
                camera!!.setPreviewTexture(previewImpl.textureView!!.surfaceTexture)
                camera!!.setDisplayOrientation(calculatePreviewRotation())
                camera!!.startPreview()
                isShowingPreview = true
                runCallback(onSuccess, CODE_SUCCSESS, directCallback)
            }catch (e: Exception) {
                e.printStackTrace()
                runCallback(onFailed, CODE_FAILED, directCallback)
            }
        }
        if(directCallback) {
            work.run()
        }else {
            workerHandler.post(work)
        }
    }

    /**
     * Always reports success, whether or not a preview was running.
     */
    override fun stopPreview(
        onSuccess: (Int) -> Unit,
        onFailed: (Int) -> Unit,
        directCallback: Boolean
    ) {
        val work = Runnable {
            stopPreview()

            runCallback(onSuccess, CODE_SUCCSESS, directCallback)
        }

        if(directCallback) {
            work.run()
        }else {
            workerHandler.post(work)
        }
    }

    /**
     * Does nothing unless a camera is open and its preview is showing, so calling it twice is
     * harmless.
     */
    private fun stopPreview() {
        if(isOpened && isShowingPreview) {
            camera!!.stopPreview()
            isShowingPreview = false
        }
    }

    /**
     * Requires an open camera. It first releases any previous recorder, which cancels a recording
     * still running. The path and listener are stored only after prepare succeeds and before
     * start, so stopRecording finds them. If start throws, isRecording is still false, so the
     * release in the catch does not call stopRecording and only onFailed reports the error.
     */
    override fun startVideoCapture(
        toFile: String,
        listener: VideoCaptureListener,
        onSuccess: (Int) -> Unit,
        onFailed: (Int) -> Unit,
        directCallback: Boolean
    ) {
        val work = Runnable {
            if(!isOpened) {
                runCallback(onFailed, CODE_FAILED, directCallback)
                return@Runnable
            }

            releaseMediaRecorder()

            try {
                if(prepareMediaRecorder(toFile)) {
                    recordingVideoFile = toFile
                    videoCaptureListener = listener

                    mediaRecorder!!.start()
                    isRecording = true
                    runCallback(onSuccess, CODE_SUCCSESS, directCallback)
                }else {
                    releaseMediaRecorder()
                    runCallback(onFailed, CODE_FAILED, directCallback)
                }
            }catch (e: Exception) {
                e.printStackTrace()
                releaseMediaRecorder()
                runCallback(onFailed, CODE_FAILED, directCallback)
            }
        }

        if(directCallback) {
            work.run()
        }else {
            workerHandler.post(work)
        }
    }

    /**
     * Finishes or cancels the recording, depending on cancelCapture, and ignores its errors. It
     * then releases the recorder and always reports success; the result of the recording itself
     * reaches only the VideoCaptureListener.
     */
    override fun stopVideoCapture(
        cancelCapture: Boolean,
        onSuccess: (Int) -> Unit,
        onFailed: (Int) -> Unit,
        directCallback: Boolean
    ) {
        val work = Runnable {
            if(isRecording) {
                try {
                    stopRecording(cancelCapture)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            releaseMediaRecorder()

            runCallback(onSuccess, CODE_SUCCSESS, directCallback)
        }

        if(directCallback) {
            work.run()
        }else {
            workerHandler.post(work)
        }
    }

    /**
     * releaseCamera also releases the recorder, so the second release finds nothing left. Always
     * reports success.
     */
    override fun destroyAll(
        onSuccess: (Int) -> Unit,
        onFailed: (Int) -> Unit,
        directCallback: Boolean
    ) {
        val work = Runnable {
            releaseMediaRecorder()
            releaseCamera()

            runCallback(onSuccess, CODE_SUCCSESS, directCallback)
        }

        if(directCallback) {
            work.run()
        }else {
            workerHandler.post(work)
        }
    }

    /**
     * Passes the stored display orientation as both values, so the display-minus-device term in
     * calculateCaptureRotation becomes 0.
     */
    fun setDisplayAndDeviceOrientation() {
        setDisplayAndDeviceOrientation(displayOrientation, displayOrientation)
    }

    /**
     * The angles are stored at once for later rotation calculations. An open camera's preview
     * rotation is updated on the worker thread. A recording already prepared keeps the orientation
     * hint it was given.
     */
    override fun setDisplayAndDeviceOrientation(displayOrientation: Int, deviceOrientation: Int) {
        Log.d(LOG_TAG, "Set Display and device orientation : ${displayOrientation},${deviceOrientation}")
        this.displayOrientation = displayOrientation
        this.deviceOrientation = deviceOrientation

        workerHandler.post(Runnable {
            if (isOpened) {
                try {
                    camera!!.setDisplayOrientation(calculatePreviewRotation())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    companion object {
        val LOG_TAG = "Camera1Handler"

        /**
         * Step ids accepted in findSize's optionalSearchSteps; other values are ignored there.
         */
        val SEARCH_SIZE_BY_SAME_RATIO = 0
        val SEARCH_SIZE_BY_CLOSEST_AREA = 1

        /**
         * Returns every quality the camera supports, in the fixed order QVGA, 480P, 720P, 1080P,
         * 2160P, LOW, HIGH, or an empty list. LOW and HIGH may repeat the dimensions of an earlier
         * entry.
         */
        fun getCamcorderProfiles(cameraId: Int) : ArrayList<CamcorderProfile> {
            var ret = ArrayList<CamcorderProfile>()
            if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA))
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P))
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P))
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P))
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P))
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW))
            }
            if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                ret.add(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH))
            }
            return ret
        }

        /**
         * Falls back step by step when a quality is missing: 1080P to 720P to 480P to QVGA to LOW.
         * For example, 1080P on a camera with only 480P passes through 720P and returns 480P.
         * 2160P is fetched directly and falls back to HIGH on an exception; HIGH and LOW are
         * fetched without a check. Any other value returns null.
         */
        fun getCamcorderProfile(cameraId: Int, videoQuality : Int) : CamcorderProfile? {

            var profile : CamcorderProfile? = null

            if(videoQuality == VIDEO_QUALITY_QVGA) {
                if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                    profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA)
                }else {
                    profile = getCamcorderProfile(cameraId, VIDEO_QUALITY_LOW)
                }
            }else if(videoQuality == VIDEO_QUALITY_480P) {
                if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                    profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P)
                }else {
                    profile = getCamcorderProfile(cameraId, VIDEO_QUALITY_QVGA)
                }
            }else if(videoQuality == VIDEO_QUALITY_720P) {
                if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                    profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P)
                }else {
                    profile = getCamcorderProfile(cameraId, VIDEO_QUALITY_480P)
                }
            }else if(videoQuality == VIDEO_QUALITY_1080P) {
                if(CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                    profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P)
                }else {
                    profile = getCamcorderProfile(cameraId, VIDEO_QUALITY_720P)
                }
            }else if(videoQuality == VIDEO_QUALITY_2160P) {
                try {
                    profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P)
                } catch(e: Exception) {
                    e.printStackTrace()
                    profile = getCamcorderProfile(cameraId, VIDEO_QUALITY_HIGH)
                }
            }else if(videoQuality == VIDEO_QUALITY_HIGH) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH)
            }else if(videoQuality == VIDEO_QUALITY_LOW) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW)
            }
            if(profile != null) {
                Log.d(LOG_TAG, "Video Quality is : ${videoQuality}")
            }

            return profile
        }

        /**
         * Copies the camera's sizes into the plain Size type that findSize works with.
         */
        fun convertSizes(sizes: List<Camera.Size>) : List<Size> {
            var ret = ArrayList<Size>()
            for(size in sizes) {
                ret.add(Size(size.width, size.height))
            }
            return ret
        }

        /**
         * Maps the plugin's position constants to CameraInfo facing values; any other value gives
         * null, which getDefaultCamera treats as no match.
         */
        fun convertCameraPosition(cameraPosition: Int) : Int? {
            when (cameraPosition) {
                CAMERA_POSITION_BACK -> {
                    return Camera.CameraInfo.CAMERA_FACING_BACK
                }
                CAMERA_POSITION_FRONT -> {
                    return Camera.CameraInfo.CAMERA_FACING_FRONT
                }
                else -> return null
            }
        }

        /**
         * Tries an exact match first, going through expected sizes in order against supported
         * sizes sorted by area, largest first. It then runs each optional step in the order given
         * and returns the first hit. The last resort is the smallest supported size, which throws
         * IndexOutOfBoundsException when supportedSizes is empty.
         */
        fun findSize(expectedSizes: Array<Size>, supportedSizes: List<Size>, optionalSearchSteps: Array<Int> = arrayOf(SEARCH_SIZE_BY_SAME_RATIO,
            SEARCH_SIZE_BY_CLOSEST_AREA)) : Size? {
            var size : Size? = null

            for(expectedSize in expectedSizes) {
                Log.d(LOG_TAG, "Expected Size : ${expectedSize.width},${expectedSize.height},${expectedSize.width.toDouble()/expectedSize.height.toDouble()}")
            }
            // Sorting by area, largest first, means that both the exact and the ratio search
            // return the largest matching size.
            val sortedSupportedSizes = supportedSizes.sortedByDescending { it.width * it.height }
            for(supportedSize in sortedSupportedSizes) {
                Log.d(LOG_TAG, "Supported Size : ${supportedSize.width},${supportedSize.height},${supportedSize.width.toDouble()/supportedSize.height.toDouble()}")
            }

            if(size == null) {
                for(i in 0 until expectedSizes.size) {
                    var expectedSize = expectedSizes[i]
                    for(j in 0 until sortedSupportedSizes.size) {
                        var supportedSize = sortedSupportedSizes[j]

                        if(isEqualSize(expectedSize, supportedSize)) {
                            size = supportedSize
                            break
                        }
                    }
                    if(size != null) {
                        break
                    }
                }
            }

            if(size != null) {
                Log.d(LOG_TAG, "Found Size : ${size.width},${size.height}")
                return size
            }

            // First supported size that has the aspect ratio of an expected size
            val defaultSearch = { expectedSizes: Array<Size>, sortedSupportedSizes: List<Size> ->
                var found : Size? = null
                for(expectedSize in expectedSizes) {
                    // Ratios are compared as exact doubles: 1920/1080 and 1280/720 both reduce to
                    // 16/9 and give identical values, while 854x480 (1.779) does not match them.
                    val expectedRatio = expectedSize.width.toDouble() / expectedSize.height.toDouble()
                    found = sortedSupportedSizes.firstOrNull { it.width.toDouble() / it.height.toDouble() == expectedRatio }
                    if(found != null) {
                        break
                    }
                }
                found
            }

            // Supported size whose area is closest to an expected size
            val backupSearch = { expectedSizes: Array<Size>, sortedSupportedSizes: List<Size> ->
                var found : Size? = null
                var minDiff = Int.MAX_VALUE
                for(expectedSize in expectedSizes) {
                    val expectedArea = expectedSize.width * expectedSize.height
                    for(supportedSize in sortedSupportedSizes) {
                        val diff = Math.abs(supportedSize.width * supportedSize.height - expectedArea)
                        if(diff < minDiff) {
                            minDiff = diff
                            found = supportedSize
                        }
                    }
                }
                found
            }

            // A step runs only while nothing has been found, and the loop returns at the first
            // non-null result.
            for(searchStep in optionalSearchSteps) {
                if (size == null) {
                    if (searchStep == SEARCH_SIZE_BY_SAME_RATIO) {
                        size = defaultSearch(expectedSizes, sortedSupportedSizes)
                    } else if (searchStep == SEARCH_SIZE_BY_CLOSEST_AREA) {
                        size = backupSearch(expectedSizes, sortedSupportedSizes)
                    }
                }
                if (size != null) {
                    Log.d(LOG_TAG, "Return Searched Size : ${size.width},${size.height}")
                    return size
                }
            }

            // Last element of the area-descending list, so the smallest supported size.
            size = sortedSupportedSizes[sortedSupportedSizes.size-1]
            return size
        }

        /**
         * Same width-and-height equality as the overload below, for the camera API's own Size
         * type.
         */
        fun isEqualSize(targetSize: Size, cameraSize: Camera.Size): Boolean {
            return (targetSize.width == cameraSize.width) && (targetSize.height == cameraSize.height)
        }

        fun isEqualSize(targetSize: Size, cameraSize: Size): Boolean {
            return (targetSize.width == cameraSize.width) && (targetSize.height == cameraSize.height)
        }
    }
}
