/*
 * startVoiceCapture checks the RECORD_AUDIO permission first, and may ask for it and call itself
 * again. It then releases any earlier recorder, builds a new one from the expected* fields, and on
 * start keeps the recorder, the path and the listener. stopVoiceCapture and destroyAll both end in
 * stopRecording, which hands the file to the listener stored at start. Those four fields are the
 * state shared between calls, and only isRecording is synchronized.
 */
package com.brabezo.nscreen.android.components.webview_interface.voicerecorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.util.Log
import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.components.webview_interface.common.MediaCaptureListener
import java.io.File

/**
 * Records audio only with MediaRecorder. As in Camera1Handler, work runs on a worker thread unless
 * directCallback is set, and callbacks are posted to externalHandler. While recording, the
 * maximum amplitude goes to onRecorderMaxAmpListener every MAX_AMP_INTERVAL ms.
 */
class VoiceRecordHandler(val context: Context) {

    companion object {
        const val LOG_TAG = "VoiceRecordHandler"
        /**
         * Result codes given to onSuccess and onFailed; CODE_FAILED_PERMISSION_DENIED comes only
         * from the permission path in startVoiceCapture.
         */
        const val CODE_SUCCSESS = 0
        const val CODE_FAILED = 1
        const val CODE_FAILED_PERMISSION_DENIED = 2
        /**
         * Milliseconds between amplitude reads; 50 gives about twenty reads a second.
         */
        const val MAX_AMP_INTERVAL = 50L

        /**
         * Lives in the companion, so one daemon thread serves every instance, and work from all
         * handlers runs in the order it was posted.
         */
        val workerThread = HandlerThread("VoiceRecordWorker").apply {
            isDaemon = true
            start()
        }
        val workerHandler = Handler(workerThread.looper)

        /** The output format for a file extension; MPEG_4 when it is none of these. */
        fun convertOutputFormat(extension: String?): Int = when (extension?.lowercase()) {
            "3gp" -> MediaRecorder.OutputFormat.THREE_GPP
            "aac" -> MediaRecorder.OutputFormat.AAC_ADTS
            "amr" -> MediaRecorder.OutputFormat.AMR_NB
            else -> MediaRecorder.OutputFormat.MPEG_4
        }
    }

    /**
     * A null field keeps a default: MIC for the source, AAC for the encoder, and the recorder's
     * own bit rate, sampling rate and channel count.
     */
    var expectedAudioSource: Int? = null
    var expectedAudioEncoder: Int? = null
    /** The extension of the file to record, which picks the output format. */
    var expectedOutputFormat: String? = null
    var expectedAudioBitRate: Int? = null
    var expectedAudioSamplingRate: Int? = null
    var expectedAudioChannel: Int? = null

    /**
     * Defaults to the main thread; assign another handler to get the callbacks on its looper.
     */
    var externalHandler = Handler(Looper.getMainLooper())

    var onRecorderMaxAmpListener: ((Int) -> Unit)? = null

    /**
     * Read by the amplitude poll on the worker thread, while with directCallback the work sets it
     * on the caller's thread.
     */
    var isRecording: Boolean = false
        @Synchronized get
        @Synchronized set

    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: String? = null
    private var captureListener: MediaCaptureListener? = null

    /**
     * Reschedules itself only while a recorder exists and isRecording holds, so clearing the flag
     * in stopRecording ends the chain at its next run. The listener is invoked on the worker
     * thread, not through externalHandler. MediaRecorder.getMaxAmplitude returns the peak since
     * the previous call, so each value covers about one interval.
     */
    private val maxAmpPoll = object : Runnable {
        override fun run() {
            val recorder = mediaRecorder ?: return
            if (!isRecording) return
            onRecorderMaxAmpListener?.invoke(recorder.maxAmplitude)
            workerHandler.postDelayed(this, MAX_AMP_INTERVAL)
        }
    }

    /**
     * With directCallback the callback runs at once on the current thread and nothing is posted.
     */
    private fun runCallback(callback: (Int) -> Unit, code: Int, directCallback: Boolean) {
        if (directCallback) callback(code) else externalHandler.post { callback(code) }
    }

    private fun runWork(directCallback: Boolean, work: () -> Unit) {
        if (directCallback) work() else workerHandler.post(work)
    }

    /**
     * Asks for RECORD_AUDIO first when it is missing; a refusal answers
     * CODE_FAILED_PERMISSION_DENIED.
     */
    fun startVoiceCapture(toFile: String, listener: MediaCaptureListener, onSuccess: (Int) -> Unit, onFailed: (Int) -> Unit, directCallback: Boolean = false) {
        // The check runs on the caller's thread, before any work is queued.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Only a context that implements PermissionDelegate can ask for the permission; any
            // other context fails at once.
            val delegate = context as? PermissionDelegate
            if (delegate == null) {
                runCallback(onFailed, CODE_FAILED_PERMISSION_DENIED, directCallback)
                return
            }
            delegate.needPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), object : PermissionResultHandler() {
                override fun onPermissionResult() {
                    if (isAllGranted) {
                        // On a grant the whole call repeats, so the check passes and recording
                        // starts with the same arguments.
                        startVoiceCapture(toFile, listener, onSuccess, onFailed, directCallback)
                    } else {
                        runCallback(onFailed, CODE_FAILED_PERMISSION_DENIED, directCallback)
                    }
                }
            })
            return
        }
        runWork(directCallback) {
            // An earlier recording is cancelled first: its file is deleted and its listener gets
            // onCaptureFailed(null). Its recorder is then released.
            releaseMediaRecorder()
            val recorder = MediaRecorder()
            try {
                // MediaRecorder needs the source before the output format, and the format before
                // the encoder, the output file and prepare, so these calls keep that order.
                recorder.setAudioSource(expectedAudioSource ?: MediaRecorder.AudioSource.MIC)
                // Null or an unknown extension such as "m4a" selects MPEG_4.
                recorder.setOutputFormat(convertOutputFormat(expectedOutputFormat))
                recorder.setAudioEncoder(expectedAudioEncoder ?: MediaRecorder.AudioEncoder.AAC)
                expectedAudioBitRate?.let { recorder.setAudioEncodingBitRate(it) }
                expectedAudioSamplingRate?.let { recorder.setAudioSamplingRate(it) }
                expectedAudioChannel?.let { recorder.setAudioChannels(it) }
                // Removing an old file at the path means the exists and length checks in
                // stopRecording can only see this recording.
                File(toFile).delete()
                recorder.setOutputFile(toFile)
                recorder.prepare()
                recorder.start()
            } catch (e: Exception) {
                e.printStackTrace()
                // The failed recorder is released and no field is set, so mediaRecorder stays null
                // and the listener is never stored or notified.
                recorder.release()
                runCallback(onFailed, CODE_FAILED, directCallback)
                return@runWork
            }
            // The state is set only after start succeeds, so stopRecording never sees a recorder
            // that did not start.
            mediaRecorder = recorder
            recordingFile = toFile
            captureListener = listener
            isRecording = true
            // The first amplitude read comes MAX_AMP_INTERVAL after start.
            workerHandler.postDelayed(maxAmpPoll, MAX_AMP_INTERVAL)
            runCallback(onSuccess, CODE_SUCCSESS, directCallback)
        }
    }

    /**
     * A cancelled capture deletes its file and reports a failure; a missing or empty file is a
     * failure too.
     */
    fun stopVoiceCapture(cancelCapture: Boolean = false, onSuccess: (Int) -> Unit, onFailed: (Int) -> Unit, directCallback: Boolean = false) {
        // The callback reports CODE_SUCCSESS whatever stopRecording decided, even when nothing was
        // recording; the capture's outcome goes to the MediaCaptureListener instead.
        runWork(directCallback) {
            stopRecording(cancelCapture)
            runCallback(onSuccess, CODE_SUCCSESS, directCallback)
        }
    }

    /**
     * Cancels any running capture, deleting its file, and frees the recorder.
     */
    fun destroyAll(onSuccess: (Int) -> Unit, onFailed: (Int) -> Unit, directCallback: Boolean = false) {
        runWork(directCallback) {
            releaseMediaRecorder()
            runCallback(onSuccess, CODE_SUCCSESS, directCallback)
        }
    }

    private fun stopRecording(cancelCapture: Boolean) {
        // A second stop, or a release after a stop, returns here without notifying any listener
        // again.
        if (!isRecording) return
        // Clearing the flag first makes the next amplitude poll stop.
        isRecording = false
        val file = recordingFile?.let { File(it) }
        var stopped = true
        try {
            // MediaRecorder.stop throws when no valid data was recorded, for example right after
            // start; that is treated as a failed capture.
            mediaRecorder?.stop()
        } catch (e: Exception) {
            Log.d(LOG_TAG, "Stop failed : $e")
            stopped = false
        }
        // The listener and path are cleared before the listener is called, so each capture reports
        // once.
        val listener = captureListener
        captureListener = null
        recordingFile = null
        // For example, a stop that ran but left a 0-byte file deletes it and calls
        // onCaptureFailed(file); a cancel calls onCaptureFailed(null).
        if (cancelCapture || !stopped || file == null || !file.exists() || file.length() <= 0) {
            file?.delete()
            listener?.onCaptureFailed(if (cancelCapture) null else file)
        } else {
            listener?.onCaptureSuccess(file)
        }
    }

    /**
     * Cancels through stopRecording first, so any recording ends before release; the null field
     * makes later polls return at once.
     */
    private fun releaseMediaRecorder() {
        stopRecording(true)
        mediaRecorder?.release()
        mediaRecorder = null
    }
}
