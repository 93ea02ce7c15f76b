/*
 * When invoked, ignores its Int argument and starts the camera preview through the given
 * CameraImpl.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import com.brabezo.nscreen.android.components.camera.impl.CameraImpl

internal class OnResumeStartPreview(
    private val cameraImpl: CameraImpl
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Both outcome callbacks are empty, so no result of this start is reported to anyone.
        cameraImpl.startPreview(
            {
                // do nothing
            },
            {
                // do nothing
            }
        )
    }
}
