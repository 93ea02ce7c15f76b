/*
 * Robolectric tests that drive MainActivity through Page, which sends plugin commands to the
 * JavaScript bridge under fresh callback ids and waits for the nativeCallback scripts sent back
 * under the same id. Each test builds its own Page, issues calls, and then checks the answers'
 * success flag and fields together with Robolectric shadows: window flags, started intents,
 * permission requests and web view invocation counts. Lifecycle events are driven through an
 * ActivityController handed to Page.launch, so the test keeps control of the activity's state.
 * Listener commands answer more than once under one id, so answer(id, n) waits for the n-th reply.
 */
package com.brabezo.nscreen.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.brabezo.nscreen.android.config.Const
import com.brabezo.nscreen.android.fragments.FullscreenHelper
import com.brabezo.nscreen.android.fragments.WebViewFragment
import com.brabezo.nscreen.android.util.AndroidBug5497Workaround
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Test
    fun startShowsTheHomePageWithEveryPlugin() {
        // Page() grants every permission and stores defalutLocalUrl as the home URL before the
        // activity starts, so the first load shows whether MainActivity reads that preference.
        val page = Page()
        assertEquals(Const.App.defalutLocalUrl, shadowOf(page.manager.webView).lastLoadedUrl)
        // assertEquals on lists compares order as well as members, so the manager must register
        // the plugins in exactly this sequence.
        assertEquals(listOf("DevicePlugin", "UtilPlugin", "FilePlugin", "PlayerPlugin", "SpeakingPlugin", "VoiceRecorderPlugin", "CameraPlugin"),
            page.manager.plugins.map { it.id })
        assertEquals(78, page.answer(page.call("DevicePlugin", "getAppCode"))["version"]!!.asInt())
    }

    @Test
    fun homePageFallsBackToTheReleaseUrl() {
        // The activity is built without Page.launch here, so no home URL is stored and the web
        // view loads homeUrlRelease instead.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Const.App.homeUrlRelease, shadowOf(controller.get().webViewFragment.webView).lastLoadedUrl)
    }

    @Test
    fun permissionsAreReportedAndRequested() {
        // With grant = false, Page.prepare skips granting PERMISSIONS, so RecordAudio starts out
        // ungranted.
        val page = Page(Page.launch(grant = false))
        // An unrecognised name still yields an entry: two names go in and two entries come back.
        val state = page.answer(page.call("DevicePlugin", "getPermissions", """{"permissions":["RecordAudio","Unknown"]}"""))
        assertEquals(2, state["permissions"]!!.asArray().size())
        // The default passed to getBoolean is true, so this fails whether isGranted is true or
        // missing altogether.
        assertFalse(state["permissions"]!!.asArray()[0].asObject().getBoolean("isGranted", true))

        // This request stays unanswered until a permission result arrives, so its id is kept and
        // only read after onRequestPermissionsResult.
        val denied = page.call("DevicePlugin", "requestPermissions", """{"permissions":["RecordVideo"]}""")
        val request = shadowOf(page.activity).lastRequestedPermission
        // A result is built with PERMISSION_DENIED for each requested permission, using an
        // IntArray of the same length as the request.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("ERR_PERMISSION_DENIED", page.answer(denied)["code"]!!.asString())

        // With both permissions granted beforehand, the RecordAudio request succeeds without any
        // permission result being fed back.
        shadowOf(page.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        assertTrue(page.answer(page.call("DevicePlugin", "requestPermissions", """{"permissions":["RecordAudio"]}""")).success)
        // With no params, call sends "{}", and the missing permissions list gives ERR_PARAMS.
        assertEquals("ERR_PARAMS", page.answer(page.call("DevicePlugin", "requestPermissions"))["code"]!!.asString())
    }

    @Test
    fun screenAndAppCommands() {
        val page = Page()
        // A lambda is used so that each call re-reads the window's current flags.
        val flags = { page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(page.answer(page.call("DevicePlugin", "setKeepScreenOn", """{"keep":true}""")).success)
        assertTrue(flags() != 0)
        // A child opened and closed while keep-screen-on is already set leaves the flag on.
        page.answer(page.call("UtilPlugin", "openChildWindow", """{"url":"./child.html"}"""))
        assertTrue(flags() != 0)
        page.answer(page.call("UtilPlugin", "closeThisWindow"))
        // run() lets the close work posted to the main looper finish before the flag is checked.
        page.run()
        assertTrue(flags() != 0)
        page.answer(page.call("DevicePlugin", "setKeepScreenOn", """{"keep":false}"""))
        assertEquals(0, flags())
        // This time the child window turns the flag on; once it closes, the flag returns to the
        // parent's off state, so the setting is undone on close rather than kept.
        page.answer(page.call("UtilPlugin", "openChildWindow", """{"url":"./child.html"}"""))
        page.answer(page.call("DevicePlugin", "setKeepScreenOn", """{"keep":true}"""))
        assertTrue(flags() != 0)
        page.answer(page.call("UtilPlugin", "closeThisWindow"))
        page.run()
        assertEquals(0, flags())
        assertEquals("ERR_PARAMS", page.answer(page.call("DevicePlugin", "setKeepScreenOn"))["code"]!!.asString())
        assertTrue(page.answer(page.call("DevicePlugin", "getNetworkState"))["available"]!!.asBoolean())
        assertTrue(page.answer(page.call("DevicePlugin", "gotoHome")).success)

        // restartApp is not awaited; the check reads the next started intent instead, which
        // targets MainActivity and carries FLAG_ACTIVITY_CLEAR_TASK.
        page.call("DevicePlugin", "restartApp")
        val restart = shadowOf(page.activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun listenersHearKeyboardLifeCycleBackKeyAndAppStatus() {
        // The controller is kept so the test can pause and resume this same activity later.
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val page = Page(Page.launch(controller = controller))
        val keyboard = page.call("DevicePlugin", "setKeyboardStateListener")
        val lifeCycle = page.call("DevicePlugin", "setLifeCycleListener")
        val status = page.call("UtilPlugin", "checkAppStatus")
        val back = page.call("DevicePlugin", "setBackKeyHandler")
        // run() lets all four registrations settle before any event fires.
        page.run()
        (page.activity as MainActivity).keyboardOpened = true
        assertTrue(page.answer(keyboard)["opened"]!!.asBoolean())

        controller.pause()
        assertEquals("pause", page.answer(lifeCycle)["state"]!!.asString())
        assertFalse(page.answer(status)["event"]!!.asBoolean())
        controller.resume()
        // The first answer on this id was "pause", so the second one is awaited; final is false
        // because the listener stays registered.
        assertEquals("resume", page.answer(lifeCycle, 2)["state"]!!.asString())
        assertFalse(page.answer(lifeCycle, 2).final)

        // While a back-key handler is set, the back press goes to the page and the activity keeps
        // running; once the handler is removed, back finishes the activity.
        page.activity.onBackPressed()
        assertTrue(page.answer(back).success)
        assertFalse(page.activity.isFinishing)
        page.answer(page.call("DevicePlugin", "removeBackKeyHandler"))
        page.activity.onBackPressed()
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun backKeyUsesWebHistoryWhereGoBackUrlAllows() {
        // canGoBackInHistory works on a bare fragment and depends only on the URL: the account
        // host and other hosts allow history, the learning host does not.
        val fragment = WebViewFragment()
        assertTrue(fragment.canGoBackInHistory("https://account.vendor.example/login"))
        assertFalse(fragment.canGoBackInHistory("https://learning.vendor.example/home"))
        assertTrue(fragment.canGoBackInHistory("https://other.example/"))

        val page = Page()
        val webView = page.manager.webView
        // With history available and an allowed URL loaded, back calls goBack once instead of
        // finishing the activity.
        shadowOf(webView).setCanGoBack(true)
        webView.loadUrl("https://other.example/")
        page.activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(page.activity.isFinishing)
    }

    @Test
    fun childFragmentWindowReportsItsClosing() {
        val page = Page()
        // The child's relative URL resolves against this page, giving lesson/child.html.
        page.manager.webView.loadUrl("https://learning.vendor.example/lesson/index.html")
        val listener = page.call("UtilPlugin", "setChildWindowStateListener")
        val windowId = page.answer(page.call("UtilPlugin", "openChildWindow", """{"url":"./child.html"}"""))["windowId"]!!.asInt()
        // The newest WebViewFragment is the child that was just opened.
        val child = page.activity.fragmentManager.fragments.filterIsInstance<WebViewFragment>().last()
        assertEquals("https://learning.vendor.example/lesson/child.html", shadowOf(child.webView).lastLoadedUrl)

        // Page.call routes this to the newest page that has the plugin, which is the child, so the
        // child is the one that closes.
        assertTrue(page.answer(page.call("UtilPlugin", "closeThisWindow", """{"autoRefreshParentWindow":true}""")).success)
        val closed = page.answer(listener)
        assertEquals("closed", closed["event"]!!.asString())
        // The closed event carries the same windowId that openChildWindow returned.
        assertEquals(windowId, closed["windowId"]!!.asInt())
        page.run()
        assertFalse(page.activity.fragmentManager.fragments.contains(child))
        // autoRefreshParentWindow reloads the parent web view exactly once.
        assertEquals(1, shadowOf(page.manager.webView).reloadInvocations)
    }

    @Test
    fun childActivityWindowHandsItsIdBack() {
        val page = Page()
        val listener = page.call("UtilPlugin", "setChildWindowStateListener")
        // type Activity starts a new MainActivity for result with subWindowByActivityRequestId,
        // and does not add a fragment.
        val windowId = page.answer(page.call("UtilPlugin", "openChildWindow",
            """{"url":"https://other.example/a","type":"Activity","keepScreenOn":true,"addToBackStack":false}"""))["windowId"]!!.asInt()
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Const.App.subWindowByActivityRequestId, started.requestCode)

        // The child is built from the captured intent, so keepScreenOn travels through its extras.
        val childPage = Page(Robolectric.buildActivity(MainActivity::class.java, started.intent).setup().get())
        assertTrue(childPage.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        childPage.answer(childPage.call("UtilPlugin", "closeThisWindow"))
        assertTrue(childPage.activity.isFinishing)
        val result = shadowOf(childPage.activity)
        // Robolectric does not deliver activity results by itself, so the child's result code and
        // intent are handed to the parent here.
        shadowOf(page.activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertEquals(windowId, page.answer(listener)["windowId"]!!.asInt())

        val backId = page.answer(page.call("UtilPlugin", "openChildWindow", """{"url":"https://other.example/b","type":"Activity"}"""))["windowId"]!!.asInt()
        val back = shadowOf(page.activity).nextStartedActivityForResult
        val backChild = Robolectric.buildActivity(MainActivity::class.java, back.intent).setup().get()
        // The back key also finishes the child and reports its window id, just as closeThisWindow
        // does.
        backChild.onBackPressed()
        assertTrue(backChild.isFinishing)
        shadowOf(page.activity).receiveResult(back.intent, shadowOf(backChild).resultCode, shadowOf(backChild).resultIntent)
        assertEquals(backId, page.answer(listener, 2)["windowId"]!!.asInt())
        // Neither close asked for a refresh, so the parent web view is never reloaded.
        assertEquals(0, shadowOf(page.manager.webView).reloadInvocations)
    }

    @Test
    fun linksAndMessages() {
        val page = Page()
        shadowOf(page.activity.application).checkActivities(true)
        val secondary = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://store.example/app"))
        shadowOf(page.activity.packageManager).addResolveInfoForIntent(secondary, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        val scheme = page.answer(page.call("UtilPlugin", "openUrlScheme",
            """{"androidUrl":"market://details?id=x","androidSecondaryUrl":"https://store.example/app"}"""))
        // result names the URL that was actually opened.
        assertEquals("https://store.example/app", scheme["result"]!!.asString())
        // openUrl has no secondary URL to fall back on, so the unresolvable link gives
        // ERR_UNKNOWN.
        assertEquals("ERR_UNKNOWN", page.answer(page.call("UtilPlugin", "openUrl", """{"url":"market://x"}"""))["code"]!!.asString())
        assertEquals("ERR_PARAMS", page.answer(page.call("UtilPlugin", "openUrlScheme"))["code"]!!.asString())

        page.answer(page.call("UtilPlugin", "showToast", """{"body":"hello","isShort":true}"""))
        assertEquals("hello", ShadowToast.getTextOfLatestToast())

        CookieManager.getInstance().setCookie("https://learning.vendor.example", "session=1")
        page.answer(page.call("UtilPlugin", "logout"))
        // logout clears every cookie, not only the session cookie set above.
        assertFalse(CookieManager.getInstance().hasCookies())
    }

    @Test
    fun webVideoGoesFullscreenAndBack() {
        val page = Page()
        val video = View(page.activity)
        var hidden = false
        val chrome = shadowOf(page.manager.webView).webChromeClient
        // The callback sets hidden, so the test can see that the web view was told the custom view
        // ended.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val decor = page.activity.window.decorView as ViewGroup
        // The fullscreen holder is appended as the decor view's last child, over the page.
        assertTrue(decor.getChildAt(decor.childCount - 1) is FullscreenHelper.FullscreenHolder)
        assertTrue(page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        chrome.onHideCustomView()
        assertTrue(hidden)
        assertEquals(0, page.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertFalse(decor.getChildAt(decor.childCount - 1) is FullscreenHelper.FullscreenHolder)
    }

    @Test
    fun contentShrinksOnlyForAKeyboard() {
        // usable is captured by the override below, so changing it changes the visible frame the
        // workaround reads.
        var usable = 2000
        val root = FrameLayout(RuntimeEnvironment.getApplication())
        val content = object : FrameLayout(root.context) {
            override fun getWindowVisibleDisplayFrame(outRect: Rect) = outRect.set(0, 0, 1000, usable)
        }
        root.addView(content, FrameLayout.LayoutParams(1000, 2000))
        root.layout(0, 0, 1000, 2000)
        // assistActivity takes the content view directly, so a bare Activity is enough here.
        val workaround = AndroidBug5497Workaround.assistActivity(Activity(), content)
        usable = 1200
        // A gap of 800 of 2000 pixels counts as a keyboard, so the content shrinks to the visible
        // 1200.
        workaround.possiblyResizeChildOfContent()
        assertEquals(1200, content.layoutParams.height)
        usable = 1920
        // A gap of 80 pixels does not count as a keyboard, so the height returns to the full 2000.
        workaround.possiblyResizeChildOfContent()
        assertEquals(2000, content.layoutParams.height)
    }
}
