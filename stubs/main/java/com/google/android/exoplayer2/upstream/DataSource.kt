/* Stand-in for ExoPlayer 2's data sources (see ExoPlayer.kt). */
package com.google.android.exoplayer2.upstream

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException

interface DataSource {
    interface Factory {
        fun createDataSource(): DataSource
    }
}

class DataSpec(val uri: Uri)

/**
 * open fails unless the spec names a readable local file; close forgets it.
 */
class FileDataSource : DataSource {
    var uri: Uri? = null
        private set

    fun open(dataSpec: DataSpec): Long {
        val file = File(dataSpec.uri.path ?: "")
        if (!file.canRead()) throw FileNotFoundException(dataSpec.uri.toString())
        uri = dataSpec.uri
        return file.length()
    }

    fun close() {
        uri = null
    }
}
