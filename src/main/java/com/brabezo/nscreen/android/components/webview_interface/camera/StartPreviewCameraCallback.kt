/*
 * When invoked, ignores its Int argument, starts the camera preview and sends the result to
 * JavaScript under the branch command's callback id.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import com.brabezo.nscreen.android.components.camera.impl.CameraImpl
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams

internal class StartPreviewCameraCallback(
    private val myCamera: CameraImpl,
    private val branch: StartPreviewBranch
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        // The first outcome sends an empty map flagged true, and the second sends
        // ResultParams.ERR_UNKNOWN flagged false, both to that callback id.
        myCamera.startPreview({
            branch.command.plugin.manager.callJavascriptNormalCallback(branch.command.callbackId, mapOf(), true)
        }, {
            branch.command.plugin.manager.callJavascriptNormalCallback(branch.command.callbackId, ResultParams.ERR_UNKNOWN, false)
        })
    }
}
