/*
 * An Int callback that ignores its argument and does nothing.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

internal object DestroyCameraViewNoOp : (Int) -> Unit {
    override fun invoke(i: Int) {
        // no-op
    }
}
