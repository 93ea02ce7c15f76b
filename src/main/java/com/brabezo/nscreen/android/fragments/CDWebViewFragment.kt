package com.brabezo.nscreen.android.fragments

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.brabezo.nscreen.android.MainActivity
import com.brabezo.nscreen.android.R
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.device.DevicePlugin
import com.brabezo.nscreen.android.components.webview_interface.device.UtilPlugin
import com.brabezo.nscreen.android.config.Const
import com.brabezo.nscreen.android.util.PreferencesUtil

/**
 * A web view window: its page, its JSInterfaceManager and the overlay layer plugins draw on. A
 * window opened by another one has a windowId; it reports its closing to the opener's UtilPlugin.
 */
open class CDWebViewFragment : Fragment() {

    companion object {
        const val LOG_TAG = "CDWebViewFragment"
        private var lastWindowId = 0
    }

    var webView: WebView? = null
    var jsntifManager: JSInterfaceManager? = null
    var overlayContainer: FrameLayout? = null

    open var useUserGoBackButton: Boolean = true

    /** The page to open; null means the home page. */
    var url: String? = null
    var windowId: Int = 0
    var keepScreenOn = false
    /** The window that opened this one as a child fragment. */
    var parentWindow: CDWebViewFragment? = null

    val childWebViewData = HashMap<Int, String>()

    private val fullscreenHelper = FullscreenHelper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)
        webView = view.findViewById(R.id.webView)
        overlayContainer = view.findViewById(R.id.webViewContainer)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    open fun initView() {
        val webView = webView ?: return
        fullscreenHelper.activity = activity
        WebView.setWebContentsDebuggingEnabled(PreferencesUtil.getString(activity, Const.Keys.webRemoteDebuggingEnabled, null) == "true")
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            mediaPlaybackRequiresUserGesture = false
        }
        if (Const.Debug.useClearCache) webView.clearCache(true)
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) = fullscreenHelper.onShowCustomView(view, callback)

            override fun onHideCustomView() = fullscreenHelper.onHideCustomView()

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                if (Const.Debug.logFromJavascript) Log.d(LOG_TAG, consoleMessage.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }
        jsntifManager = JSInterfaceManager(activity, this, webView)
        goHome()
    }

    open fun goHome() {
        webView?.loadUrl(url ?: Const.App.defalutLocalUrl)
    }

    protected fun WebView.loadHtml(data: String, baseUrl: String? = null, historyUrl: String? = null) {
        loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", historyUrl)
    }

    override fun onResume() {
        super.onResume()
        jsntifManager?.onResume()
    }

    override fun onPause() {
        jsntifManager?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        jsntifManager?.deinit()
        jsntifManager = null
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    /**
     * The page's back-key handler first, then web history where Const.App.goBackUrl allows it.
     * Returns false when the default back action should run.
     */
    open fun onBackPressed(): Boolean {
        val devicePlugin = jsntifManager?.findPlugin(DevicePlugin.LOG_TAG) as DevicePlugin?
        if (devicePlugin != null && devicePlugin.hasBackKeyHandler()) {
            devicePlugin.notifyHandleBackKey()
            return true
        }
        val webView = webView ?: return false
        if (webView.canGoBack() && canGoBackInHistory(webView.url)) {
            webView.goBack()
            return true
        }
        return false
    }

    /**
     * Hosts in goBackUrl["include"] go back in history; other hosts ending in an "exclude" suffix
     * leave it to the page; any other host goes back.
     */
    fun canGoBackInHistory(url: String?): Boolean {
        val host = Uri.parse(url ?: return false).host ?: return true
        if (Const.App.goBackUrl["include"]!!.any { host == it }) return true
        return Const.App.goBackUrl["exclude"]!!.none { host.endsWith(it) }
    }

    fun hasChildWebViewData(windowId: Int) = childWebViewData.containsKey(windowId)

    /**
     * Opens url in a new window, as an activity for result or, with byActivity false, as a child
     * fragment over this one. Returns its window id, or null when it could not be opened.
     */
    fun addChildWebViewActivity(url: String, keepScreenOn: Boolean, byActivity: Boolean = true): Int? {
        try {
            if (!byActivity) {
                val child = addChildWebViewFragment(this as WebViewFragment, url)
                child.keepScreenOn = keepScreenOn
                (activity as MainActivity).refreshKeepScreenOnState()
                return child.windowId
            }
            val windowId = ++lastWindowId
            val intent = Intent(activity, MainActivity::class.java)
                .putExtra("url", url)
                .putExtra("windowId", windowId)
                .putExtra("keepScreenOn", keepScreenOn)
            activity.startActivityForResult(intent, Const.App.subWindowByActivityRequestId)
            childWebViewData[windowId] = url
            return windowId
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun addChildWebViewFragment(parent: WebViewFragment, url: String): WebViewFragment {
        val child = WebViewFragment()
        child.url = url
        child.windowId = ++lastWindowId
        child.parentWindow = parent
        parent.childWebViewData[child.windowId] = url
        (activity as MainActivity).addFragment(R.id.mainContainer, child, false)
        return child
    }

    /**
     * Closes this window. A child fragment tells its opener's UtilPlugin; a child activity hands
     * its window id back as its result.
     */
    fun shouldFinishThisWindow(autoRefreshParentWindow: Boolean) {
        val activity = activity as Activity? ?: return
        activity.runOnUiThread {
            val parent = parentWindow
            if (parent != null) {
                val utilPlugin = parent.jsntifManager?.findPlugin("UtilPlugin") as UtilPlugin?
                utilPlugin?.onChildWebViewFragmentWillClose(windowId, autoRefreshParentWindow)
                (activity as MainActivity).removeFragment(this)
                keepScreenOn = false
                activity.refreshKeepScreenOnState()
                utilPlugin?.onChildWebViewFragmentClosed(windowId)
            } else {
                if (windowId > 0) {
                    activity.setResult(Activity.RESULT_OK, Intent()
                        .putExtra("windowId", windowId)
                        .putExtra("autoRefreshParentWindow", autoRefreshParentWindow))
                }
                activity.finish()
            }
        }
    }

    fun removeAllCookies() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }
}
