/*
 * Keeps a fixed set of composable lambdas for a camera screen's labels, icons, overlays and camera
 * views. Each is created once as an object property, so callers reuse the same lambda instead of
 * building a new one.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.R

internal object `ComposableSingletons$CameraActivityKt` {
    /**
     * Banner ad
     */
    internal val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }

    /**
     * The label comes from string resources, so it follows the device locale.
     */
    internal val videoTitleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.video), style = MaterialTheme.typography.titleLarge.copy(fontWeight =
            FontWeight.SemiBold, letterSpacing = 0.5.sp))
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
            stringResource(R.string.back))
    }

    internal val photoIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.PhotoCamera, contentDescription =
            stringResource(R.string.photo))
    }

    /**
     * The empty updateBitmap lambda means anything CameraView reports through that callback is
     * dropped here.
     */
    internal val cameraView: @Composable () -> Unit = {
        CameraView(updateBitmap = {})
    }

    internal val connectingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
        CameraConnectingOverlay()
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.close), style = MaterialTheme.typography.labelLarge.copy(fontWeight =
            FontWeight.SemiBold, letterSpacing = 0.4.sp))
    }

    /**
     * Same content as cameraView, but held as a separate lambda.
     */
    internal val otherCameraView: @Composable () -> Unit = {
        CameraView(updateBitmap = {})
    }
}
