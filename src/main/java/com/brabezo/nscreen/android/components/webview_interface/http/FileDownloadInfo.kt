package com.brabezo.nscreen.android.components.webview_interface.http

import java.io.File

/**
 * One download for FileDownloader: where from, where to, and what came of it.
 */
class FileDownloadInfo(val remoteUrl: String, val file: File) {
    var downloaded: Long = 0L
    /** -1 while the length is unknown. */
    var contentLength: Long = -1L
    var isCancelled = false
    var downloadSuccess = false
}
