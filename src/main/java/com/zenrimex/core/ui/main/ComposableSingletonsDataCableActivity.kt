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
 * Each lambda is held once in this object, so every composition that uses it gets the same
 * instance instead of allocating a new one.
 */
internal object ComposableSingletonsDataCableActivity {
    val `lambda$-329947021`: @Composable () -> Unit = @Composable {
        // The inner lambda is only read when this body runs, after the object is fully set up, so
        // declaring it further down is fine.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = `lambda$-845379122`
        )
    }

    val `lambda$-845379122`: @Composable () -> Unit = @Composable {
        // remember keeps one model across recompositions, but a new one is built whenever this
        // call leaves the composition and comes back.
        val model = remember { DataCableViewModel() }
        // The remembered no-op callback stays the same instance across recompositions.
        DataCableScreen(model, remember { {} })
    }

    val `lambda$1779908896`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.ms_title_datacable)
        )
    }

    val `lambda$552249792`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back),
        )
    }

    /**
     * The AnimatedVisibilityScope receiver means this banner only runs as content of an
     * AnimatedVisibility.
     */
    val `lambda$693708643`: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
        BannerAdView()
    }

    val `lambda$-107574084`: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
        HintPanel()
    }

    /**
     * Empty body: this slot draws nothing.
     */
    val `lambda$-937249136`: @Composable () -> Unit = @Composable {
    }

    val `lambda$774078729`: @Composable () -> Unit = @Composable {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = `lambda$-369853212`
        )
    }

    val `lambda$2003348599`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.datacablehint_clickme)
        )
    }

    val `lambda$-369853212`: @Composable () -> Unit = @Composable {
        // This model is separate from the one above, so the two trees never share state.
        val model = remember { DataCableViewModel() }
        DataCableScreen(model, remember { {} })
    }

    val `lambda$-1607343311`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.button_ok)
        )
    }

    val `lambda$502599882`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.info)
        )
    }

    val `lambda$-1435939415`: @Composable () -> Unit = @Composable {
        // Bottom padding keeps a standard gap below the message; the same applies to the other
        // message texts.
        Text(
            text = stringResource(R.string.android_q_issue),
            modifier = androidx.compose.ui.Modifier.padding(
                bottom = dimensionResource(R.dimen.standard_padding)
            )
        )
    }

    /**
     * RowScope receiver: these labels are row content, as in a button slot.
     */
    val `lambda$-635306328`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.goto_official_site)
        )
    }

    val `lambda$1523777766`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    val `lambda$-204461567`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.info)
        )
    }

    val `lambda$875080480`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.android_play_store_issue),
            modifier = androidx.compose.ui.Modifier.padding(
                bottom = dimensionResource(R.dimen.standard_padding)
            )
        )
    }

    val `lambda$-1154598615`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.button_ok)
        )
    }

    val `lambda$1004485479`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    val `lambda$-723753854`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.info)
        )
    }

    val `lambda$355788193`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.data_cable_permission_request),
            modifier = androidx.compose.ui.Modifier.padding(
                bottom = dimensionResource(R.dimen.standard_padding)
            )
        )
    }
}
