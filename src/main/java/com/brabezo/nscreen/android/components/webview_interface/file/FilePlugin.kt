/*
 * Gives JavaScript the contents of local files through the interface manager. execute sends the
 * "toByteArray" and "toBase64" commands to their handlers. Each handler reads params["localPath"],
 * answers ERR_PARAMS for a missing path and ERR_FILE_NOT_EXISTS for a missing or empty file, then
 * replies with the contents and a MIME type guessed from the extension. Every reply goes through
 * manager.callJavascriptNormalCallback with the caller's callbackId, and the conversion time is
 * logged. execute does not dispatch to toByteArrayWithStringBuffer, which writes its JSON reply by
 * hand.
 */
package com.brabezo.nscreen.android.components.webview_interface.file

import android.content.Context
import android.util.Log
import android.webkit.MimeTypeMap
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.util.Base64Util
import com.brabezo.nscreen.android.util.ByteUtil
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Locale

class FilePlugin(context: Context, manager: JSInterfaceManager) : JSPlugin(context, manager) {
    override val id: String = "FilePlugin"

    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        // Any other command falls through and no callback is made.
        if (command.equals("toByteArray")) {
            toByteArray(callbackId, params)
        } else if (command.equals("toBase64")) {
            toBase64(callbackId, params)
        }
    }

    // A type that the extension does not give is reported as "application/octet-stream".
    private fun mimeTypeOf(file: File): String = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.name.substring(file.name.lastIndexOf('.') + 1).lowercase(Locale.getDefault())) ?: "application/octet-stream"

    fun toByteArray(callbackId: String, params: Map<String, Any>) {
        var fileName: String? = null
        try {
            // A value that is not a String makes the cast throw, and the catch leaves fileName
            // null, so it is reported as ERR_PARAMS.
            fileName = params["localPath"] as String?
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (fileName == null) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }

        val file = File(fileName)
        // A zero-length file is treated the same as a missing one.
        if(!file.exists() || file.length() <= 0) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_FILE_NOT_EXISTS, false)
            return
        }

        val size = ByteUtil.getKbSize(file)
        Log.d(LOG_TAG, "Convert to JS Array : $size kb")

        val mimeType: String = mimeTypeOf(file)
        val s = Date().time
        // readBytes loads the whole file into memory at once, and the byte array is handed to the
        // manager as it is.
        val paramMap = hashMapOf(
            "data" to file.readBytes(),
            "mimeType" to mimeType
        )
        val e = Date().time
        Log.d(LOG_TAG, "Convert Duration : " + (e - s))
        manager.callJavascriptNormalCallback(callbackId, paramMap, true)
    }

    fun toBase64(callbackId: String, params: Map<String, Any>) {
        var fileName: String? = null
        var attachContentType = false

        try {
            // If attachContentType is present but not a Boolean, the cast throws after fileName is
            // already set, so the path is kept and the flag stays false.
            fileName = params["localPath"] as String?
            attachContentType = params["attachContentType"] as Boolean? ?: false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (fileName == null) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }

        val file = File(fileName)
        if(!file.exists() || file.length() <= 0) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_FILE_NOT_EXISTS, false)
            return
        }

        val size = ByteUtil.getKbSize(file)
        Log.d(LOG_TAG, "Convert to Base64 : $size kb")

        val mimeType: String = mimeTypeOf(file)

        val s = Date().time
        var paramMap: Map<String, String>? = null
        // With attachContentType, the data becomes a data URL, so a .png file gives
        // "data:image/png;base64,..." and otherwise the data is bare Base64.
        paramMap = if(attachContentType) {
            hashMapOf(
                "data" to "data:$mimeType;base64,${Base64Util.getStringFile(file)}",
                "mimeType" to mimeType
            )
        } else {
            hashMapOf(
                "data" to Base64Util.getStringFile(file),
                "mimeType" to mimeType
            )
        }
        val e = Date().time
        Log.d(LOG_TAG, "Convert Duration : " + (e - s))

        manager.callJavascriptNormalCallback(callbackId, paramMap!!, true)
    }

    @Throws(IOException::class)
    fun toByteArrayWithStringBuffer(callbackId: String, params: Map<String, Any>) {
        var fileName: String? = null
        try {
            fileName = params["localPath"] as String?
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (fileName == null) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }

        val file = File(fileName)
        if(!file.exists() || file.length() <= 0) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_FILE_NOT_EXISTS, false)
            return
        }

        val mimeType: String = mimeTypeOf(file)

        val s = Date().time
        // The reply text is built as {"data":[v1,v2,...],"mimeType":"..."}, where each value is
        // one that ByteUtil.readFile passes to the lambda.
        val sb = StringBuilder("{")
        sb.append("\"data\":").append("[")
        // i is true only before the first value, so commas go between values and never lead.
        var i = true
        ByteUtil.readFile(file) { b ->
            if (i) {
                sb.append(b)
                i = false
            } else {
                sb.append(",").append(b)
            }
        }
        sb.append("]")
        sb.append(",")
        sb.append("\"mimeType\":").append("\"").append(mimeType).append("\"")
        sb.append("}")
        val e = Date().time
        Log.d(LOG_TAG, "Convert Duration : " + (e - s))
        // The reply is passed as a lambda that returns the built string, not as a map.
        manager.callJavascriptNormalCallback(callbackId, { sb.toString() }, true)
    }

    companion object {
        /**
         * Tag used by every Log.d call in this class.
         */
        val LOG_TAG = "FilePlugin"
    }
}
