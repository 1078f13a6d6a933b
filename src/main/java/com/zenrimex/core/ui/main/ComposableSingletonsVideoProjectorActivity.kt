/*
 * Holds Compose UI pieces as lambda values in one object: a title, a back arrow, media control
 * icons, a bottom ad bar and a preview of VideoProjectorScreen. Each lambda is built once with the
 * object, so callers pass the same instance on every composition. Text comes from string resources
 * where available, and icons come from Material icons or app drawables. Some values nest others:
 * bannerBottomBar uses bannerAd as its animated content, and the surface preview wraps the plain
 * preview.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R

internal object `ComposableSingletons$VideoProjectorActivityKt` {

    internal val videoProjectorTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.video_projector))
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ArrowBack, stringResource(R.string.back)
        )
    }
    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed directly as
     * AnimatedVisibility content below. When connectedHost is null, the ?. call yields null, so ==
     * true is false and the banner stays hidden.
     */
    internal val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }

    // Banner is shown only to authenticated, non-premium users
    internal val bannerBottomBar: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = MoApplication.connectedHost?.isAuthenticated() == true && !MoApplication.user.isPremium,
            content = `ComposableSingletons$VideoProjectorActivityKt`.bannerAd,
        )
    }

    /**
     * The control icons use fixed English content descriptions, while the title and back icon read
     * theirs from string resources.
     */
    internal val resizeIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.resize), "resize"
        )
    }

    internal val playPauseIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.play_pause), "play pause"
        )
    }

    internal val stopIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_stop_white_36px), "stop"
        )
    }

    internal val volumeOffIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_volume_off_white_36px), "mute"
        )
    }

    internal val volumeDownIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_volume_down_white_36px), "volume down"
        )
    }

    internal val volumeUpIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_volume_up_white_36px), "volume up"
        )
    }

    /**
     * Renders the screen with an empty trailing lambda, so whatever that callback does has no
     * effect here.
     */
    internal val videoProjectorScreenPreview: @Composable () -> Unit = {
        VideoProjectorScreen {
        }
    }

    /**
     * Fills all available space with the theme's background colour, then draws the preview above
     * as its content.
     */
    internal val videoProjectorScreenPreviewOnSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = `ComposableSingletons$VideoProjectorActivityKt`.videoProjectorScreenPreview
        )
    }

}
