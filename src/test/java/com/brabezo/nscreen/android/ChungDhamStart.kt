package com.brabezo.nscreen.android

import com.brabezo.nscreen.android.components.webview_interface.selvas.ChungDhamActivity
import com.eclipsesource.json.Json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.RecognitionServer
import java.io.File

/**
 * The speech-recognition screen's start (not a test): mvn test -Dtest=ChungDhamStart -Dcalls=FILE.
 * Runs the recognition server stand-in, starts ChungDhamActivity and plays its page's part with
 * each line of FILE ("onStartRecord [3]", "onStopRecord", "onBatch [text, grade, voicePath]" or
 * "wait MS"), printing what the activity sends back to its page.
 */
@RunWith(RobolectricTestRunner::class)
class ChungDhamStart {
    @Test
    fun start() {
        val server = RecognitionServer(9550).apply { start() }
        try {
            val page = Page(launch())
            val bridge = shadowOf(page.activity.findViewById<android.webkit.WebView>(R.id.webView)).getJavascriptInterface("AndroidApp")
            for (line in File(System.getProperty("calls") ?: error("give the page calls with -Dcalls=FILE")).readLines().map { it.trim() }) {
                if (line.isEmpty() || line.startsWith("#")) continue
                val parts = line.split(Regex("\\s+"), limit = 2)
                if (parts[0] == "wait") {
                    page.run(parts[1].toLong())
                } else {
                    println("> $line")
                    call(bridge, parts[0], parts.getOrElse(1) { "[]" })
                    page.run(300)
                }
                page.newScripts().forEach { println(it) }
            }
            page.run(500)
            page.newScripts().forEach { println(it) }
        } finally {
            server.stop()
        }
    }

    companion object {
        fun launch(): ChungDhamActivity {
            Page.prepare()
            return Robolectric.buildActivity(ChungDhamActivity::class.java).setup().get()
        }

        /** Calls the "AndroidApp" object as the page's JavaScript does, with JSON arguments. */
        fun call(bridge: Any, method: String, args: String) {
            val values = Json.parse(args).asArray().map { if (it.isNumber) it.asInt() else it.asString() }
            val target = bridge.javaClass.methods.first { it.name == method }
            target.isAccessible = true
            target.invoke(bridge, *values.toTypedArray())
        }
    }
}
