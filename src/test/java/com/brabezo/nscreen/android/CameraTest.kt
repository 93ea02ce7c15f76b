/*
 * Robolectric tests that play the web page's part against CameraPlugin through Page. page.call
 * sends a command and returns a handle, page.answer turns that handle into the reply, and page.run
 * lets time and posted work go by. The other tests call Camera1Handler's static search and profile
 * methods directly, and reach its private rotation methods by reflection.
 */
package com.brabezo.nscreen.android

import android.hardware.Camera
import android.media.CamcorderProfile
import com.brabezo.nscreen.android.components.camera.Camera1Handler
import com.brabezo.nscreen.android.components.camera.data.Size
import com.brabezo.nscreen.android.components.camera.impl.CameraImpl
import com.brabezo.nscreen.android.components.camera.impl.PreviewImpl
import com.brabezo.nscreen.android.components.webview_interface.camera.CameraPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.VideoCaptureListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import standin.Cameras
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    @Test
    fun previewRecordsAVideoKeptInTheDatabase() {
        val page = Page()
        val plugin = page.manager.findPlugin("CameraPlugin") as CameraPlugin
        // The id from setCaptureListener stays open, and answering on it later yields the
        // captureComplete event.
        val listener = page.call("CameraPlugin", "setCaptureListener")
        // Asks for a 320x240 preview at (0,10) with quality 480P; the view it creates must be
        // attached to a parent.
        assertTrue(page.answer(page.call("CameraPlugin", "startPreview", """{"x":0,"y":10,"width":320,"height":240,"videoQuality":"480P"}""")).success)
        val view = plugin.currentView!!
        assertNotNull(view.parent)

        assertTrue(page.answer(page.call("CameraPlugin", "startVideoCapture", """{"groupId":"lesson","fileName":"my clip"}""")).success)
        // Lets the recording run for 1.5 s so that the stored duration is above zero.
        page.run(1500)
        assertTrue(page.answer(page.call("CameraPlugin", "stopVideoCapture")).success)
        val event = page.answer(listener)
        assertEquals("captureComplete", event["event"]!!.asString())
        val video = event["video"]!!.asObject()
        val stored = plugin.videoDB.getVideo(video.getString("videoId", null))!!
        assertEquals("lesson", stored.groupId)
        assertEquals("my clip", stored.title)
        assertEquals(stored.fileName, video.getString("fileName", null))
        assertEquals("video/mp4", stored.mimeType)
        // Quality 480P leads to a 640x480 video, and its width and height are stored as text.
        assertEquals("640" to "480", stored.width to stored.height)
        assertTrue(stored.duration!!.toInt() > 0)
        // The stored size must equal the byte length of the file at localPath.
        assertEquals(File(video.getString("localPath", null)).length(), stored.sizeByte)
        // The thumbnail is a PNG data URI, and the same text is kept in the database.
        assertTrue(video.getString("thumbnail", "").startsWith("data:image/png;base64,"))
        assertEquals(video.getString("thumbnail", null), stored.thumbnail)

        assertTrue(page.answer(page.call("CameraPlugin", "stopPreview")).success)
        // The view is detached and cleared only after the posted work runs.
        page.run()
        assertNull(plugin.currentView)
        assertNull(view.parent)
    }

    @Test
    fun captureThatCannotStartFailsAndATakenCopyNameKeepsTheRecording() {
        val page = Page()
        val plugin = page.manager.findPlugin("CameraPlugin") as CameraPlugin
        assertTrue(page.answer(page.call("CameraPlugin", "startPreview", """{"x":0,"y":0,"width":320,"height":240}""")).success)
        // With the base directory gone, a capture with no params fails with ERR_UNKNOWN.
        plugin.baseDirectory.deleteRecursively()
        assertEquals("ERR_UNKNOWN", page.answer(page.call("CameraPlugin", "startVideoCapture"))["code"]!!.asString())

        plugin.baseDirectory.mkdirs()
        val camera = plugin.currentView!!.cameraImpl!!
        val file = File(plugin.baseDirectory, "same.mp4")
        val results = mutableListOf<String>()
        val listener = object : VideoCaptureListener {
            override fun onCaptureSuccess(expectedFile: File, destinationFile: File) { results.add("success") }
            override fun onCaptureFailed(expectedFile: File?) { results.add("failed") }
        }
        // The last argument true makes start and stop run synchronously; both captures to the same
        // path succeed, and the file is still there after the second one.
        repeat(2) {
            camera.startVideoCapture(file.path, listener, {}, {}, true)
            camera.stopVideoCapture(false, {}, {}, true)
        }
        assertEquals(listOf("success", "success"), results)
        assertFalse(camera.isRecording)
        assertTrue(file.exists())
    }

    @Test
    fun captureWithoutPreviewOrPreviewWithoutRectIsRefused() {
        val page = Page()
        // With no preview started the capture gets ERR_NO_CAMERA, and a preview with no width or
        // height gets ERR_PARAMS.
        assertEquals("ERR_NO_CAMERA", page.answer(page.call("CameraPlugin", "startVideoCapture", """{"fileName":"x"}"""))["code"]!!.asString())
        assertEquals("ERR_PARAMS", page.answer(page.call("CameraPlugin", "startPreview", """{"x":0,"y":10}"""))["code"]!!.asString())
    }

    @Test
    fun sizeSearchTakesExactThenStepsThenSmallest() {
        // Against 1600x900 (area 1,440,000), 1280x720 (921,600) is closer in area than 1920x1080
        // (2,073,600), so closest area alone picks 1280x720. With the same-ratio step first, the
        // expected pick of the two 16:9 sizes is 1920x1080. 1000x600 (600,000) has no 5:3 match,
        // and 640x480 is 292,800 away against 321,600 for 1280x720.
        val supported = listOf(Size(640, 480), Size(1920, 1080), Size(1280, 720))
        val find = { expected: Size, steps: Array<Int> -> Camera1Handler.findSize(arrayOf(expected), supported, steps)!!.let { it.width to it.height } }
        val ratioFirst = arrayOf(Camera1Handler.SEARCH_SIZE_BY_SAME_RATIO, Camera1Handler.SEARCH_SIZE_BY_CLOSEST_AREA)
        assertEquals(1280 to 720, find(Size(1280, 720), ratioFirst))
        assertEquals(1920 to 1080, find(Size(1600, 900), ratioFirst))
        assertEquals(640 to 480, find(Size(1000, 600), ratioFirst))
        assertEquals(640 to 480, find(Size(1000, 600), arrayOf()))
        assertEquals(1280 to 720, find(Size(1600, 900), arrayOf(Camera1Handler.SEARCH_SIZE_BY_CLOSEST_AREA)))
    }

    @Test
    fun profilesFallBackDownTheQualityLadder() {
        Cameras.install()
        // After Cameras.install(), 1080P on camera 0 is expected to fall back to 720P, and 480P on
        // camera 1 is kept. An unknown quality of 99 gives null, and camera 0's profiles are
        // expected in exactly the listed order.
        assertEquals(CamcorderProfile.QUALITY_720P, Camera1Handler.getCamcorderProfile(0, CameraImpl.VIDEO_QUALITY_1080P)!!.quality)
        assertEquals(CamcorderProfile.QUALITY_480P, Camera1Handler.getCamcorderProfile(1, CameraImpl.VIDEO_QUALITY_480P)!!.quality)
        assertNull(Camera1Handler.getCamcorderProfile(0, 99))
        assertEquals(listOf(CamcorderProfile.QUALITY_QVGA, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH), Camera1Handler.getCamcorderProfiles(0).map { it.quality })
    }

    @Test
    fun rotationsFollowFacingDisplayAndDevice() {
        // The handler is built on a PreviewImpl with no view; only its orientation fields and two
        // private calculations are used.
        val handler = Camera1Handler(RuntimeEnvironment.getApplication(), PreviewImpl(null))
        fun rotations(facing: Int, orientation: Int, display: Int, device: Int): Pair<Int, Int> {
            handler.cameraInfo = Camera.CameraInfo().also { it.facing = facing; it.orientation = orientation }
            handler.displayOrientation = display
            handler.deviceOrientation = device
            return ReflectionHelpers.callInstanceMethod<Int>(handler, "calculatePreviewRotation") to
                ReflectionHelpers.callInstanceMethod<Int>(handler, "calculateCaptureRotation")
        }
        // The expected pairs agree with these sums: front preview 360 − (orientation + display)
        // mod 360 and capture (orientation + device) mod 360, back preview orientation − display
        // and capture orientation − device. For example, front 270 with device 270 gives 540 mod
        // 360 = 180.
        assertEquals(90 to 0, rotations(Camera.CameraInfo.CAMERA_FACING_BACK, 90, 0, 90))
        assertEquals(0 to 0, rotations(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 90, 90))
        assertEquals(90 to 180, rotations(Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 0, 270))
    }
}
