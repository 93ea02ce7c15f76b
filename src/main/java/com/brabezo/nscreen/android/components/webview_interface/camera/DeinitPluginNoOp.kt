/*
 * A zero-argument callback that does nothing when invoked.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

internal object DeinitPluginNoOp : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
