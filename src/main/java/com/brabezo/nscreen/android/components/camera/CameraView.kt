/*
 * A frame layout that fills itself with a texture view preview and, when it is constructed,
 * creates a camera handler bound to that preview.
 */
package com.brabezo.nscreen.android.components.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout
import com.brabezo.nscreen.android.components.camera.impl.CameraImpl
import com.brabezo.nscreen.android.components.camera.impl.PreviewImpl

/**
 * Root of layout plugin_camera_view: a camera preview filling the view.
 */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * The texture view is added as a full-size child before PreviewImpl attaches its surface
     * listener to it.
     */
    val previewImpl = PreviewImpl(TextureView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) })

    /**
     * Nullable so holders can drop the handler; it starts out set.
     */
    var cameraImpl: CameraImpl? = Camera1Handler(context, previewImpl)
}
