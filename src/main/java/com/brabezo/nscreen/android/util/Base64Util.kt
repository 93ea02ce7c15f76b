/*
 * Converts between Base64 text and images or raw file bytes. Images are encoded as PNG and decoded
 * after dropping any prefix up to the first comma. Files are encoded either in 1 KB chunks through
 * a streaming encoder or all at once in memory. The default flags omit padding and line breaks,
 * except in convertFromFile.
 */
package com.brabezo.nscreen.android.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Base64OutputStream

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

object Base64Util {

    fun convert(base64Str: String): Bitmap? {
        // With no comma, indexOf gives -1, so the whole string is kept;
        // "data:image/png;base64,iVBOR" becomes "iVBOR".
        val pureBase64Encoded = base64Str.substring(base64Str.indexOf(",") + 1)
        // Base64.decode throws IllegalArgumentException on malformed input; bytes that are no
        // image give null.
        val decodedBytes = Base64.decode(pureBase64Encoded, 0)
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    /**
     * @param bitmap
     * @return base64 String
     */
    fun convert(bitmap: Bitmap, flags: Int = (Base64.NO_PADDING or Base64.NO_WRAP)): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)

        return Base64.encodeToString(baos.toByteArray(), flags)
    }

    fun getStringFile(f: File, flags: Int = (Base64.NO_PADDING or Base64.NO_WRAP)): String {
        var inputStream: FileInputStream? = null
        val baos = ByteArrayOutputStream()
        try {
            inputStream = FileInputStream(f.absolutePath)
            val buffer = ByteArray(1024)
            var length = inputStream.read(buffer)
            val output64 = Base64OutputStream(baos, flags)

            while (length != -1) {
                output64.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }

            // Closing the encoder flushes the last partial Base64 group; reading baos before this
            // would drop trailing characters.
            output64.close()
            // The encoded bytes are ASCII, so the default charset conversion keeps them unchanged.
            return baos.toString()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }

        // Reached only after a file or read error has been printed, so any failure yields an empty
        // string.
        return ""
    }

    fun convertFromFile(file: File, flags: Int = Base64.DEFAULT): String {
       // Reads the whole file into memory; DEFAULT flags add padding and line breaks.
       return Base64.encodeToString(file.readBytes(), flags)
    }

}
