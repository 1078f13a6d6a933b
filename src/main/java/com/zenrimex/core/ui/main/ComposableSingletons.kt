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

/**
 * Each value captures nothing, so one shared instance serves every composition.
 */
internal object `ComposableSingletons$CameraActivityKt` {
    /**
     * Banner ad
     */
    internal val `lambda$-81595224`: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }

    internal val `lambda$-1536898884`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.video), style = MaterialTheme.typography.titleLarge.copy(fontWeight =
            FontWeight.SemiBold, letterSpacing = 0.5.sp))
    }

    internal val `lambda$1698144604`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription =
            stringResource(R.string.back))
    }

    internal val `lambda$1959995250`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.PhotoCamera, contentDescription =
            stringResource(R.string.photo))
    }

    /**
     * The empty updateBitmap callback means any bitmap CameraView passes back is dropped; this
     * instance only displays the camera.
     */
    internal val `lambda$1944055591`: @Composable () -> Unit = {
        CameraView(updateBitmap = {})
    }

    /**
     * The AnimatedVisibilityScope receiver means this overlay runs only as AnimatedVisibility
     * content, appearing and leaving with its enter and exit animations.
     */
    internal val `lambda$-867792368`: @Composable AnimatedVisibilityScope.() -> Unit = {
        CameraConnectingOverlay()
    }

    internal val `lambda$-942067913`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.close), style = MaterialTheme.typography.labelLarge.copy(fontWeight =
            FontWeight.SemiBold, letterSpacing = 0.4.sp))
    }

    /**
     * Same no-op callback as the other CameraView lambda, so bitmaps are dropped here too.
     */
    internal val `lambda$872488849`: @Composable () -> Unit = {
        CameraView(updateBitmap = {})
    }
}
