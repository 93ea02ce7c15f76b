/*
 * Drives VoiceRecorderPlugin under Robolectric through calls made on a Page, and checks the
 * answers and the events sent to its state listener. The first test records, stops and then
 * deletes the recordings. The second checks that file names leading out of the recording folder,
 * and a denied permission request, are refused. The last checks that audio source and encoder
 * names map exactly to MediaRecorder constants.
 */
package com.brabezo.nscreen.android

import android.content.pm.PackageManager
import android.media.MediaRecorder
import com.brabezo.nscreen.android.components.webview_interface.voicerecorder.VoiceRecorderPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceRecorderTest {

    @Test
    fun recordingReportsAmpsThenTheFinishedFile() {
        val page = Page()
        val plugin = page.manager.findPlugin("VoiceRecorderPlugin") as VoiceRecorderPlugin
        // The listener is registered before startRecording so that its answers hold every event of
        // the recording, ending with captureComplete.
        val state = page.call("VoiceRecorderPlugin", "setStateListener")
        assertTrue(page.answer(page.call("VoiceRecorderPlugin", "startRecording", """{"fileName":"memo","androidAudioSource":"MIC"}""")).success)
        page.run(1500)
        assertTrue(page.answer(page.call("VoiceRecorderPlugin", "stopRecording")).success)
        page.run()
        val events = page.answers(state)
        val amps = events.filter { it["event"]!!.asString() == "onRecordingInfoUpdate" }
        // At least one level update must carry a positive amp, so a recording of pure silence
        // would fail here.
        assertTrue(amps.any { it["data"]!!.asObject().getInt("amp", 0) > 0 })
        val done = events.last()
        assertEquals("captureComplete", done["event"]!!.asString())
        val data = done["data"]!!.asObject()
        val file = File(data.getString("localPath", null))
        // A fileName of "memo" with no extension is saved as memo.mp4 inside baseDirectory.
        // Canonical paths are compared so that differently written paths to the same file still
        // match.
        assertEquals(File(plugin.baseDirectory, "memo.mp4").canonicalPath, file.canonicalPath)
        assertEquals("audio/mp4", data.getString("mimeType", null))
        assertTrue(data.getString("duration", "0").toInt() > 0)
        assertEquals(file.length(), data.getLong("size", 0))

        assertTrue(page.answer(page.call("VoiceRecorderPlugin", "removeAllLocalRecordedFiles")).success)
        // The folder must still exist, since listFiles would give null otherwise, and it must be
        // empty.
        assertEquals(0, plugin.baseDirectory.listFiles()!!.size)
    }

    @Test
    fun pathOutsideTheFolderOrDeniedPermissionIsRefused() {
        val page = Page(Page.launch(grant = false))
        // These refusals are asserted even though permission is not granted, so the path check
        // must answer before any permission request.
        assertEquals("ERR_UNKNOWN", page.answer(page.call("VoiceRecorderPlugin", "startRecording", """{"fileName":"../x.mp4"}"""))["code"]!!.asString())
        assertEquals("ERR_UNKNOWN", page.answer(page.call("VoiceRecorderPlugin", "startRecording", """{"fileName":"../voiceRecording2/x.mp4"}"""))["code"]!!.asString())
        val denied = page.call("VoiceRecorderPlugin", "startRecording", """{"fileName":"a.mp4"}""")
        page.run()
        // A valid name leads to a permission request, which is answered here by denying every
        // requested permission.
        val request = shadowOf(page.activity).lastRequestedPermission
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("ERR_PERMISSION_DENIED", page.answer(denied)["code"]!!.asString())
    }

    @Test
    fun sourceAndEncoderNamesMatchExactly() {
        assertEquals(MediaRecorder.AudioSource.MIC, VoiceRecorderPlugin.convertAudioSource("MIC"))
        assertEquals(MediaRecorder.AudioSource.UNPROCESSED, VoiceRecorderPlugin.convertAudioSource("UNPROCESSED"))
        // Lowercase "mic" gives null, so matching is case-sensitive, and unknown names give null
        // rather than throwing.
        assertNull(VoiceRecorderPlugin.convertAudioSource("mic"))
        assertEquals(MediaRecorder.AudioEncoder.AAC, VoiceRecorderPlugin.convertAudioEncoder("AAC"))
        assertNull(VoiceRecorderPlugin.convertAudioEncoder("OPUS"))
    }
}
