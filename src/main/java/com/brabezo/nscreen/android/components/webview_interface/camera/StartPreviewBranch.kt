package com.brabezo.nscreen.android.components.webview_interface.camera

/**
 * The pending answer of one startPreview command: StartPreviewCameraCallback sends it once the
 * preview runs.
 */
internal class StartPreviewBranch(val command: Command) {
    class Command(val plugin: CameraPlugin, val callbackId: String)
}
