package com.brabezo.nscreen.android.components.webview_interface.common

import java.io.File

/**
 * The outcome of one video capture: the file the recorder wrote and the file it ended up in.
 */
interface VideoCaptureListener {
    fun onCaptureSuccess(expectedFile: File, destinationFile: File)

    fun onCaptureFailed(expectedFile: File?)
}
