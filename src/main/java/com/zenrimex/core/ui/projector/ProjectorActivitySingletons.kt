/*
 * Collects the composable lambdas for the projector activity: text and icons for dialogs, the top
 * bar and buttons, a banner shown only in certain connection states, and two surfaces that host
 * the projector screen. Each field holds one lambda built when the object is first touched, so the
 * same instance reaches callers on every recomposition. Some lambdas refer to fields declared
 * below them. This works because the reference is read only when the lambda runs, and by then the
 * whole object has been initialized.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R

/**
 * Singleton lambda cache for [ProjectorActivity].
 */
internal object ProjectorActivitySingletons {
    val okButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_ok))
    }

    val infoText: @Composable () -> Unit = {
        Text(stringResource(R.string.info))
    }

    val permissionRequestText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.projector_permission_request),
            modifier = Modifier.padding(bottom = dimensionResource(id = R.dimen.standard_padding))
        )
    }

    /**
     * Starts from the theme's titleLarge style and overrides only weight and letter spacing, so
     * size and color still follow the theme.
     */
    val titleText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.ms_title_projector), style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp
            )
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    val scanIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.baseline_qr_code_scanner_24),
            contentDescription = stringResource(R.string.scan)
        )
    }

    val disconnectButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.disconnect))
    }

    /**
     * Shows the banner when the connected host reports authentication or isConnectedToVhost is
     * set, and the user is not premium. A null connectedHost makes the safe call yield null, which
     * fails the == true test. Example: no host, isConnectedToVhost true and isPremium false give
     * visible true. The same state with isPremium true hides the banner, and AnimatedVisibility
     * animates the change.
     */
    val bannerVisibilityContent: @Composable () -> Unit = {
        AnimatedVisibility(
            visible = (MoApplication.connectedHost?.isAuthenticated() == true
                    || MoApplication.isConnectedToVhost)
                    && !MoApplication.user.isPremium,
            content = bannerContent
        )
    }

    val bannerContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }

    val officialSiteButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.goto_official_site))
    }

    val disconnectText: @Composable () -> Unit = {
        Text(stringResource(R.string.disconnect))
    }

    val disconnectConfirmText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.disconnect_confirm),
            modifier = Modifier.padding(bottom = dimensionResource(id = R.dimen.standard_padding))
        )
    }

    val confirmOkButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_ok))
    }

    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Fills the window with the theme background color and places screenBody on it.
     */
    val screenSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = screenBody
        )
    }

    /**
     * remember keeps both view models and the no-op back handler while this call stays in the
     * composition, so recomposition does not create fresh instances. Leaving the composition
     * discards them, and the next entry creates new ones.
     */
    val screenBody: @Composable () -> Unit = {
        val screenViewModel =
            remember { ScreenProjectorScreenViewModel() }
        ProjectorScreen(
            screenViewModel,
            remember { ProjectorScreenViewModel() },
            onNavBack = remember { {} },
        )
    }

    /**
     * Same layout as screenSurface, but draws screenBody2, which holds its own remembered view
     * models.
     */
    val screenSurface2: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = screenBody2
        )
    }

    val screenBody2: @Composable () -> Unit = {
        val screenViewModel =
            remember { ScreenProjectorScreenViewModel() }
        ProjectorScreen(
            screenViewModel,
            remember { ProjectorScreenViewModel() },
            onNavBack = remember { {} },
        )
    }
}
