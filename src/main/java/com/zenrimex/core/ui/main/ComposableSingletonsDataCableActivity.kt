/*
 * Holds composable lambdas as single shared instances, so the same slot content can be passed on
 * every use instead of building a new lambda each time. Two surface wrappers fill the screen with
 * the theme background and draw a preview of DataCableScreen backed by a remembered
 * DataCableViewModel. The other lambdas supply a title, a back icon, the ad and hint panels, and
 * the titles, messages and button labels of dialogs whose resources refer to an Android Q issue, a
 * Play Store issue and a permission request. Each text is read through stringResource, so it
 * follows the current locale.
 */
package com.zenrimex.core.ui.main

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
import androidx.compose.ui.res.stringResource
import com.zenrimex.core.BannerAdView
import com.zenrimex.core.R

/**
 * Each property is created once, when the object is first accessed, so every reader gets the same
 * lambda instance.
 */
internal object ComposableSingletonsDataCableActivity {
    val dataCableScreenOnSurface: @Composable () -> Unit = @Composable {
        // dataCableScreenPreview is read when this lambda runs, not when the object is
        // initialized, so declaring it further down does not leave the content null.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = dataCableScreenPreview
        )
    }

    val dataCableScreenPreview: @Composable () -> Unit = @Composable {
        // remember keeps one view model for this call site across recompositions; without it, each
        // recomposition would build a new one and lose its state.
        val model = remember { DataCableViewModel() }
        // The remembered empty lambda gives DataCableScreen a no-op callback that stays the same
        // instance between recompositions.
        DataCableScreen(model, remember { {} })
    }

    val dataCableTitleText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.ms_title_datacable)
        )
    }

    val backIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    /**
     * The AnimatedVisibilityScope receiver lets this be passed directly as the content of an
     * AnimatedVisibility block.
     */
    val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
        BannerAdView()
    }

    val hintPanel: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
        HintPanel()
    }

    /**
     * A no-op slot for places that require content but should draw nothing.
     */
    val emptyContent: @Composable () -> Unit = @Composable {
    }

    /**
     * Works like dataCableScreenOnSurface but draws otherDataCableScreenPreview, which remembers
     * its own separate view model.
     */
    val otherDataCableScreenOnSurface: @Composable () -> Unit = @Composable {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = otherDataCableScreenPreview
        )
    }

    /**
     * The RowScope receiver fits content slots that lay out children in a row, such as a button
     * label.
     */
    val clickMeText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.datacablehint_clickme)
        )
    }

    val otherDataCableScreenPreview: @Composable () -> Unit = @Composable {
        val model = remember { DataCableViewModel() }
        DataCableScreen(model, remember { {} })
    }

    val androidQOkText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.button_ok)
        )
    }

    val androidQInfoText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.info)
        )
    }

    /**
     * The bottom padding from standard_padding keeps the message apart from whatever is laid out
     * beneath it.
     */
    val androidQIssueText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.android_q_issue),
            modifier = androidx.compose.ui.Modifier.padding(
                bottom = dimensionResource(R.dimen.standard_padding)
            )
        )
    }

    val gotoOfficialSiteText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.goto_official_site)
        )
    }

    val androidQCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    val playStoreInfoText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.info)
        )
    }

    /**
     * Padded like androidQIssueText, so both issue messages keep the same spacing.
     */
    val playStoreIssueText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.android_play_store_issue),
            modifier = androidx.compose.ui.Modifier.padding(
                bottom = dimensionResource(R.dimen.standard_padding)
            )
        )
    }

    val playStoreOkText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.button_ok)
        )
    }

    val playStoreCancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    val permissionInfoText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.info)
        )
    }

    /**
     * Uses the same bottom padding as the other dialog messages.
     */
    val permissionRequestText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.data_cable_permission_request),
            modifier = androidx.compose.ui.Modifier.padding(
                bottom = dimensionResource(R.dimen.standard_padding)
            )
        )
    }
}
