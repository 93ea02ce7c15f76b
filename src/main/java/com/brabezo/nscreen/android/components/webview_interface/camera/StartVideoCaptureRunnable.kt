/*
 * Starts recording video into the plugin's base directory for a JavaScript call and records the
 * finished file in the video database. It checks that a camera view exists, reads optional groupId
 * and fileName from params, and names the file on disk after a fresh UUID. The request's
 * callbackId is answered by startVideoCapture's onSuccess or onFailed. The recording outcome is
 * reported separately through cameraPlugin.notifyVideoCapture, posted to mainHandler. On success,
 * metadata, size and a thumbnail are read from the file and stored with addVideo before the plugin
 * is notified.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Log
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.components.webview_interface.common.VideoCaptureListener
import com.brabezo.nscreen.android.util.Base64Util
import com.brabezo.nscreen.android.util.ByteUtil
import java.io.File
import java.util.UUID

class StartVideoCaptureRunnable(
    private val cameraPlugin: CameraPlugin,
    private val callbackId: String,
    private val params: Map<String, Any?>,
) : Runnable {
    override fun run() {
        if (cameraPlugin.currentView == null) {
            // Error : Camera is not opened
            cameraPlugin.manager.callJavascriptNormalCallback(
                callbackId,
                ResultParams.ERR_NO_CAMERA,
                isSuccess = false
            )
            return
        }

        var groupId: String = CameraPlugin.DEFAULT_GROUP_ID
        var virtualFileName: String? = null
        // Both casts share one try block. A non-String groupId, e.g. 5, throws before fileName is
        // read, so both keep their defaults, and the exception is only printed.
        try {

            params["groupId"]?.apply {
                groupId = this as String
            }

            params["fileName"]?.apply {
                virtualFileName = this as String
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Stripping the dashes leaves 32 hex characters. This id names both the file on disk and
        // the database row.
        val videoId = UUID.randomUUID().toString().replace("-", "")

        val realFileName = videoId
        // fileName only changes the stored title; without it the title is the videoId.
        if (virtualFileName == null) {
            virtualFileName = videoId
        }

        // If currentView became null after the first check, apply is skipped and the elvis branch
        // reports ERR_NO_CAMERA.
        cameraPlugin.currentView?.apply {
            // An unwritable directory is only logged; the capture still goes ahead.
            if (!cameraPlugin.baseDirectory.canWrite()) {
                Log.d(CameraPlugin.LOG_TAG, "Error! Cannot write to file!")
            }
            // The path has no extension: the base directory, a separator, then the 32-character
            // id.
            val filePath = "${cameraPlugin.baseDirectory.absolutePath}${File.separator}$realFileName"
            cameraImpl!!.startVideoCapture(
                filePath,
                object : VideoCaptureListener {
                    override fun onCaptureSuccess(expectedFile: File, destinationFile: File) {
                        // The stored file name comes from destinationFile, not expectedFile.
                        var expectedName = destinationFile.name

                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(destinationFile.absolutePath)

                        // extractMetadata returns strings, or null when a key is absent, and they
                        // are passed on unparsed.
                        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                        retriever.release()

                        var thumbnailBase64: String? = null
                        try {
                            // Any exception while building or encoding the thumbnail is caught and
                            // leaves thumbnailBase64 null.
                            val thumbnail = ThumbnailUtils.createVideoThumbnail(destinationFile.absolutePath,
                                MediaStore.Images.Thumbnails.MICRO_KIND)
                            thumbnailBase64 = Base64Util.convert(thumbnail)
                            thumbnailBase64 = "data:image/png;base64,$thumbnailBase64"
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // No thumbnail
                        }

                        val fileSizeByte = destinationFile.length()

                        Log.d(
                            CameraPlugin.LOG_TAG,
                            "Capture complete : ${destinationFile.absolutePath},${fileSizeByte} Byte ( ${ByteUtil.getKbSize(
                                destinationFile)} Kb ),${width}x$height, duration : $duration")
                        // The database write and the notification run on mainHandler rather than
                        // on the thread that delivers this callback.
                        cameraPlugin.mainHandler.post {
                            // virtualFileName is non-null here because it was defaulted to videoId
                            // before the capture started.
                            val video = cameraPlugin.videoDB.addVideo(
                                groupId = groupId,
                                videoId = videoId,
                                fileName = expectedName,
                                title = virtualFileName!!,
                                sizeByte = fileSizeByte,
                                width = width,
                                height = height,
                                duration = duration,
                                mimeType = mimeType,
                                thumbnail = thumbnailBase64
                            )

                            cameraPlugin.notifyVideoCapture(success = true, video = video)
                        }
                    }

                    // A failed capture adds no database row and notifies with a null video.
                    override fun onCaptureFailed(expectedFile: File?) {
                        Log.d(CameraPlugin.LOG_TAG, "Capture Failed")
                        cameraPlugin.mainHandler.post {
                            cameraPlugin.notifyVideoCapture(success = false, video = null)
                        }
                    }
                },
                onSuccess = {
                    cameraPlugin.manager.callJavascriptNormalCallback(callbackId,
                        emptyMap(),
                        true)
                },
                onFailed = {
                    cameraPlugin.manager.callJavascriptNormalCallback(callbackId,
                        ResultParams.ERR_UNKNOWN,
                        isSuccess = false)
                }
            )
        } ?: cameraPlugin.manager.callJavascriptNormalCallback(callbackId,
            ResultParams.ERR_NO_CAMERA,
            isSuccess = false)
    }
}
