package com.brabezo.nscreen.android.components

import android.view.View
import com.brabezo.nscreen.android.components.camera.data.Rect
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager

/**
 * Keeps an overlay view over its place in the page: rect is in screen pixels relative to the
 * page's top left, and the view moves against the web view's scroll offset.
 */
class WebViewScrollFollower(val view: View, var rect: Rect) {

    fun onScroll(scrollX: Int, scrollY: Int) {
        view.translationX = (rect.x - scrollX).toFloat()
        view.translationY = (rect.y - scrollY).toFloat()
    }

    /**
     * With applyOnlyPosition the current width and height are kept.
     */
    fun resetRect(dimen: JSInterfaceManager.WebViewDimensionInfo, applyOnlyPosition: Boolean, scrollX: Int, scrollY: Int) {
        val converted = dimen.convertedRect
        rect = if (applyOnlyPosition) Rect(converted.x, converted.y, rect.width, rect.height) else converted
        view.layoutParams?.let {
            it.width = rect.width
            it.height = rect.height
            view.layoutParams = it
        }
        onScroll(scrollX, scrollY)
    }
}
