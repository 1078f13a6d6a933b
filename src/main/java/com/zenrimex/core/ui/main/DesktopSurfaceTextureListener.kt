package com.zenrimex.core.ui.main

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Starts the remote desktop stream once the video view's surface exists: the decoder renders into
 * that surface, so the start request goes to the host only then.
 */
class DesktopSurfaceTextureListener(
    private val viewModel: DesktopViewModel,
    private val context: Context
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        viewModel.launchScreenReceiver(context, surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
