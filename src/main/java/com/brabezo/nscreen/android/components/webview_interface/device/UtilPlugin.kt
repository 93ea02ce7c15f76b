/*
 * Bridges commands from a web page to native Android actions and sends results back through
 * JavaScript callback ids. The commands cover opening child windows, launching URLs through
 * ACTION_VIEW intents, showing toasts, clearing cookies and closing the current window. execute
 * maps each command string to a private handler, and each handler reports success or a
 * ResultParams error. Child-window closures arrive through onActivityResult or
 * onChildWebViewFragmentClosed and are queued in closedChildWindowIds.
 * notifyChildWebViewClosedEvent later delivers them to the listener callback and performs at most
 * one parent reload per armed refresh flag. Lifecycle hooks flush that queue on resume and report
 * app open or closed to the app-status callback.
 */
package com.brabezo.nscreen.android.components.webview_interface.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.brabezo.nscreen.android.MainActivity
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.JSPlugin
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams
import com.brabezo.nscreen.android.fragments.WebViewFragment
import com.brabezo.nscreen.android.util.parseBoolean
import com.brabezo.nscreen.android.util.parseString

class UtilPlugin constructor(context: Context, manager: JSInterfaceManager) : JSPlugin(context, manager), MainActivity.ActivityResultListener {

    override val id = "UtilPlugin"

    /**
     * Callback id for child-window "closed" events. While it is null, closed window ids are kept
     * queued rather than dropped.
     */
    @get:Synchronized @set:Synchronized
    var childWindowStateListenerCallbackId: String? = null

    /**
     * Set only by checkAppStatus and overwritten by each later call. deinitPlugin clears the child
     * listener id but leaves this one set.
     */
    @get:Synchronized @set:Synchronized
    var appStatusCallbackId: String? = null


    /**
     * Last writer wins among onActivityResult, onChildWebViewFragmentWillClose and the reset in
     * notifyChildWebViewClosedEvent's posted runnable.
     */
    @get:Synchronized @set:Synchronized
    override var shouldCallRefreshOnNotifyClosedEvent = false

    var closedChildWindowIds = ArrayList<Int>()

    init {

        // Only a MainActivity context delivers activity results here. With any other context,
        // closures of child activities never reach onActivityResult.
        if (context is MainActivity) {
            context.addActivityResultListener(this)
        }
    }

    override fun initPlugin() {
        super.initPlugin()

    }

    /**
     * Queued closed ids, the refresh flag and appStatusCallbackId survive this reset.
     */
    override fun deinitPlugin() {
        super.deinitPlugin()
        childWindowStateListenerCallbackId = null
    }

    /**
     * requestCode and resultCode are ignored; only an intent carrying a "windowId" extra matters.
     * hasChildWebViewData filters out ids this fragment does not own, including the -1 default.
     * The refresh flag is overwritten even when that check fails.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (data != null && data.hasExtra("windowId")) {

            synchronized(this@UtilPlugin) {
                val windowId = data.getIntExtra("windowId", -1)
                shouldCallRefreshOnNotifyClosedEvent = data.getBooleanExtra("autoRefreshParentWindow", false)

                if (manager.fragment.hasChildWebViewData(windowId)) {
                    onChildWebViewFragmentClosed(windowId)

                }
            }
        }
    }

    /**
     * 자식 WebViewFragment가 닫히기 전에 부모 창의 새로고침 여부를 저장함.
     *
     * @param shouldCallRefreshOnNotifyClosedEvent 닫힘 알림 후 부모 창을 새로고침할지 여부
     */
    fun onChildWebViewFragmentWillClose(windowId: Int, shouldCallRefreshOnNotifyClosedEvent : Boolean) {
        synchronized(this@UtilPlugin) {
            this.shouldCallRefreshOnNotifyClosedEvent = shouldCallRefreshOnNotifyClosedEvent
        }
    }

    /**
     * If the manager is not running, the id waits in the queue until onResume or
     * setChildWindowStateListener flushes it.
     */
    fun onChildWebViewFragmentClosed(windowId: Int) {
        synchronized(this@UtilPlugin) {
            closedChildWindowIds.add(windowId)

            if (manager.isRunning) {
                notifyChildWebViewClosedEvent()
            }

        }
    }

    /**
     * Ids are cleared only after being sent to a listener, so closures that happen with no
     * listener are delivered once one is registered. The refresh check is posted to the web view's
     * thread and reads the flag when it runs, not when it is posted. It runs even without a
     * listener, so the parent can reload with no event sent. The flag is reset before reload, so
     * one armed flag yields one reload.
     */
    @Synchronized
    fun notifyChildWebViewClosedEvent() {
        if (childWindowStateListenerCallbackId != null) {
            for (windowId in closedChildWindowIds) {
                manager.callJavascriptNormalCallback(childWindowStateListenerCallbackId!!, mapOf<String, Any>(
                        "event" to "closed",
                        "windowId" to windowId
                ),true, false)
            }
            closedChildWindowIds.clear()
        }

        manager.webView.post {
            if (shouldCallRefreshOnNotifyClosedEvent) {
                shouldCallRefreshOnNotifyClosedEvent = false
                manager.webView.reload()
            }

        }
    }

    /**
     * Sends {"event": open}, where open is true from onResume and false from onPause. Nothing is
     * sent until checkAppStatus has stored a callback id.
     */
    @Synchronized
    fun notifyAppStatusEvent(open: Boolean) {
        if (appStatusCallbackId != null) {
            manager.callJavascriptNormalCallback(appStatusCallbackId!!, mapOf<String, Any>(
                    "event" to open
            ),true, false)

        }

    }

    override fun onResume() {
        super.onResume()

        // Pending closures are flushed before the open status is sent, so the page sees
        // child-closed events first.
        notifyChildWebViewClosedEvent()
        notifyAppStatusEvent(true)
    }

    override fun onPause() {
        super.onPause()
        notifyAppStatusEvent(false)
    }

    /**
     * Unknown commands are only logged and get no callback. "logout" runs the same handler as
     * "removeAllCookies".
     */
    override fun execute(callbackId: String, command: String, params: Map<String, Any>) {
        Log.d(LOG_TAG, "command : " + command)
        when (command) {
            "closeThisWindow" -> closeThisWindow(callbackId, params)
            "openChildWindow" -> openChildWindow(callbackId, params)
            "setChildWindowStateListener" -> setChildWindowStateListener(callbackId, params)
            "removeChildWindowStateListener" -> removeChildWindowStateListener(callbackId, params)
            "openUrlScheme" -> openUrlScheme(callbackId, params)
            "openUrl" -> openUrl(callbackId, params)
            "checkAppStatus" -> checkAppStatus(callbackId, params)
            "showToast" -> showToast(callbackId, params)
            "removeAllCookies" -> removeAllCookies(callbackId, params)
            "logout" -> removeAllCookies(callbackId, params)
        }
    }

    /**
     * No immediate reply is sent. The first result for this id comes from the next onResume or
     * onPause.
     */
    private fun checkAppStatus(callbackId: String, params: Map<String, Any>) {
        appStatusCallbackId = callbackId
    }


    /**
     * A missing body shows an empty toast, and a missing isShort gives Toast.LENGTH_LONG. The
     * success callback is sent from the UI thread right after show().
     */
    private fun showToast(callbackId: String, params: Map<String, Any>) {
        var body = ""
        var isShort = false

        if (params["body"] != null) {
            body = parseString(params["body"])
        }

        if (params["isShort"] != null) {
            isShort = parseBoolean(params["isShort"], false)
        }

        if (context is Activity) {
            val activity = context as Activity
            activity.runOnUiThread{
                Toast.makeText(activity, body, if(!isShort) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(), true)
            }
        }else {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NOT_SUPPORTED, false)
        }


    }

    /**
     * An absent or empty url fails with ERR_PARAMS. With a non-Activity context, no intent is
     * started and no callback is sent.
     */
    private fun openUrl(callbackId: String, params: Map<String, Any>) {
        var url: String = ""

        if (params["url"] != null) {
            url = parseString(params["url"])
        }

        if (url.isEmpty()) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        }else {
            if (context is Activity) {
                val activity = context as Activity
                activity.runOnUiThread {
                    var isFinished = false
                    try {
                        // startActivity throws, for example ActivityNotFoundException when no app
                        // handles the URI. The catch then leads to ERR_UNKNOWN.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        isFinished = true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    if (isFinished) {
                        manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(
                                "result" to url
                        ), true)

                    } else {
                        manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                    }
                }


            }
        }

    }

    /**
     * Tries androidUrl first and falls back to androidSecondaryUrl only if starting the first
     * intent throws. The "result" reports whichever URL actually opened. For example, if the
     * primary scheme has no handler but the secondary web address opens, the result is the
     * secondary URL.
     */
    private fun openUrlScheme(callbackId: String, params: Map<String, Any>) {
        var url: String = ""
        var reserveUrl: String = ""

        if (params["androidUrl"] != null) {
            url = parseString(params["androidUrl"])
        }

        if (params["androidSecondaryUrl"] != null) {
            reserveUrl = parseString(params["androidSecondaryUrl"])
        }

        if (url.isEmpty()) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        }else {

            if (context is Activity) {
                val activity = context as Activity
                activity.runOnUiThread{
                    var isFinished = false
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        isFinished = true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    if (isFinished) {
                        manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(
                                "result" to url
                        ), true)

                    } else {
                        // With no secondary URL, the primary failure is reported directly as
                        // ERR_UNKNOWN.
                        if (reserveUrl.isNotEmpty()) {
                            var isReserveFinished = false
                            try {
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(reserveUrl)))
                                isReserveFinished = true
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }

                            if (isReserveFinished) {
                                manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(
                                        "result" to reserveUrl
                                ), true)

                            } else {
                                manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                            }

                        } else {
                            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                        }
                    }
                }

            }
        }

    }

    private fun closeThisWindow(callbackId: String, params: Map<String, Any>) {
        var autoRefreshParentWindow: Boolean = false

        if (params["autoRefreshParentWindow"] != null) {
            autoRefreshParentWindow = parseBoolean(params["autoRefreshParentWindow"])
        }

        // The success callback is sent as soon as the fragment has been asked to finish, without
        // waiting for the window to close.
        manager.fragment.shouldFinishThisWindow(autoRefreshParentWindow)
        manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(), true)
    }

    /**
     * Registering a listener sends no direct reply. Instead it immediately flushes closures queued
     * earlier, sending them under this new callback id, and runs any pending parent refresh.
     */
    private fun setChildWindowStateListener(callbackId: String, params: Map<String, Any>) {
        childWindowStateListenerCallbackId = callbackId
        notifyChildWebViewClosedEvent()
    }

    private fun removeChildWindowStateListener(callbackId: String, params: Map<String, Any>) {
        // After removal, later closures accumulate in closedChildWindowIds until a listener is set
        // again.
        childWindowStateListenerCallbackId = null
        manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(), true)
    }


    private fun openChildWindow(callbackId: String, params: Map<String, Any>) {

        var url: String = ""
        var type: String = "Fragment"
        var keepScreenOn: Boolean = false
        // Read on its own so it leaves keepScreenOn alone; child windows are closed by the app's own
        // back handling, not through the fragment back stack.
        var addToBackStack: Boolean = false

        if (params["type"] != null) {
            type = parseString(params["type"], "Fragment")
        }

        if (params["url"] != null) {
            url = parseString(params["url"])
        }

        // Only a real Boolean is honored. A string such as "true" is ignored, leaving the default
        // false.
        if (params["keepScreenOn"] != null && params["keepScreenOn"] is Boolean) {
            keepScreenOn = params["keepScreenOn"] as Boolean
        }

        if (params["addToBackStack"] != null && params["addToBackStack"] is Boolean) {
            addToBackStack = params["addToBackStack"] as Boolean
        }

        if (url.isEmpty()) {
            manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_PARAMS, false)
        }else {
            // Posted to the web view because webView.url is read during URL resolution, and
            // WebView must be accessed on its own thread.
            manager.webView.post{
                var isAbsoluteUrl = false;

                try {
                    val sml = Uri.parse(url);
                    val scheme = sml.scheme;
                    // For a relative URL, Uri.getScheme returns null, so isEmpty throws. The catch
                    // swallows that, and isAbsoluteUrl stays false.
                    isAbsoluteUrl = !scheme.isEmpty();

                }catch (ex: Exception) {
                    ex.printStackTrace();
                }

                // 상대경로를 현재 페이지 기준 절대경로로 변환
                if (!isAbsoluteUrl && (url.startsWith("./") || !url.startsWith("/"))) {
                    val uri = Uri.parse(manager.webView.url);
                    val sb = StringBuilder();

                    sb.append(uri.scheme);
                    sb.append("://");
                    sb.append(uri.host);


                    val size = uri.pathSegments.size;
                    var i = 0;

                    for (path in uri.pathSegments) {
                        Log.d(LOG_TAG, "Path : " + path);

                        if (i < size - 1) {
                            sb.append("/").append(path);
                        }

                        i += 1;
                    }

                    if (url.startsWith("./")) {
                        url = url.substring(1);
                        sb.append(url);
                    }else {
                        sb.append("/").append(url);
                    }

                    Log.d(LOG_TAG, "Build Path : " + sb.toString());

                    url = sb.toString();
                }

                var windowId: Int?;

                // The "Activity" type uses the two-argument call. Every other type, including the
                // default "Fragment", passes false as a third argument. A null window id becomes
                // ERR_UNKNOWN.
                if (type == "Activity") {
                    windowId = manager.fragment.addChildWebViewActivity(url, keepScreenOn)
                    if (windowId != null) {
                        manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(
                                "windowId" to windowId
                        ), true)
                    }else {
                        manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                    }

                }
                else {
                    windowId = manager.fragment.addChildWebViewActivity(url, keepScreenOn, false)
                    if (windowId != null) {
                        manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(
                                "windowId" to windowId
                        ), true)
                    }else {
                        manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_UNKNOWN, false)
                    }
                }
            }
        }

    }

    private fun addChildWebViewFragment(url: String): WebViewFragment {
        // The cast throws ClassCastException if manager.fragment is not a WebViewFragment.
        return manager.fragment.addChildWebViewFragment((manager.fragment as WebViewFragment), url)
    }

    private fun removeAllCookies(callbackId: String, params: Map<String, Any>) {

        // Posted to the web view's thread. The success callback follows once removeAllCookies has
        // returned, and no error result is ever sent.
        manager.webView.post{
            manager.fragment.removeAllCookies()
            manager.callJavascriptNormalCallback(callbackId, mapOf<String, Any>(), true);
        }


    }

    companion object {
        val LOG_TAG = "UtilPlugin"
    }

}
