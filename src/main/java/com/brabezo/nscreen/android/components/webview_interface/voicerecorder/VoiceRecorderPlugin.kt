/*
 * Bridges JavaScript commands from a web view to a voice recorder by routing each command name
 * through execute to a handler that drives VoiceRecordHandler, and each handler answers through
 * manager callbacks. For startRecording, options come from the params map, the output path is
 * built under a "voiceRecording" directory and checked to stay inside it, and capture starts on
 * the main thread. Capture completion, failure and amplitude updates go to the one state-listener
 * callback id, which setStateListener stores and removeStateListener or deinitPlugin clear.
 * Pausing the host stops an ongoing recording.
 */
package com.brabezo.nscreen.android.components.webview_interface.voicerecorder

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.MimeTypeMap
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.MediaCaptureListener
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.util.AppUtil
import com.brabezo.nscreen.android.util.ByteUtil
import com.brabezo.nscreen.android.util.parseInt
import com.brabezo.nscreen.android.util.parseString
import java.io.File

class VoiceRecorderPlugin(context: Context, manager: JSInterfaceManager) : JSPlugin(context, manager) {
    companion object{
        val LOG_TAG = "VoiceRecorderPlugin"
        /**
         * Maps a JS-supplied source name to a MediaRecorder.AudioSource constant by exact,
         * case-sensitive match. Any other text, such as "mic", yields null, and startRecording
         * passes that null on as expectedAudioSource.
         */
        fun convertAudioSource(text:String): Int? {
            val STR_DEFAULT = "DEFAULT"
            if (text == STR_DEFAULT) {
                return MediaRecorder.AudioSource.DEFAULT
            }
            val STR_MIC = "MIC"
            if (text == STR_MIC) {
                return MediaRecorder.AudioSource.MIC
            }
            val STR_CAMCORDER = "CAMCORDER"
            if (text == STR_CAMCORDER) {
                return MediaRecorder.AudioSource.CAMCORDER
            }

            val STR_UNPROCESSED = "UNPROCESSED"
            if (text == STR_UNPROCESSED) {
                return MediaRecorder.AudioSource.UNPROCESSED
            }
            val STR_VOICE_CALL = "VOICE_CALL"
            if (text == STR_VOICE_CALL) {
                return MediaRecorder.AudioSource.VOICE_CALL
            }

            return null
        }

        /**
         * Works like convertAudioSource: only "DEFAULT", "AMR_NB" and "AAC" are recognized, and
         * everything else returns null.
         */
        fun convertAudioEncoder(text:String): Int? {
            val STR_DEFAULT = "DEFAULT"
            if (text == STR_DEFAULT) {
                return MediaRecorder.AudioEncoder.DEFAULT
            }

            val STR_AMR_NB = "AMR_NB"
            if (text == STR_AMR_NB) {
                return MediaRecorder.AudioEncoder.AMR_NB
            }
            val STR_AAC = "AAC"
            if (text == STR_AAC) {
                return MediaRecorder.AudioEncoder.AAC
            }

            return null
        }
    }


    override val id: String
        get()= LOG_TAG

    /**
     * Recorder start and stop calls and listener notifications are posted here, so they run on the
     * main looper in the order posted.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    val baseDirectory = File(AppUtil.getDocumentPath(context),"voiceRecording")

    /**
     * Creates the recording directory once, when the plugin is constructed; the result of mkdirs
     * is not checked.
     */
    init{
        if(!baseDirectory.exists()){
            baseDirectory.mkdirs()
        }
    }

    /**
     * Holds the callback id of a single JS listener, so each setStateListener call replaces the
     * previous one. While it is null, notifyStateListener drops events.
     */
    var stateListenerCallbackId : String? = null

    val voiceRecordHandler = VoiceRecordHandler(context).apply {
        // Each amplitude value is reposted to the main handler and forwarded as an
        // onRecordingInfoUpdate event whose data holds the key "amp".
        onRecorderMaxAmpListener = { v ->
            mainHandler.post {
                notifyStateListener("onRecordingInfoUpdate", mapOf("amp" to v))
            }
        }
    }

    override fun initPlugin() {
        super.initPlugin()
    }

    override fun deinitPlugin() {
        super.deinitPlugin()
        // Tears down the recorder with no-op callbacks, then clears the listener so no further
        // events reach JS.
        voiceRecordHandler.destroyAll({},{},false)
        stateListenerCallbackId = null
    }

    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        // Unknown command names match no branch, so their callback is never answered.
        when(command){
            "startRecording"->{
                startRecording(callbackId, params)
            }
            "stopRecording"->{
                stopRecording(callbackId, params)
            }
            "setStateListener"->{
                setStateListener(callbackId, params)
            }
            "removeStateListener"->{
                removeStateListener(callbackId, params)
            }
            "removeAllLocalRecordedFiles"->{
                removeAllLocalRecordedFiles(callbackId, params)
            }
        }
    }

    fun removeAllLocalRecordedFiles(callbackId: String, params: Map<String, Any>){
        // Deletes each direct entry of the recording directory, ignoring the result of delete, and
        // then reports success either way.
        baseDirectory.listFiles().forEach {
            it.delete()
        }
        manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
    }

    fun startRecording(callbackId: String, params: Map<String, Any>) {
        mainHandler.post {
            // These defaults apply when a key is absent. A setting left null is handed to the
            // recorder as null.
            var fileName = "voiceRecord.mp4"
            var audioEncodingBitRate: Int? = null
            var audioSamplingRate: Int? = null
            var audioChannel: Int? = null

            var audioSource: Int? = null
            var audioEncoder: Int? = null

            // All keys are parsed in one try block, so a bad value stops parsing of the keys after
            // it. For example, a non-String fileName keeps every later option at its default, and
            // recording still goes ahead.
            try {
                params["fileName"]?.let {
                    fileName = it as String
                }
                params["audioEncodingBitRate"]?.let {
                    audioEncodingBitRate = parseInt(it)
                }
                params["audioSamplingRate"]?.let {
                    audioSamplingRate = parseInt(it)
                }
                params["audioChannel"]?.let {
                    audioChannel = parseInt(it)
                }

                params["androidAudioSource"]?.let {
                    audioSource = convertAudioSource(parseString(it))
                }

                params["androidAudioEncoder"]?.let {
                    audioEncoder = convertAudioEncoder(parseString(it))
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }


            // Files without an extension are recorded as mp4
            var filePath = "${baseDirectory.absolutePath}${File.separator}$fileName"
            // A name such as "memo" has an empty extension and becomes "memo.mp4", while
            // "memo.m4a" is kept as it is.
            if (MimeTypeMap.getFileExtensionFromUrl(filePath).length < 1) {
                filePath += ".mp4"
            }

            // A name such as "../x.mp4" resolves outside the base directory, so the call fails
            // with ERR_UNKNOWN before the recorder is touched.
            if (!isInsideBaseDirectory(File(filePath))) {
                manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                return@post
            }



            voiceRecordHandler.run {
                expectedAudioSource = audioSource
                expectedAudioEncoder = audioEncoder

                // The file extension, for example "mp4" for the default name, becomes the expected
                // output format.
                expectedOutputFormat = MimeTypeMap.getFileExtensionFromUrl(filePath)

                // This is assigned before every start and every stop, so the recorder always holds
                // the manager's current jsHandler.
                externalHandler = manager.jsHandler

                expectedAudioBitRate = audioEncodingBitRate
                expectedAudioSamplingRate = audioSamplingRate
                expectedAudioChannel = audioChannel


                startVoiceCapture(filePath, object : MediaCaptureListener{
                    override fun onCaptureSuccess(expectedFile: File) {
                        // Reads duration and MIME type from the finished file and releases the
                        // retriever before building the event data.
                        val mediaMetadataRetriever = MediaMetadataRetriever()
                        mediaMetadataRetriever.setDataSource(expectedFile.absolutePath)
                        val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        val mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                        mediaMetadataRetriever.release()
                        val size = expectedFile.length()
                        Log.d(LOG_TAG, "Capture complete : ${expectedFile.absolutePath},${size} Byte ( ${ByteUtil.getKbSize(expectedFile)} Kb ),$mimeType, duration : $duration")


                        // The captureComplete event carries localPath, mimeType, duration as the
                        // retriever's string value, and size in bytes.
                        val data = HashMap<String, Any>()
                        data["localPath"] = expectedFile.absolutePath
                        data["mimeType"] = mimeType
                        data["duration"] = duration
                        data["size"] = size


                        mainHandler.post {
                            notifyStateListener("captureComplete", data)
                        }
                    }

                    override fun onCaptureFailed(expectedFile: File?) {
                        Log.d(LOG_TAG, "Capture Failed")

                        mainHandler.post {
                            notifyStateListener("captureFailed")
                        }
                    }
                },{
                   // This success answers only the startRecording call. The recorded file is
                   // reported later through the captureComplete event.
                   manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                },{ code->
                    if(code == VoiceRecordHandler.CODE_FAILED_PERMISSION_DENIED){
                        manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PERMISSION_DENIED, false)
                    }else{
                        manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                    }
                }, false)
            }
        }
    }

    fun stopRecording(callbackId: String, params: Map<String, Any>) {
        mainHandler.post {
            voiceRecordHandler.run{
                externalHandler = manager.jsHandler
                // Both callbacks report success, so the JS caller sees stopRecording succeed
                // whichever path the handler takes.
                stopVoiceCapture(false,{
                    manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                }, {
                    manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                }, false)
            }
        }
    }

    private fun isInsideBaseDirectory(file: File): Boolean {
        return try {
            val basePath = baseDirectory.canonicalPath
            // Appending the separator keeps a sibling such as "voiceRecording2" from passing the
            // prefix test. The base directory itself also fails, and any error while resolving
            // paths counts as outside.
            file.canonicalPath.startsWith(basePath + File.separator)
        } catch (ex: Exception) {
            false
        }
    }

    private fun setStateListener(callbackId: String, map: Map<String, Any>) {
        // Only the id is stored and the call is not answered here, so this callback stays open to
        // receive every later event.
        stateListenerCallbackId = callbackId
    }

    private fun removeStateListener(callbackId: String, map: Map<String, Any>) {
        stateListenerCallbackId = null
        manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
    }

    fun notifyStateListener(event: String, data: Map<String, Any>? = null) {
        // Nothing is sent without a registered listener, and the "data" key is left out when data
        // is null.
        stateListenerCallbackId?.let {
            val params = HashMap<String, Any>()
            params["event"] = event
            data?.let {
                params["data"] = data
            }
            manager.callJavascriptNormalCallback(it, params, true ,false)
        }
    }


    override fun onPause() {
        super.onPause()
        // Stops only an active recording when the host pauses, with no-op callbacks since no JS
        // call is waiting. The first argument is true here, while stopRecording passes false.
        if(voiceRecordHandler.isRecording){
            voiceRecordHandler.stopVoiceCapture(true, {},{},false)
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
