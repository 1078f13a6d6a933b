/*
 * Starts the camera once the TextureView's surface exists by passing it to the view model. Size
 * changes and frame updates are ignored.
 */
package com.zenrimex.core.ui.main

import android.graphics.SurfaceTexture
import android.view.TextureView

class CameraTextureListener(private val viewModel: CameraViewModel) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        viewModel.launchCamera(surfaceTexture)
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        // Returning false means TextureView does not release the SurfaceTexture itself.
        return false
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }
}
