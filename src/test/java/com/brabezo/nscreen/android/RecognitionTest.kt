/*
 * Exercises the recognition path from the ChungDham page's JavaScript bridge, through
 * EduServerClient, to a RecognitionServer on port 9550, and back into page scripts. It also tests
 * the parts along that path: reply parsing, MP3 playback, the wave view buffer and
 * RecognitionResult parceling. Bridge tests run inside withScreen, which owns the server's
 * lifetime. They call bridge methods with JSON argument arrays and poll the page's newly run
 * scripts with waitFor. Other tests drive EduServerClient directly through reflection, swapping
 * its socket for one that records what is sent.
 */
package com.brabezo.nscreen.android

import android.media.AudioTrack
import android.media.AudioFormat
import android.os.Message
import android.os.Parcel
import android.webkit.WebView
import android.widget.TextView
import com.brabezo.nscreen.android.components.webview_interface.selvas.AudioPlay
import com.brabezo.nscreen.android.components.webview_interface.selvas.EduServerClient
import com.brabezo.nscreen.android.components.webview_interface.selvas.EduServerClient.RES_INDEX
import com.brabezo.nscreen.android.components.webview_interface.selvas.data.RecognitionResult
import com.brabezo.nscreen.android.components.webview_interface.selvas.ui.uiWaveView
import com.eclipsesource.json.Json
import com.selvy.stt.MediaLib.Mp3util
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import standin.RecognitionServer
import java.io.ByteArrayOutputStream
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class RecognitionTest {
    /**
     * The raw string keeps its outer double quotes, so splicing it into an argument array yields a
     * JSON string element; the recognised text comes back with spaces where the semicolons were.
     */
    private val sentence = """"She;doesn't;like;salad;""""

    /** Runs test against ChungDhamActivity's page with the recognition server stand-in up. */
    private fun withScreen(test: (Page, Any) -> Unit) {
        // The server starts before the activity launches and is stopped in the finally block, so
        // port 9550 is released even when an assertion inside test throws.
        val server = RecognitionServer(9550).apply { start() }
        try {
            val page = Page(ChungDhamStart.launch())
            // The second argument is the object the WebView registered under the name AndroidApp,
            // the same receiver the page's scripts call.
            test(page, shadowOf(page.activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidApp"))
        } finally {
            server.stop()
        }
    }

    /** Whether the MP3 last sent to the server ends in its frames (a header at least every 200 bytes), not in an unused zero tail. */
    private fun Page.sentOnlyTheEncodedBytes() =
        ReflectionHelpers.getField<EduServerClient>(activity, "mEduServerClient").buffer.takeLast(200).any { it != 0.toByte() }

    /**
     * Polls for up to 15 seconds of wall-clock time, calling run(50) each round, and returns the
     * first newly run script that starts with prefix; the whole script text is returned, so
     * callers strip the prefix and the closing ");" themselves.
     */
    private fun Page.waitFor(prefix: String): String {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            run(50)
            newScripts().firstOrNull { it.startsWith(prefix) }?.let { return it }
        }
        // Reaching here means nothing matched in time, which fails the test with the awaited
        // prefix in the message.
        throw AssertionError("no $prefix")
    }

    @Test
    fun recordedSpeechIsRecognisedAndHandedToThePage() = withScreen { page, bridge ->
        ChungDhamStart.call(bridge, "onStartRecord", "[3]")
        // onStartRecord takes its arguments as a JSON array string; success is reported to the
        // page as RecordResult(1).
        assertEquals("appInterface.RecordResult(1);", page.waitFor("appInterface.RecordResult"))
        // The volume callback carries one number, parsed out of receive_volumn(...), which must
        // not be negative.
        assertTrue(page.waitFor("appInterface.receive_volumn").removePrefix("appInterface.receive_volumn(").removeSuffix(");").toFloat() >= 0)
        // Lets 1000 of page time pass so there is recorded audio before the stop.
        page.run(1000)
        ChungDhamStart.call(bridge, "onStopRecord", "[]")
        page.waitFor("appInterface.RecordStopResult")
        // In a raw string \\ stays two characters, which the JSON parser reads as one backslash,
        // so the path argument arrives as android\test.mp3.
        ChungDhamStart.call(bridge, "onBatch", """[$sentence,"A 15B 35C 35D 15|","android\\test.mp3"]""")
        // The reply is the JSON object passed to RecogResult, recovered by stripping the call text
        // around it.
        val result = Json.parse(page.waitFor("appInterface.RecogResult(").removePrefix("appInterface.RecogResult(").removeSuffix(");")).asObject()
        assertEquals("She doesn't like salad", result.get("result_string").asArray()[0].asString())
        assertEquals(4, result.getInt("word_cnt", 0))
        assertTrue(page.sentOnlyTheEncodedBytes())
        // The result view shows the callback name followed by the input text, with spaces in place
        // of the semicolons.
        assertTrue(page.activity.findViewById<TextView>(R.id.reaultTV).text.startsWith("M_RECOGNITION_OK Input Text : She doesn't like salad"))

        // Same sentence and path with the grade string "no grade": the failure reaches the page as
        // RecogResultFail carrying the ordinal of RES_SET_GRADE_FAIL, not its name.
        ChungDhamStart.call(bridge, "onBatch", """[$sentence,"no grade","android\\test.mp3"]""")
        assertEquals("appInterface.RecogResultFail(${RES_INDEX.RES_SET_GRADE_FAIL.ordinal});", page.waitFor("appInterface.RecogResultFail"))
    }

    @Test
    fun testButtonsSendFilesAndRecordingAndPlayThemBack() = withScreen { page, _ ->
        page.activity.findViewById<TextView>(R.id.testBatchFileBtn).performClick()
        // The batch-file button sends without any bridge call; only the RecogResult script shows
        // that it finished.
        page.waitFor("appInterface.RecogResult(")
        page.activity.findViewById<TextView>(R.id.startRecordBtn).performClick()
        // Allows 800 of recording time before the batch-record button sends what was captured.
        page.run(800)
        page.activity.findViewById<TextView>(R.id.batchRecordBtn).performClick()
        page.waitFor("appInterface.RecogResult(")
        assertTrue(page.sentOnlyTheEncodedBytes())

        val played = ByteArrayOutputStream()
        // ShadowAudioTrack hands every written buffer to registered listeners, so collecting them
        // shows what playback produced.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.write(data) }
        ShadowAudioTrack.addAudioDataListener(listener)
        page.activity.findViewById<TextView>(R.id.playBtn).performClick()
        // The listener is removed right after the click, so the size check passes only if the
        // click writes its audio before returning.
        ShadowAudioTrack.removeAudioDataListener(listener)
        assertTrue(played.size() > 0)
    }

    @Test
    fun unreachableServerFailsTheRequest() {
        // No RecognitionServer is started here, so the connection fails and the page gets the
        // ordinal of RES_UNKWON.
        val page = Page(ChungDhamStart.launch())
        val bridge = shadowOf(page.activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidApp")
        ChungDhamStart.call(bridge, "onBatch", """[$sentence,"A 15B 35C 35D 15|","android\\test.mp3"]""")
        assertEquals("appInterface.RecogResultFail(${RES_INDEX.RES_UNKWON.ordinal});", page.waitFor("appInterface.RecogResultFail"))
    }

    @Test
    fun waveViewKeepsItsSamplesWhenItGrows() {
        val wave = uiWaveView(RuntimeEnvironment.getApplication())
        // Two pushes of 100000 samples: index 99999 is the last 7 of the first push and index
        // 100000 the first 9 of the second, so growing the buffer keeps the old samples in place
        // and appends after them.
        wave.pushBuffer(ShortArray(100000) { 7 })
        wave.pushBuffer(ShortArray(100000) { 9 })
        assertEquals(7 to 9, wave.GetBuffer()[99999].toInt() to wave.GetBuffer()[100000].toInt())
    }

    @Test
    fun mp3IsPlayedAsLittleEndianSamples() {
        val mp3 = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.mp3_ref0).readBytes()
        val samples = Mp3util().a(mp3)
        val played = ByteArrayOutputStream()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, data: ByteArray, _: AudioFormat -> played.write(data) }
        ShadowAudioTrack.addAudioDataListener(listener)
        AudioPlay.playMP3(mp3)
        ShadowAudioTrack.removeAudioDataListener(listener)
        // Byte i is sample i/2 shifted right by 0 for even i and by 8 for odd i, then truncated,
        // so each sample appears low byte first; a sample of 0x1234 becomes 0x34 then 0x12.
        val expected = ByteArray(samples.size * 2) { i -> (samples[i / 2].toInt() shr (8 * (i % 2))).toByte() }
        assertArrayEquals(expected, played.toByteArray())
    }

    @Test
    fun serverRepliesMoveTheRequestOnOrFailIt() {
        val sent = mutableListOf<Any>()
        val calls = mutableListOf<Pair<Int, Any?>>()
        val client = EduServerClient(URI("wss://recognition.example:9550/"), RuntimeEnvironment.getApplication())
        client.setCallback { type, _, message -> calls.add(type to message?.obj) }
        // Replaces the client's socket with one whose two send overloads only record their
        // argument, so the test sees every outgoing text or byte array without a network.
        ReflectionHelpers.setField(client, "mWebSocketClient", object : WebSocketClient(URI("wss://recognition.example:9550/")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) {}
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(e: Exception) {}
            override fun send(text: String) { sent.add(text) }
            override fun send(data: ByteArray) { sent.add(data) }
        })
        val audio = byteArrayOf(1, 2, 3)
        ReflectionHelpers.setField(client, "mEPDBuffer", audio)
        // Calls the private processOnMessage with the raw reply text and a null EduMessage, as if
        // the socket had received it.
        fun reply(message: String) = ReflectionHelpers.callInstanceMethod<Unit>(client, "processOnMessage",
            ReflectionHelpers.ClassParameter.from(String::class.java, message),
            ReflectionHelpers.ClassParameter.from(Class.forName("com.brabezo.nscreen.android.components.webview_interface.selvas.data.EduMessage"), null))

        // set_text_return:1 makes the client send mEPDBuffer itself; the check is by identity, not
        // by content.
        reply("set_text_return:1")
        assertTrue(sent.last() === audio)
        // The frame-processing reply is answered with the text command r_result.
        reply("frame_proc_return:1")
        assertEquals("r_result", sent.last())
        // The callback payload keeps the colon inside "b:c", so only the reply type before the
        // first colon is cut off.
        reply("""r_result_return:{"a":"b:c"}""")
        assertEquals(EduServerClient.CALLBACK_VALUE.M_RECOGNITION_OK to """{"a":"b:c"}""", calls.last())
        // A set_text_return whose value is 01 rather than 1 counts as a failure and is reported
        // with the whole reply text.
        reply("set_text_return:01")
        assertEquals(EduServerClient.CALLBACK_VALUE.M_PROCESS_FAIL to "set_text_return:01", calls.last())
        // Reference registration reports success with no object attached to the message.
        reply("set_ref_return:1;1;42")
        assertEquals(EduServerClient.CALLBACK_VALUE.M_REFERENCE_RESIST_OK to null, calls.last())
        // An unrecognised reply is reported as M_PROCESS_FAIL with a prefixed message that embeds
        // the reply.
        reply("bogus")
        assertEquals(EduServerClient.CALLBACK_VALUE.M_PROCESS_FAIL to "[EDU]onMessage default : bogus", calls.last())
        val count = calls.size
        // assessment_return is accepted without any callback, as the unchanged call count shows.
        reply("assessment_return:1")
        assertEquals(count, calls.size)
    }

    @Test
    fun replyTypesMatchWholePrefixes() {
        assertEquals(RES_INDEX.RES_INIT_VOICE_OK, RES_INDEX.getType("init_voice_ok"))
        // getType compares whole strings: "set_text_return:" maps to RES_SET_TEXT_OK, but the full
        // reply "set_text_return:1" maps to RES_UNKWON, so callers must pass only the prefix.
        assertEquals(RES_INDEX.RES_SET_TEXT_OK, RES_INDEX.getType("set_text_return:"))
        assertEquals(RES_INDEX.RES_UNKWON, RES_INDEX.getType("set_text_return:1"))
        assertEquals(RES_INDEX.RES_SET_VOICE_PATH_FAIL, RES_INDEX.getType("set_voice_path_fail:"))
    }

    @Test
    fun resultSurvivesAParcel() {
        // Every field is filled, including empty phoneme arrays, so the round trip covers each
        // one.
        val result = RecognitionResult().apply {
            szInputText = "She;likes;"
            result_string = arrayOf("She likes")
            score_grade = "A"
            word = arrayOf("She", "likes")
            word_cnt = 2
            word_score = intArrayOf(90, 80)
            word_position = arrayOf(intArrayOf(0, 10), intArrayOf(10, 20))
            phoneme_score_in_word = arrayOf()
            phoneme_position_in_word = arrayOf()
            EPD_position = intArrayOf(0, 20)
            wpm = 120
        }
        val parcel = Parcel.obtain()
        result.writeToParcel(parcel, 0)
        // Writing leaves the position at the end; rewinding to 0 lets CREATOR read from the first
        // field.
        parcel.setDataPosition(0)
        val copy = RecognitionResult.CREATOR.createFromParcel(parcel)
        assertEquals(result.szInputText, copy.szInputText)
        assertArrayEquals(result.word, copy.word)
        // The accessors read the copied fields: index 1 gives the second word's score, 80, and its
        // position pair {10, 20}.
        assertEquals(2, copy.wordCount)
        assertEquals(80, copy.getWordScore(1))
        assertArrayEquals(intArrayOf(10, 20), copy.getWordPosition(1))
        assertArrayEquals(result.EPD_position, copy.EPD_position)
        assertEquals(120, copy.wpm)
        assertEquals("A", copy.score_grade)
        assertTrue(RecognitionResult.checkData(copy))
        // An index past the last word, 2 with two words, gives -1 instead of throwing.
        assertEquals(-1, copy.getWordScore(2))
        // A default RecognitionResult also survives the round trip, and its unset word_position
        // comes back as null.
        val fresh = Parcel.obtain().apply { RecognitionResult().writeToParcel(this, 0); setDataPosition(0) }
        assertNull(RecognitionResult.CREATOR.createFromParcel(fresh).word_position)
    }
}
