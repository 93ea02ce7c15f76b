/*
 * Runs a stop of video capture on the camera plugin's current view and reports to the JavaScript
 * callback. With no view, it reports ERR_NO_CAMERA instead.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams

internal class StopVideoCaptureTask(
    private val plugin: CameraPlugin,
    private val callbackId: String
) : Runnable {
    override fun run() {
        if (plugin.currentView == null) {
            plugin.manager.callJavascriptNormalCallback(callbackId, ResultParams.ERR_NO_CAMERA, false)
        } else {
            plugin.currentView?.let {
                // Both handlers ignore the code and report success with an empty map. A null
                // cameraImpl throws here.
                it.cameraImpl!!.stopVideoCapture(false, { code: Int ->
                    plugin.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                }, { code: Int ->
                    plugin.manager.callJavascriptNormalCallback(callbackId, mapOf(), true)
                })
            }
        }
    }

}
