package com.brabezo.nscreen.android.components.webview_interface.camera

/**
 * The pending answer of one startPreview command: StartPreviewCameraCallback sends it once the
 * preview runs.
 */
internal class StartPreviewBranch(val parent: Command) {
    class Command(val parent: CameraPlugin, val callbackId: String)
}
