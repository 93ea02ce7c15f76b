/*
 * Replaces the plugin's camera view with a freshly inflated one and opens the camera with the
 * sizes, quality, position and bit rates given by the caller. All of the work runs inside the
 * callback passed to cameraPlugin.destroyCameraView, so the old view is torn down first. The new
 * view, its cameraImpl and a scroll follower are stored on cameraPlugin, where other runnables
 * read them through currentView and cameraImpl. The JavaScript callbackId is answered only when
 * openCamera fails.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brabezo.nscreen.android.R
import com.brabezo.nscreen.android.components.camera.CameraView
import com.brabezo.nscreen.android.components.camera.data.Size
import com.brabezo.nscreen.android.components.camera.impl.CameraImpl
import com.brabezo.nscreen.android.components.webview_interface.JSInterfaceManager
import com.brabezo.nscreen.android.components.webview_interface.common.ResultParams

class StartPreviewRunnable(
    private val cameraPlugin: CameraPlugin,
    private val dimen: JSInterfaceManager.WebViewDimensionInfo,
    private val convertedPreviewSize: Size,
    private val convertedVideoSize: Size,
    private val videoQuality: Int,
    private val cameraPosition: Int,
    private val videoBitRate: Int?,
    private val audioBitRate: Int?,
    private val callbackId: String,
) : Runnable {
    override fun run() {
        cameraPlugin.destroyCameraView {
            val parentView: ViewGroup? = cameraPlugin.parentView
            // When the parent is missing or is not a FrameLayout, nothing is built and callbackId
            // gets no reply.
            if (parentView is FrameLayout) {
                val inflater = cameraPlugin.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater

                // attachToRoot is false, so inflate does not add the view to parentView; the
                // parent only supplies layout params.
                val view = inflater.inflate(R.layout.plugin_camera_view, cameraPlugin.parentView, false)

                // The cast throws if the layout's root is not a CameraView.
                val cameraView = view as CameraView
                cameraView.setBackgroundColor(Color.BLACK)
                cameraPlugin.currentView = cameraView
                cameraPlugin.cameraImpl = cameraView.cameraImpl
                // cameraImpl was assigned on the line above, so this !! relies on CameraView
                // exposing a non-null cameraImpl.
                cameraPlugin.cameraImpl!!.externalHandler = cameraPlugin.manager.jsHandler
                // The follower returned here is stored on the plugin next to the view, which is
                // placed at dimen.convertedRect.
                cameraPlugin.currentViewScrollFollower = cameraPlugin.manager.addScrollFollowerView(cameraView,
                    cameraPlugin.parentView,
                    dimen.convertedRect)

                cameraPlugin.cameraImpl?.apply {
                    // Each expected-size list gets exactly one entry, the caller's converted size.
                    resetExpectedPreviewSizes(
                        arrayOf(
                            convertedPreviewSize
                        )
                    )
                    resetExpectedVideoSizes(
                        arrayOf(
                            convertedVideoSize
                        )
                    )
                    expectedVideoQuality = videoQuality
                    expectedCameraPosition = cameraPosition
                    expectedVideoBitRate = videoBitRate
                    // All expected values are set before openCamera so that it opens with them.
                    // Its onSuccess is empty, so a successful open is not reported to callbackId.
                    expectedAudioBitRate = audioBitRate
                    // Callback for error on open camera
                    openCamera(
                        onSuccess = {
                        },
                        onFailed = { errorCode ->
                            if (errorCode == CameraImpl.CODE_FAILED_PERMISSION_DENIED) {
                                // Only CODE_FAILED_PERMISSION_DENIED maps to
                                // ERR_PERMISSION_DENIED; every other error code reports
                                // ERR_UNKNOWN.
                                cameraPlugin.manager.callJavascriptNormalCallback(
                                    callbackId,
                                    ResultParams.ERR_PERMISSION_DENIED,
                                    isSuccess = false
                                )
                            } else {
                                cameraPlugin.manager.callJavascriptNormalCallback(
                                    callbackId,
                                    ResultParams.ERR_UNKNOWN,
                                    isSuccess = false
                                )
                            }
                        }
                    )
                }
            }
        }
    }
}
