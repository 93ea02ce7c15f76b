/*
 * A zero-argument callback that performs no work when invoked.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

internal object InitPluginNoOp : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
