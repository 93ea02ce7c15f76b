package com.brabezo.nscreen.android.util

import android.view.View
import android.view.ViewGroup

object ViewUtil {
    fun removeFromParentView(view: View?) {
        (view?.parent as? ViewGroup)?.removeView(view)
    }

    fun bringToFront(view: View) {
        view.bringToFront()
        (view.parent as? View)?.invalidate()
    }

    /**
     * Brings every sibling to the front, in their order, so they all draw over the view, which
     * stays attached.
     */
    fun sendToBack(view: View) {
        val parent = view.parent as? ViewGroup ?: return
        (0 until parent.childCount).map { parent.getChildAt(it) }.filter { it !== view }.forEach { it.bringToFront() }
        parent.invalidate()
    }
}
