/*
 * A callback taking an Int that it ignores, doing nothing.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

internal object OnResumeNoOp : (Int) -> Unit {
    override fun invoke(i: Int) {
        // no-op
    }
}
