/*
 * Tears down the camera view through destroyCameraView and, from its callback, reports success
 * with an empty result to callbackId.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

class StopPreviewRunnable(
    private val cameraPlugin: CameraPlugin,
    private val callbackId: String
) : Runnable {
    override fun run() {
        cameraPlugin.destroyCameraView {
            cameraPlugin.manager.callJavascriptNormalCallback(callbackId, emptyMap(), true)
        }
    }
}
