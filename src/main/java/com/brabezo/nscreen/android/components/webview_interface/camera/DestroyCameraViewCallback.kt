package com.brabezo.nscreen.android.components.webview_interface.camera

import com.brabezo.nscreen.android.components.camera.CameraView
import com.brabezo.nscreen.android.util.ViewUtil
import kotlin.jvm.internal.Ref

internal class DestroyCameraViewCallback(
    private val view: Ref.ObjectRef<Any?>,
    private val plugin: CameraPlugin,
    private val onSuccess: () -> Unit
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Runs later on the main handler; element must hold a CameraView when the post executes,
        // else the cast throws.
        plugin.mainHandler.post {
            ViewUtil.removeFromParentView(view.element as CameraView)
            onSuccess()
        }
    }
}
