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
     * Moves the view to index 0 of its parent, so every sibling draws over it.
     */
    fun sendToBack(view: View) {
        val parent = view.parent as? ViewGroup ?: return
        parent.removeView(view)
        parent.addView(view, 0)
    }
}
