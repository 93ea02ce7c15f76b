/*
 * Delivers a one-shot readiness callback to whoever is waiting for the texture view's surface.
 */
package com.brabezo.nscreen.android.components.camera.impl

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * The texture a camera previews into. onSurfaceReady runs once the texture's surface exists, at
 * once when it already does.
 */
class PreviewImpl(val textureView: TextureView?) : TextureView.SurfaceTextureListener {

    var onSurfaceReady: ((Int) -> Unit)? = null
        set(value) {
            field = value
            // When the surface is not there yet, onSurfaceTextureAvailable fires the callback
            // later.
            if (textureView?.isAvailable == true) notifySurfaceReady()
        }

    init {
        textureView?.surfaceTextureListener = this
    }

    private fun notifySurfaceReady() {
        val callback = onSurfaceReady ?: return
        // The callback is cleared before it is invoked, so it runs at most once; clearing it goes
        // through the setter, whose availability check then finds no callback and returns.
        onSurfaceReady = null
        callback(CameraImpl.CODE_SUCCSESS)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = notifySurfaceReady()

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the texture view release the surface texture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
