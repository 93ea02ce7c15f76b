/*
 * Hosts one web view window and routes system events to it. onCreate builds a WebViewFragment from
 * the launch extras, adds it at once, and then sets the keep-screen-on flag from the fragments now
 * present. Keyboard changes, activity results and permission outcomes are fanned out to registered
 * listeners or handlers; keyboard listeners hear of changes only through the keyboardOpened
 * setter. Each permission request gets a new request code mapped to its handler, and the entry is
 * removed when the answer arrives, so each request's handler is answered at most once.
 */
package com.brabezo.nscreen.android

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.brabezo.nscreen.android.components.PermissionDelegate
import com.brabezo.nscreen.android.components.PermissionResultHandler
import com.brabezo.nscreen.android.fragments.CDWebViewFragment
import com.brabezo.nscreen.android.fragments.WebViewFragment
import com.brabezo.nscreen.android.util.AndroidBug5497Workaround

/**
 * Hosts the WebViewFragment. Started with the extras url, windowId and keepScreenOn it is a child
 * window of the activity that started it.
 */
class MainActivity : Activity(), PermissionDelegate {

    interface KeyboardEventListener {
        fun onKeyboardStateChanged(opened: Boolean)
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /**
     * Listeners are called in registration order, and duplicates are allowed, so a listener added
     * twice is called twice.
     */
    private val keyboardEventListeners = ArrayList<KeyboardEventListener>()
    private val activityResultListeners = ArrayList<ActivityResultListener>()
    /**
     * Maps a request code to its handler; onRequestPermissionsResult removes the entry when it
     * answers.
     */
    private val permissionHandlers = HashMap<Int, PermissionResultHandler>()
    /**
     * The last request code issued; it starts at 0, so the first request gets 1.
     */
    private var lastPermissionRequestCode = 0

    /**
     * AndroidBug5497Workaround sets it on each layout; setting it tells the keyboard listeners when
     * the value changes.
     */
    var keyboardOpened = false
        set(value) {
            // Setting the same value again notifies nobody, so repeated layouts that report an
            // unchanged state stay silent.
            if (field == value) return
            field = value
            // Iterates over a copy so a listener may add or remove listeners during the callback
            // without a ConcurrentModificationException.
            ArrayList(keyboardEventListeners).forEach { it.onKeyboardStateChanged(value) }
        }

    lateinit var webViewFragment: WebViewFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        AndroidBug5497Workaround.assistActivity(this, findViewById<View>(R.id.mainContainer))

        webViewFragment = WebViewFragment()
        webViewFragment.url = intent.getStringExtra("url")
        // A missing windowId becomes 0, which onBackPressed treats as the first window rather than
        // a child.
        webViewFragment.windowId = intent.getIntExtra("windowId", 0)
        webViewFragment.keepScreenOn = intent.getBooleanExtra("keepScreenOn", false)
        // addFragment runs the transaction before it returns, so the refresh below already sees
        // this fragment.
        addFragment(R.id.mainContainer, webViewFragment, false)
        refreshKeepScreenOnState()
    }

    fun addKeyboardEventListener(listener: KeyboardEventListener) {
        keyboardEventListeners.add(listener)
    }

    fun removeKeyboardEventListener(listener: KeyboardEventListener) {
        keyboardEventListeners.remove(listener)
    }

    fun addActivityResultListener(listener: ActivityResultListener) {
        activityResultListeners.add(listener)
    }

    fun addFragment(containerId: Int, fragment: Fragment, addToBackStack: Boolean) {
        val transaction = fragmentManager.beginTransaction().add(containerId, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
        // Makes the transaction take effect now rather than later, so fragmentManager.fragments
        // includes or excludes the fragment as soon as this returns.
        fragmentManager.executePendingTransactions()
    }

    fun removeFragment(fragment: Fragment) {
        fragmentManager.beginTransaction().remove(fragment).commit()
        fragmentManager.executePendingTransactions()
    }

    /**
     * Keeps the screen on while any window asked for it.
     */
    fun refreshKeepScreenOnState() {
        // Only CDWebViewFragment instances count; one of them with keepScreenOn set is enough to
        // hold the flag, and the flag clears once none asks for it.
        if (fragmentManager.fragments.any { it is CDWebViewFragment && it.keepScreenOn }) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * The top window that takes the back key handles it first; a child window (fragment or
     * activity) then closes, the first window takes the default action.
     */
    override fun onBackPressed() {
        // Picks the most recently added fragment that opts in with useUserGoBackButton; newer
        // fragments that do not opt in are skipped.
        val top = fragmentManager.fragments.filterIsInstance<CDWebViewFragment>().lastOrNull { it.useUserGoBackButton }
        // A true result means the fragment consumed the key, so nothing else happens.
        if (top != null && top.onBackPressed()) return
        // A positive windowId marks a child window, which is asked to finish instead of the
        // activity; windowId 0, or no opting fragment, falls through to the default action.
        if (top != null && top.windowId > 0) {
            top.shouldFinishThisWindow(false)
            return
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every listener receives every result whatever its requestCode, so each listener must
        // filter for its own codes.
        ArrayList(activityResultListeners).forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun needPermissions(permissions: Array<String>, resultHandler: PermissionResultHandler) {
        // distinct drops repeated names, so asking for the same missing permission twice yields a
        // single entry in the request.
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.distinct()
        // When everything is already granted, the handler is answered synchronously, before
        // needPermissions returns, and no system dialog appears.
        if (missing.isEmpty()) {
            resultHandler.isAllGranted = true
            resultHandler.onPermissionResult()
            return
        }
        val requestCode = ++lastPermissionRequestCode
        permissionHandlers[requestCode] = resultHandler
        requestPermissions(missing.toTypedArray(), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Unknown or already answered codes are ignored.
        val handler = permissionHandlers.remove(requestCode) ?: return
        // An empty grantResults array, which comes from an interrupted request, counts as not
        // granted.
        handler.isAllGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        handler.onPermissionResult()
    }
}
