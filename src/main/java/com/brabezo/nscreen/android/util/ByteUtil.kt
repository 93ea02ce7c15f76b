/*
 * Reports file sizes in kilobytes and streams a file's bytes to a callback. Reading goes one byte
 * at a time through an unbuffered stream. Errors are printed rather than thrown, and the stream is
 * always closed.
 */
package com.brabezo.nscreen.android.util

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Common utils for bytes
 */

object ByteUtil {

    fun getKbSize(file: File): Double {
        val byteSize = file.length().toDouble()

        return if (byteSize > 0) {
            // Example: 1536 bytes gives 1.5.
            byteSize / 1024
        }
        else {
            0.0
        }
    }

    /**
     * Being inline, onRead may return from the caller; the finally block still closes the stream.
     */
    inline fun readFile(f: File, onRead: (byte: Int) -> Unit) {
        var inputStream: FileInputStream? = null
        try {
            inputStream = FileInputStream(f.absolutePath)
            // read gives each byte as 0 to 255 and -1 at end of file.
            var buffer = inputStream.read()

            while (buffer != -1) {
                onRead(buffer)

                buffer = inputStream.read()
            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
    }


}
