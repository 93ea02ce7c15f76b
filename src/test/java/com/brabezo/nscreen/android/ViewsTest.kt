/*
 * Exercises the custom views and resource classes inside a Robolectric activity, driving the main
 * looper by hand with idle. NNBitmap resources are made from temporary PNG files, and views are
 * built from attribute sets assembled in code. Each test can then check how a view reads its
 * attributes, measures, draws or reacts to touch. Later tests cover NNMedia with MediaPlayView,
 * NNResourceSet and NNVoiceRecorder. The last test covers ManagedHandler, whose pause and resume
 * keep pending work along with its remaining delay.
 */
package com.brabezo.nscreen.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.brabezo.nscreen.android.components.handler.ManagedHandler
import com.brabezo.nscreen.android.components.handler.TimerRunnable
import com.brabezo.nscreen.android.components.resource.NNBitmap
import com.brabezo.nscreen.android.components.resource.NNMedia
import com.brabezo.nscreen.android.components.resource.NNRecordCommon
import com.brabezo.nscreen.android.components.resource.NNResource
import com.brabezo.nscreen.android.components.resource.NNResourceListenerAdapter
import com.brabezo.nscreen.android.components.resource.NNResourceSet
import com.brabezo.nscreen.android.components.resource.NNVoiceRecorder
import com.brabezo.nscreen.android.components.view.AutoSizeBitmapImageView
import com.brabezo.nscreen.android.components.view.BitmapImageView
import com.brabezo.nscreen.android.components.view.CustomFontTextView
import com.brabezo.nscreen.android.components.view.InteractionBlocker
import com.brabezo.nscreen.android.components.view.MediaPlayView
import com.brabezo.nscreen.android.components.view.RoundClipView
import com.brabezo.nscreen.android.components.view.RoundedBitmapImageView
import com.brabezo.nscreen.android.components.view.TouchEventDetectorView
import com.brabezo.nscreen.android.components.view.UndraggableSeekbar
import com.brabezo.nscreen.android.util.SharedFonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import standin.Devices
import java.io.File
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Posted work runs only when the main looper is idled; idleFor also advances its clock by ms,
     * so delayed posts due within that time run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** An NNBitmap loaded from a width x height PNG file. */
    private fun bitmap(width: Int, height: Int): NNBitmap {
        // Writes a blank width by height PNG, then loads it through NNBitmap's path resolver from
        // a file Uri, so the resource is already loaded when returned.
        val file = File.createTempFile("image", ".png")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return NNBitmap(activity).apply {
            pathResolver.setPath(Uri.fromFile(file))
            load()
        }
    }

    /**
     * Each pair is an attribute resource id and its text value, as it would appear in layout XML.
     */
    private fun attrs(vararg pairs: Pair<Int, String>) = Robolectric.buildAttributeSet().apply { pairs.forEach { addAttribute(it.first, it.second) } }.build()

    @Test
    fun bitmapViewShowsItsBitmapAndClearsItWhenDetached() {
        val resource = bitmap(20, 10)
        assertTrue(resource.isLoaded)
        // With auto-clear on, detaching the view clears the resource it shows.
        val view = BitmapImageView(activity).apply { isAutoClearBitmapResource = true }
        view.setBitmapResource(resource)
        assertSame(resource.bitmap, (view.drawable as BitmapDrawable).bitmap)
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        root.addView(view)
        // Adding and then removing the view attaches and detaches it, which triggers the clearing.
        root.removeView(view)
        assertFalse(resource.isLoaded)
        assertNull((view.drawable as BitmapDrawable).bitmap)

        val kept = bitmap(20, 10)
        val other = BitmapImageView(activity)
        other.setBitmapResource(kept)
        val shown = bitmap(5, 5)
        // Without auto-clear, replacing the bitmap leaves the old resource loaded, and clearing it
        // afterwards does not affect the one now shown.
        other.setBitmapResource(shown)
        assertTrue(kept.isLoaded)
        kept.clear()
        assertSame(shown.bitmap, (other.drawable as BitmapDrawable).bitmap)
        // The view lets go of shown before that resource is cleared.
        other.setBitmapResource(null)
        shown.clear()
    }

    @Test
    fun autoSizeTakesOneSideAndTheImagesAspect() {
        fun measure(mode: String, width: Int, height: Int): Pair<Int, Int> {
            // mesureMode is read from the attribute; the image is 200 by 100, a 2:1 aspect.
            val view = AutoSizeBitmapImageView(activity, attrs(R.attr.mesureMode to mode))
            view.setBitmapResource(bitmap(200, 100))
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
            return view.measuredWidth to view.measuredHeight
        }
        // fixedHeight takes the height limit, 50, and derives width 100; fixedWidth takes the
        // width limit, 300, and derives 150, larger than the image itself. fitAspect takes the
        // tighter limit: at 300 by 100 the height wins, giving 200 by 100, and at 300 by 1000 the
        // width wins, giving 300 by 150.
        assertEquals(100 to 50, measure("fixedHeight", 1000, 50))
        assertEquals(300 to 150, measure("fixedWidth", 300, 1000))
        assertEquals(200 to 100, measure("fitAspect", 300, 100))
        assertEquals(300 to 150, measure("fitAspect", 300, 1000))
        // A view built without attributes defaults to MesureModeFixedHeight.
        assertEquals(AutoSizeBitmapImageView.MesureModeFixedHeight, AutoSizeBitmapImageView(activity).mesureMode)
    }

    /**
     * The native graphics mode below makes drawing produce real pixels, which the pixel checks
     * need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roundViewsReadRadiusStrokeColourAndWidth() {
        // Radius 12px, a red stroke and a 4px stroke width; both view types must read the same
        // three attributes.
        val set = attrs(R.attr.rounded to "12px", R.attr.strokeColor to "#ff0000", R.attr.strokeWidth to "4px")
        for (view in listOf(RoundClipView(activity, set), RoundedBitmapImageView(activity, set))) {
            assertEquals(12, ReflectionHelpers.getField<Int>(view, "rounded"))
            assertEquals(0xffff0000.toInt(), ReflectionHelpers.getField<Int>(view, "strokeColor"))
            assertEquals(4f, ReflectionHelpers.getField<android.graphics.Paint>(view, "strokePaint").strokeWidth)
        }
        // Without attributes the radius is 10.
        assertEquals(10, RoundClipView(activity).rounded)

        // A blue child across the bottom 30 pixels means the bottom-left pixel would be blue
        // unless the rounded clip cuts that corner.
        val clip = RoundClipView(activity, set).apply { addView(View(activity).apply { setBackgroundColor(Color.BLUE) }, FrameLayout.LayoutParams(100, 30, Gravity.BOTTOM)) }
        val image = RoundedBitmapImageView(activity, set)
        for (view in listOf(clip, image)) {
            val parent = FrameLayout(activity).apply { addView(view) }
            parent.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY))
            parent.layout(0, 0, 100, 60)
            val drawn = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888).also { parent.draw(Canvas(it)) }
            // (0, 59) is the bottom-left corner inside the 12px radius, so it must be transparent;
            // (50, 0) lies on the top edge under the 4px stroke, so it must be red.
            assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 59))
            assertEquals(Color.RED, drawn.getPixel(50, 0))
        }
    }

    @Test
    fun customFontTextViewUsesTheNamedAssetFont() {
        // The font attribute is a string resource naming an asset font; the view's typeface must
        // be the same instance SharedFonts returns for that name.
        val view = CustomFontTextView(activity, attrs(R.attr.fontFromAssets to "@string/font_default", R.attr.minTextSize to "7px"))
        assertSame(SharedFonts.getInstance().getFontFromAssets(activity, "DejaVuSans-ExtraLight"), view.typeface)
        assertEquals(7, view.minTextSize)
        // Without the attribute the minimum text size is 1.
        assertEquals(1, CustomFontTextView(activity).minTextSize)
    }

    @Test
    fun touchesAreBlockedDetectedAndKeptOffTheSeekBar() {
        val root = activity.findViewById<FrameLayout>(android.R.id.content)
        var clicks = 0
        val button = Button(activity).apply { setOnClickListener { clicks++ } }
        root.addView(button, FrameLayout.LayoutParams(200, 100))
        val blocker = InteractionBlocker(root)
        // createViews puts a touch-consuming view into root but no progress view.
        blocker.createViews()
        assertSame(root, blocker.touchConsumerView.parent)
        assertNull(blocker.progressView)
        // A down and an up at (50, 50), inside the 200 by 100 button; the idles let layout settle
        // first and afterwards run the click, which Android posts to the looper rather than
        // calling inline.
        val tap = {
            idle()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, 50f, 0))
            idle()
        }
        tap()
        // With the blocker's view in place the tap does not reach the button.
        assertEquals(0, clicks)
        blocker.removeViews()
        assertNull(blocker.touchConsumerView.parent)
        tap()
        assertEquals(1, clicks)

        val touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        var detected: View? = null
        val detector = TouchEventDetectorView(activity).apply { setTouchDetectListener { detected = it } }
        detector.dispatchTouchEvent(touch)
        // The detector passes itself to the listener when touched.
        assertSame(detector, detected)

        var tracked = false
        val seekBar = UndraggableSeekbar(activity).apply {
            isDraggable = false
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
                override fun onStartTrackingTouch(seekBar: SeekBar) { tracked = true }
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        // The seek bar is attached with a size and laid out before it is touched.
        root.addView(seekBar, 200, 40)
        idle()
        // Not draggable: the touch is still consumed, returning true, but tracking does not start;
        // once draggable, the same touch starts tracking.
        assertTrue(seekBar.onTouchEvent(touch))
        assertFalse(tracked)
        seekBar.isDraggable = true
        seekBar.onTouchEvent(touch)
        assertTrue(tracked)
    }

    @Test
    fun mediaPlayViewButtonsFollowTheMediaStatus() {
        Devices.install(activity)
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is UTC+5:30; the duration text must still read 00:02 with that zone as
        // default, and the old zone is restored after the first part.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        activity.setContentView(R.layout.media_play_view)
        idle()
        val view = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as MediaPlayView
        val play = activity.findViewById<Button>(R.id.btn_play)
        val pause = activity.findViewById<Button>(R.id.btn_pause)
        // No media is set yet, so play starts disabled.
        assertFalse(play.isEnabled)

        val media = NNMedia(activity)
        media.pathResolver.setPath(Uri.fromFile(wavFile(2.0)))
        media.load()
        idle()
        view.setMedia(media)
        // A loaded media enables play but not pause; clicking play swaps both and sets the status
        // text to Playing.
        idle(100)
        assertEquals("00:02", activity.findViewById<TextView>(R.id.tv_duration).text.toString())
        assertTrue(play.isEnabled)
        assertFalse(pause.isEnabled)
        play.performClick()
        idle(100)
        assertEquals("Playing", activity.findViewById<TextView>(R.id.tv_status).text.toString())
        assertFalse(play.isEnabled)
        assertTrue(pause.isEnabled)
        activity.findViewById<SeekBar>(R.id.volume_bar).progress = 50
        // The volume bar's progress of 50 sets the media volume to 0.5.
        assertEquals(0.5f, media.volume)
        pause.performClick()
        idle(100)
        assertTrue(play.isEnabled)
        // After pause, play is enabled again and stop stays disabled.
        assertFalse(activity.findViewById<Button>(R.id.btn_stop).isEnabled)
        TimeZone.setDefault(zone)

        activity.setContentView(R.layout.media_play_view)
        idle()
        // This media is loaded before setMedia, and a click on play sets its status to Playing
        // without idling.
        val loading = NNMedia(activity).apply { pathResolver.setPath(Uri.fromFile(wavFile(1.0))); load() }
        (activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as MediaPlayView).setMedia(loading)
        idle(100)
        activity.findViewById<Button>(R.id.btn_play).performClick()
        assertEquals(NNMedia.Status.Playing, loading.status)

        val errors = mutableListOf<NNResource>()
        NNMedia(activity).apply {
            addResourceListener(object : NNResourceListenerAdapter() {
                override fun onError(resource: NNResource) { errors.add(resource) }
            })
            load()
        }
        // An NNMedia loaded with no path reports exactly one error.
        assertEquals(1, errors.size)
    }

    @Test
    fun resourceSetIsLoadedWhenEveryChildIsAndClearedWhenAllLeave() {
        val events = mutableListOf<String>()
        val set = NNResourceSet(activity)
        set.addResourceListener(object : NNResourceListenerAdapter() {
            override fun onLoad(resource: NNResource) { events.add("load") }
            override fun onClear(resource: NNResource) { events.add("clear") }
        })
        // Loading an empty set fires onLoad at once.
        set.load()
        assertEquals(listOf("load"), events)
        val first = bitmap(4, 4)
        set.putResource("a", first)
        set.putResource("b", bitmap(4, 4))
        // The set counts as loaded once every child is loaded.
        assertTrue(set.isLoaded)
        // Putting a resource under an existing key clears the one it replaces, and the key count
        // stays at 2.
        set.putResource("a", bitmap(2, 2))
        assertFalse(first.isLoaded)
        assertEquals(2, set.resources.size)
        // An unloaded child under a third key; clear still empties the set and fires onClear once.
        set.putResource("unloaded", NNBitmap(activity))
        // clear runs on a daemon thread joined for at most 5 seconds, so a clear that blocks
        // leaves the test to fail on the checks below instead of hanging the run.
        Thread { set.clear() }.apply { isDaemon = true; start(); join(5000) }
        assertEquals(listOf("load", "clear"), events)
        assertTrue(set.resources.isEmpty())
    }

    @Test
    fun voiceRecorderRecordsToItsPath() {
        Devices.install(activity)
        val file = File(activity.cacheDir, "voice.mp4")
        val amps = mutableListOf<Int>()
        val statuses = mutableListOf<NNRecordCommon.Status>()
        val errors = mutableListOf<Int>()
        val recorder = NNVoiceRecorder(activity).apply {
            pathResolver.setPath(file.absolutePath)
            statusChangeListener = object : NNRecordCommon.StatusChangeListener {
                override fun onStatusChange(recorder: NNRecordCommon, status: NNRecordCommon.Status) { statuses.add(status) }
                override fun onMaxAmplitude(recorder: NNRecordCommon, maxAmp: Int) { amps.add(maxAmp) }
                override fun onError(recorder: NNRecordCommon, error: Int) { errors.add(error) }
            }
            load()
        }
        recorder.startRecording()
        // Alternates 25 ms of real sleep with 50 ms of looper time for 20 rounds, giving the
        // amplitude callback a chance to report while recording.
        repeat(20) { Thread.sleep(25); idle(50) }
        recorder.stopRecording()
        idle()
        // Exactly two status changes, Recording then Stopped, and at least one non-zero amplitude.
        assertEquals(listOf(NNRecordCommon.Status.Recording, NNRecordCommon.Status.Stopped), statuses)
        assertTrue(amps.any { it > 0 })
        assertTrue(recorder.isRecorded)
        assertTrue(file.readBytes().toString(Charsets.ISO_8859_1).startsWith("STANDIN-MEDIA audio/mp4"))

        recorder.isOverwriteSameFile = false
        // With overwriting off, starting again on the existing file reports ERR_FILE_EXISTS
        // through onError.
        recorder.startRecording()
        assertEquals(listOf(NNRecordCommon.ERR_FILE_EXISTS), errors)
        recorder.pathResolver.setPath(File(activity.cacheDir, "missing/voice.mp4").absolutePath)
        // A path whose parent directory doesn't exist reports ERR_RECORD_FAILED.
        recorder.startRecording()
        assertEquals(listOf(NNRecordCommon.ERR_FILE_EXISTS, NNRecordCommon.ERR_RECORD_FAILED), errors)
    }

    @Test
    fun managedHandlerPausesPostsAndTimersWithTheirRemainingDelay() {
        val handler = ManagedHandler()
        val ran = mutableListOf<String>()
        // The 400 ms of real sleep count against this 1000 ms delay before the pause.
        handler.postDelayed({ ran.add("late") }, 1000)
        Thread.sleep(400)
        handler.pause()
        // Posts made while paused are held too; 2000 ms of looper time runs nothing.
        handler.post { ran.add("now") }
        idle(2000)
        assertTrue(ran.isEmpty())
        handler.resume()
        // On resume the held post runs at once, and the delayed one waits only its remaining time,
        // about 1000 - 400 = 600 ms: not yet run at 350, run by 650.
        idle(0)
        assertEquals(listOf("now"), ran)
        idle(350)
        assertEquals(listOf("now"), ran)
        idle(300)
        assertEquals(listOf("now", "late"), ran)
        // 400 ms, then 100 ms more, of real time across two pause and resume pairs leave about 500
        // ms: nothing at 300, run by 600, so repeated pauses neither restart the delay nor lose
        // the elapsed time.
        handler.postDelayed({ ran.add("paused twice") }, 1000)
        Thread.sleep(400)
        handler.pause()
        handler.resume()
        Thread.sleep(100)
        handler.pause()
        handler.resume()
        idle(300)
        assertEquals(listOf("now", "late"), ran)
        idle(300)
        assertEquals(listOf("now", "late", "paused twice"), ran)

        var ticks = 0
        // The timer cancels itself on its third run by setting isCancelled.
        val timer = object : TimerRunnable(100) {
            override fun run(deltaSeconds: Float) {
                ticks++
                if (ticks == 3) isCancelled = true
            }
        }
        // The same timer is posted twice, first with true and then with false; after idling 0 it
        // has run once, and across 1000 ms more it stops at 3 runs once cancelled.
        handler.postTimerRunnable(true, timer)
        handler.postTimerRunnable(false, timer)
        idle(0)
        assertEquals(1, ticks)
        idle(1000)
        assertEquals(3, ticks)
        handler.postDelayed({ ran.add("removed") }, 10)
        // clear drops work still pending, so the 10 ms post does not run.
        handler.clear()
        idle(100)
        assertEquals(listOf("now", "late", "paused twice"), ran)
    }
}
