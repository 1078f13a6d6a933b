/*
 * Keeps the screen projector's fixed composable lambdas as single shared instances behind JVM
 * fields, so each use passes the same object. Three lambdas render text from string resources. The
 * preview remembers a new ScreenProjectorScreenViewModel and SnackbarHostState across
 * recompositions and hands both to ScreenProjectorScreen. The surface variant wraps that preview
 * in a full-size background taken from the theme.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.R

internal object ComposableSingletonsScreenProjectorScreen {
    /**
     * The RowScope receiver lets this lambda go straight into a Row-scoped slot, such as a
     * button's content.
     */
    @JvmField
    internal val okText: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.button_ok))
    }

    @JvmField
    internal val infoTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.info))
    }

    @JvmField
    internal val microphonePermissionRequestText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.microphone_permission_request),
            modifier = Modifier.padding(bottom = dimensionResource(R.dimen.standard_padding))
        )
    }

    /**
     * Remembers the view model and snackbar state across recompositions.
     */
    @JvmField
    internal val screenProjectorScreenPreview: @Composable () -> Unit = {
        val viewModel = remember { ScreenProjectorScreenViewModel() }
        val snackbarHostState = remember { SnackbarHostState() }
        ScreenProjectorScreen(
            snackbarHostState,
            viewModel
        )
    }

    /**
     * This is declared after screenProjectorScreenPreview because object properties initialize in
     * order, and moved above it, content would read a field not yet set.
     */
    @JvmField
    internal val screenProjectorScreenPreviewOnSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = screenProjectorScreenPreview
        )
    }
}
