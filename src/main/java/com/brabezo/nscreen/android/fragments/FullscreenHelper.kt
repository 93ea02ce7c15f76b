/*
 * Shows a view handed over by a WebChromeClient full screen by wrapping it in a black container
 * attached to the activity's decor view, then undoes this on hide. onShowCustomView records the
 * view, its callback and the requested orientation, attaches the container, then calls
 * setFullscreen(true), which saves the window flags and adds FLAG_FULLSCREEN. onHideCustomView
 * reverses each step. The activity must be assigned before any call, and only one custom view is
 * held at a time.
 */
package com.brabezo.nscreen.android.fragments

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.FrameLayout

class FullscreenHelper {


    /**
     * Match-parent params used both for the view inside the container and for the container inside
     * the decor view.
     */
    var COVER_SCREEN_PARAMS = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    var originalOrientation: Int? = null
    var customView: View? = null
    var fullscreenContainer: FrameLayout? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Window flags saved when fullscreen is enabled; null whenever no saved state is pending.
     */
    var originWindowFlags: Int? = null
    lateinit var activity: Activity


    fun setFullscreen(enabled: Boolean) {
        val window = activity.getWindow()
        val winParams = window.getAttributes()

        if (enabled) {
            originWindowFlags = winParams.flags

            winParams.flags = winParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            // Without a prior enable there is nothing saved, so the flags stay as they are.
            if (originWindowFlags != null)
                winParams.flags = originWindowFlags!!
            originWindowFlags = null

            if (customView != null) {
                customView!!.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        window.setAttributes(winParams)
    }


    fun onHideCustomView() {
        if (customView == null)
            return

        // Called before customView is cleared so setFullscreen can still reset that view's system
        // UI visibility.
        setFullscreen(false)

        val window = activity.getWindow()
        val decorView = window.decorView as ViewGroup
        decorView.removeView(fullscreenContainer)

        fullscreenContainer = null
        customView = null
        // The callback and orientation are only set by onShowCustomView, so this path relies on a
        // show having happened first.
        customViewCallback!!.onCustomViewHidden()
        activity!!.requestedOrientation = originalOrientation!!
    }

    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return
        } else {
            // A second view is refused while one is showing, by telling its own callback it is
            // already hidden.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }

            // Saved so onHideCustomView can put the orientation back.
            originalOrientation = activity!!.requestedOrientation

            val decorView = activity!!.window.decorView as ViewGroup
            fullscreenContainer = FullscreenHolder(activity!!)
            fullscreenContainer!!.setBackgroundColor(Color.BLACK)
            fullscreenContainer!!.addView(view, COVER_SCREEN_PARAMS)
            decorView.addView(fullscreenContainer, COVER_SCREEN_PARAMS)
            customView = view
            setFullscreen(true)
            customViewCallback = callback
        }
    }

    class FullscreenHolder(ctx: Context) : FrameLayout(ctx) {

        // Consume all touches so they don't reach the views underneath the fullscreen container
        override fun onTouchEvent(evt: MotionEvent): Boolean {
            return true
        }
    }
}
