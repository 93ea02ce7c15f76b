/*
 * Keeps a content view's height matched to the part of the window left visible when a soft
 * keyboard covers much of the screen. The constructor registers a global layout listener, so every
 * layout pass runs possiblyResizeChildOfContent. That method compares the root view's height with
 * the visible display frame, marks the keyboard as open when over a quarter is hidden, and writes
 * the resulting height into the view's FrameLayout params. The last applied heights are kept so
 * layout is requested only on change. A MainActivity also receives the keyboard state.
 */
package com.brabezo.nscreen.android.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.brabezo.nscreen.android.MainActivity

class AndroidBug5497Workaround {

    private val mChildOfContent: View
    private var usableHeightPrevious = 0
    private val frameLayoutParams: FrameLayout.LayoutParams
    private var activity: Activity
    private var prevViewHeight: Int = 0

    constructor(activity: Activity, resizableContentView: View) {
        this.activity = activity
        mChildOfContent = resizableContentView
        mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener { this.possiblyResizeChildOfContent() }
        // The view must sit in a FrameLayout, otherwise this cast throws ClassCastException during
        // construction.
        frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
    }

    /**
     * Lets Java callers invoke the method with no argument.
     */
    @JvmOverloads
    fun possiblyResizeChildOfContent(forceLayout: Boolean = false) {
        val usableHeightNow = computeUsableHeight()
        var viewHeight = mChildOfContent.rootView.height

        val diff = viewHeight - usableHeightNow
        // Example: root 2000 px and visible 1200 px give diff 800, above 500, so the height
        // becomes 1200; visible 1900 px gives diff 100, under 500, and the full 2000 is kept.
        val keyboardOpened = diff > viewHeight / 4
        if (keyboardOpened) {
            // keyboard probably just became visible
            viewHeight -= diff
        }
        (activity as? MainActivity)?.keyboardOpened = keyboardOpened
        // forceLayout reapplies the height even when neither value changed.
        if (usableHeightNow != usableHeightPrevious || viewHeight != prevViewHeight || forceLayout) {
            frameLayoutParams.height = viewHeight
            mChildOfContent.requestLayout()
            usableHeightPrevious = usableHeightNow
            prevViewHeight = viewHeight
        }

    }

    private fun computeUsableHeight(): Int {
        val rect = Rect()
        mChildOfContent.getWindowVisibleDisplayFrame(rect)
        // Height of the visible frame, which shrinks when system windows such as the keyboard
        // cover the bottom.
        return rect.bottom - rect.top
    }

    companion object {

        fun assistActivity(activity: Activity, resizableContentView: View): AndroidBug5497Workaround {
            return AndroidBug5497Workaround(activity, resizableContentView)
        }
    }

}
