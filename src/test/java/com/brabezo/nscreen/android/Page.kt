package com.brabezo.nscreen.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.config.Const
import com.brabezo.nscreen.android.fragments.CDWebViewFragment
import com.brabezo.nscreen.android.util.PreferencesUtil
import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonValue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.Devices
import standin.ScriptRecordingWebView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** A WAV file of 16 kHz mono 16-bit sound, seconds long: a loud 440 Hz tone for loudSeconds, then silence. */
fun wavFile(seconds: Double, loudSeconds: Double = 0.0): File {
    val data = (seconds * 32000).toInt()
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + data)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
    val pcm = ByteBuffer.allocate(data).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until (loudSeconds * 16000).toInt()) pcm.putShort(i * 2, (Math.sin(2 * Math.PI * 440 * i / 16000) * 26000).toInt().toShort())
    return File.createTempFile("audio", ".wav").apply { writeBytes(header.array() + pcm.array()) }
}

/** One nativeCallback(...) the app sent to a page. */
class Callback(val id: String, val success: Boolean, val params: JsonValue, val final: Boolean) {
    operator fun get(name: String): JsonValue? = params.asObject().get(name)
}

/**
 * Plays the page's part against MainActivity, started as the launcher starts it, with the device
 * stand-ins in place, every permission granted and the tester page as the home page.
 */
class Page(val activity: Activity = launch()) {
    companion object {
        val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        private var lastId = 0
        private val CALLBACK = Regex("""nativeCallback\((".*?"), (true|false), (.*), (true|false)\);""", RegexOption.DOT_MATCHES_ALL)

        fun launch(grant: Boolean = true, controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
            val app = prepare(grant)
            PreferencesUtil.putString(app, Const.Keys.homeUrl, Const.App.defalutLocalUrl)
            return controller.setup().get()
        }

        /** Puts the device stand-ins in place, grants the permissions if asked and forgets earlier scripts. */
        fun prepare(grant: Boolean = true): Application {
            val app: Application = RuntimeEnvironment.getApplication()
            if (grant) shadowOf(app).grantPermissions(*PERMISSIONS)
            Devices.install(app)
            synchronized(ScriptRecordingWebView.scripts) { ScriptRecordingWebView.scripts.clear() }
            return app
        }

        fun parse(script: String): Callback? = CALLBACK.matchEntire(script)?.let {
            Callback(Json.parse(it.groupValues[1]).asString(), it.groupValues[2] == "true", Json.parse(it.groupValues[3]), it.groupValues[4] == "true")
        }
    }

    val manager: JSInterfaceManager get() = (activity as MainActivity).webViewFragment.jsntifManager!!
    private var read = 0

    /**
     * Calls the bridge as the page's JavaScript does and returns the callback id it used. The call
     * comes from the top window's page, or from the newest page that has the plugin.
     */
    fun call(plugin: String, command: String, params: String = "{}"): String {
        val id = "cb${++lastId}"
        val managers = activity.fragmentManager.fragments.filterIsInstance<CDWebViewFragment>().mapNotNull { it.jsntifManager }
            .filter { it.findPlugin(plugin) != null }
        val page = managers.lastOrNull { it.fragment.useUserGoBackButton } ?: managers.lastOrNull() ?: manager
        val bridge = shadowOf(page.webView).getJavascriptInterface(JSInterfaceManager.INTERFACE_NAME) as JSInterfaceManager
        bridge.execute(plugin, command, id, params)
        return id
    }

    /** Lets ms of time pass, on the main looper and for the app's own threads. */
    fun run(ms: Long = 50) {
        var left = ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
            left -= 10
        } while (left > 0)
    }

    /** Every script sent to any page since the last look. */
    fun newScripts(): List<String> = synchronized(ScriptRecordingWebView.scripts) {
        ScriptRecordingWebView.scripts.subList(read, ScriptRecordingWebView.scripts.size).toList().also { read += it.size }
    }

    fun callbacks(): List<Callback> = synchronized(ScriptRecordingWebView.scripts) { ScriptRecordingWebView.scripts.mapNotNull { parse(it) } }

    /** Waits, letting time pass, for the n-th answer to id. */
    fun answer(id: String, n: Int = 1, timeoutMs: Long = 10000): Callback {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            callbacks().filter { it.id == id }.getOrNull(n - 1)?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("no answer $n to $id; sent: ${callbacks().map { it.id }}")
            run(10)
        }
    }

    fun answers(id: String) = callbacks().filter { it.id == id }
}
