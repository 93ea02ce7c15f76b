package com.brabezo.nscreen.android.components.webview_interface.common

import java.io.File

/**
 * The outcome of one audio capture.
 */
interface MediaCaptureListener {
    fun onCaptureSuccess(expectedFile: File)

    fun onCaptureFailed(expectedFile: File?)
}
