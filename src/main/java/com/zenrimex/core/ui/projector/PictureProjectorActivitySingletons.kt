/*
 * Holds composable lambdas for the picture projector activity, each created once when the object
 * is first accessed and then reused, so callers pass an identical instance on every recomposition.
 * They cover the snackbar content, toolbar icons for back, project and save, and two button bodies
 * that pair an icon with its label across an 8 dp gap. They also cover the banner inside an
 * animated visibility block, and a full-size surface that draws pictureScreenContent, so
 * surfaceContent depends on that field.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.R

/**
 * Singleton lambda cache for [PictureProjectorActivity].
 */
internal object PictureProjectorActivitySingletons {
    /**
     * Hands each snackbar message straight to the Material 3 Snackbar with its default look.
     */
    val snackbarContent: @Composable (SnackbarData) -> Unit = { data ->
        Snackbar(data)
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

    val projectIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.projector),
            contentDescription = stringResource(R.string.project)
        )
    }

    val saveIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_save_white_36px),
            contentDescription = stringResource(R.string.save)
        )
    }

    val projectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.projector),
            contentDescription = stringResource(R.string.project)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.project))
    }

    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            painterResource(R.drawable.ic_save_white_36px),
            contentDescription = stringResource(R.string.save)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.save))
    }

    val bannerContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        BannerAdView()
    }

    /**
     * Renders the picture projector screen with 0, an empty path list and a no-op back handler.
     * remember keeps that one empty lambda across recompositions, so the callback argument stays
     * the same object.
     */
    val pictureScreenContent: @Composable () -> Unit = {
        val emptyDisplayPath: List<String> = emptyList()
        val onProjectClick = remember { {} }
        PictureProjectorScreen(
            0,
            emptyDisplayPath,
            onNavBack = onProjectClick
        )
    }

    /**
     * Fills the whole window with the theme background color and draws pictureScreenContent on it.
     */
    val surfaceContent: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = pictureScreenContent
        )
    }
}
