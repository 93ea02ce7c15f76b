package com.brabezo.nscreen.android.components.webview_interface

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import com.brabezo.nscreen.android.components.WebViewScrollFollower
import com.brabezo.nscreen.android.components.camera.data.Rect
import com.brabezo.nscreen.android.components.webview_interface.camera.CameraPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.components.webview_interface.device.DevicePlugin
import com.brabezo.nscreen.android.components.webview_interface.device.UtilPlugin
import com.brabezo.nscreen.android.components.webview_interface.file.FilePlugin
import com.brabezo.nscreen.android.components.webview_interface.player.PlayerPlugin
import com.brabezo.nscreen.android.components.webview_interface.speaking.SpeakingChildPlugin
import com.brabezo.nscreen.android.components.webview_interface.speaking.SpeakingFragment
import com.brabezo.nscreen.android.components.webview_interface.speaking.SpeakingPlugin
import com.brabezo.nscreen.android.components.webview_interface.voicerecorder.VoiceRecorderPlugin
import com.brabezo.nscreen.android.config.Const
import com.brabezo.nscreen.android.fragments.CDWebViewFragment
import com.brabezo.nscreen.android.util.ViewUtil
import com.brabezo.nscreen.android.util.parseInt
import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonValue
import com.google.gson.Gson
import kotlin.math.roundToInt

/**
 * The page's bridge: registers [INTERFACE_NAME] on the web view, hands each call to the plugin it
 * names and turns plugin answers into calls of the page's [CALLBACK_FUNCTION].
 */
class JSInterfaceManager(val context: Context, val fragment: CDWebViewFragment, val webView: WebView) {

    /**
     * rect is in page (CSS) pixels, convertedRect in screen pixels.
     */
    class WebViewDimensionInfo(val rect: Rect, val convertedRect: Rect)

    companion object {
        const val LOG_TAG = "JSInterfaceManager"
        const val INTERFACE_NAME = "NativeBridge"
        const val CALLBACK_FUNCTION = "nativeCallback"
    }

    val jsHandler = Handler(Looper.getMainLooper())

    @get:Synchronized @set:Synchronized
    var isRunning = false

    val currentScrollOffset = Point()

    private val scrollFollowers = ArrayList<WebViewScrollFollower>()

    /** Every plugin of the app; the speaking window's page also gets SpeakingChildPlugin. */
    val plugins: List<JSPlugin> = listOf(
        DevicePlugin(context, this),
        UtilPlugin(context, this),
        FilePlugin(context, this),
        PlayerPlugin(context, this),
        SpeakingPlugin(context, this),
        VoiceRecorderPlugin(context, this),
        CameraPlugin(context, this)
    ) + if (fragment is SpeakingFragment) listOf(SpeakingChildPlugin(context, this)) else emptyList()

    init {
        webView.addJavascriptInterface(this, INTERFACE_NAME)
        webView.setOnScrollChangeListener { _, x, y, _, _ ->
            currentScrollOffset.set(x, y)
            for (follower in scrollFollowers) follower.onScroll(x, y)
        }
        plugins.forEach { it.initPlugin() }
    }

    fun findPlugin(id: String): JSPlugin? = plugins.firstOrNull { it.id == id }

    /**
     * Called by the page: NativeBridge.execute(pluginId, command, callbackId, JSON.stringify(params)).
     * A call to an unknown plugin is answered with ERR_NOT_SUPPORTED, bad JSON with ERR_PARAMS.
     */
    @JavascriptInterface
    fun execute(pluginId: String, command: String, callbackId: String, params: String?) {
        val plugin = findPlugin(pluginId)
        if (plugin == null) {
            callJavascriptNormalCallback(callbackId, ResultParams.ERR_NOT_SUPPORTED, false)
            return
        }
        val map = try {
            @Suppress("UNCHECKED_CAST")
            if (params.isNullOrBlank()) emptyMap() else toNative(Json.parse(params)) as Map<String, Any>
        } catch (e: Exception) {
            callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
            return
        }
        plugin.execute(callbackId, command, map)
    }

    /**
     * Whole numbers become Int (Long past Int's range), fractional ones Double; null members of
     * an object are left out.
     */
    private fun toNative(value: JsonValue): Any? = when {
        value.isObject -> value.asObject().filter { !it.value.isNull }.associate { it.name to toNative(it.value) }
        value.isArray -> value.asArray().map { toNative(it) }
        value.isString -> value.asString()
        value.isBoolean -> value.asBoolean()
        value.isNumber -> value.toString().let { it.toIntOrNull() ?: it.toLongOrNull() ?: value.asDouble() }
        else -> null
    }

    /**
     * Sends nativeCallback(callbackId, isSuccess, params, isFinal) to the page. isFinal false
     * tells the page that the id fires again.
     */
    fun callJavascriptNormalCallback(callbackId: String, params: Map<String, Any?>, isSuccess: Boolean, isFinal: Boolean = true) {
        callJavascriptNormalCallback(callbackId, { Gson().toJson(params) }, isSuccess, isFinal)
    }

    /**
     * The JSON that params yields is sent as it is.
     */
    fun callJavascriptNormalCallback(callbackId: String, params: () -> String, isSuccess: Boolean, isFinal: Boolean = true) {
        val script = "$CALLBACK_FUNCTION(${Gson().toJson(callbackId)}, $isSuccess, ${params()}, $isFinal);"
        if (Const.Debug.logFromNative) Log.d(LOG_TAG, script)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null)
        } else {
            jsHandler.post { webView.evaluateJavascript(script, null) }
        }
    }

    /**
     * Reads x, y, width and height (page pixels) from params. width and height fall back to the
     * defaults, and to 0 when only the position is wanted; anything else missing gives null.
     */
    fun findDimensionParams(params: Map<String, Any>, defaultWidth: Int? = null, defaultHeight: Int? = null, applyOnlyPosition: Boolean = false): WebViewDimensionInfo? {
        val x = params["x"] ?: return null
        val y = params["y"] ?: return null
        val width = params["width"]?.parseInt() ?: defaultWidth ?: (if (applyOnlyPosition) 0 else return null)
        val height = params["height"]?.parseInt() ?: defaultHeight ?: (if (applyOnlyPosition) 0 else return null)
        val rect = Rect(x.parseInt(), y.parseInt(), width, height)
        if (rect.width < 0 || rect.height < 0) return null
        val density = context.resources.displayMetrics.density
        return WebViewDimensionInfo(rect, Rect((rect.x * density).roundToInt(), (rect.y * density).roundToInt(),
            (rect.width * density).roundToInt(), (rect.height * density).roundToInt()))
    }

    /**
     * Adds view to parentView at rect (screen pixels) and keeps it there as the page scrolls.
     * hidden sends it behind the web view, disabled.
     */
    fun addScrollFollowerView(view: View, parentView: ViewGroup?, rect: Rect, hidden: Boolean = false): WebViewScrollFollower {
        parentView?.addView(view, FrameLayout.LayoutParams(rect.width, rect.height))
        val follower = WebViewScrollFollower(view, rect)
        follower.onScroll(currentScrollOffset.x, currentScrollOffset.y)
        if (hidden) {
            view.isEnabled = false
            ViewUtil.sendToBack(view)
        }
        scrollFollowers.add(follower)
        return follower
    }

    fun removeScrollFollower(follower: WebViewScrollFollower) {
        scrollFollowers.remove(follower)
    }

    fun onResume() {
        isRunning = true
        plugins.forEach { it.onResume() }
    }

    fun onPause() {
        isRunning = false
        plugins.forEach { it.onPause() }
    }

    fun deinit() {
        isRunning = false
        plugins.forEach { it.deinitPlugin() }
    }
}
