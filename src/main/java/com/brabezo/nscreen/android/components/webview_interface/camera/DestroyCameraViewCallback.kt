/*
 * Callback that, when invoked, ignores its Int argument, removes the camera view from its parent
 * and then reports success.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import com.brabezo.nscreen.android.components.camera.CameraView
import com.brabezo.nscreen.android.util.ViewUtil

internal class DestroyCameraViewCallback(
    private val view: CameraView,
    private val plugin: CameraPlugin,
    private val onSuccess: () -> Unit
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Runs later on the main handler.
        plugin.mainHandler.post {
            ViewUtil.removeFromParentView(view)
            // This runs after removal, so onSuccess always sees the view already detached.
            onSuccess()
        }
    }
}
