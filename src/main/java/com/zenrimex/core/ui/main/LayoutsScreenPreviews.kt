/*
 * Renders LayoutsScreen in four previews, dark and light, with and without the first layout's
 * detail sheet open. Each preview gets a LayoutsScreenViewModel from viewModel(), seeds it with
 * seedPreviewLayouts, then passes it to LayoutsScreen with a remembered SnackbarHostState. The
 * small helpers at the end read or write single Compose state holders.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

@Preview
@Composable
fun LayoutsPreview() {
    // remember keeps one SnackbarHostState across recompositions, so the snackbars LayoutsScreen
    // shows stay attached to the same host.
    val snackbarHostState = androidx.compose.runtime.remember { SnackbarHostState() }
    // forceDark = true makes this the dark counterpart of LayoutsPreviewLight, which uses the
    // theme's default.
    PCRemoteAndroidTheme(forceDark = true) {
        Surface {
            val previewModel: LayoutsScreenViewModel = viewModel()
            // Seeding runs in the composition body before LayoutsScreen, so the screen reads the
            // seeded model; it also reruns on each recomposition of this Surface.
            seedPreviewLayouts(previewModel)

            LayoutsScreen(
                snackBarHostState = snackbarHostState,
                viewModel = previewModel
            )
        }
    }
}

@Preview
@Composable
fun LayoutsPreviewLight() {
    val snackbarHostState = androidx.compose.runtime.remember { SnackbarHostState() }
    PCRemoteAndroidTheme {
        Surface {
            val previewModel: LayoutsScreenViewModel = viewModel()
            seedPreviewLayouts(previewModel)

            LayoutsScreen(
                snackBarHostState = snackbarHostState,
                viewModel = previewModel
            )
        }
    }
}

@Preview
@Composable
fun LayoutsSheetPreviewDark() {
    val snackbarHostState = androidx.compose.runtime.remember { SnackbarHostState() }
    // The sheet previews use PCRemoteAndroidPreviewTheme and choose dark or light through
    // darkTheme.
    PCRemoteAndroidPreviewTheme(darkTheme = true) {
        Surface {
            val previewModel: LayoutsScreenViewModel = viewModel()
            seedPreviewLayouts(previewModel)

            // These sheet previews pass initialActiveLayoutIndex = 0 explicitly, so the detail sheet
            // of the first layout opens, while the first two previews rely on the default.
            LayoutsScreen(
                snackBarHostState = snackbarHostState,
                viewModel = previewModel,
                initialActiveLayoutIndex = 0
            )
        }
    }
}

@Preview
@Composable
fun LayoutsSheetPreviewLight() {
    val snackbarHostState = androidx.compose.runtime.remember { SnackbarHostState() }
    PCRemoteAndroidPreviewTheme(darkTheme = false) {
        Surface {
            val previewModel: LayoutsScreenViewModel = viewModel()
            seedPreviewLayouts(previewModel)

            LayoutsScreen(
                snackBarHostState = snackbarHostState,
                viewModel = previewModel,
                initialActiveLayoutIndex = 0
            )
        }
    }
}

/**
 * Returns the current value held by the Boolean state.
 */
private fun readBoolean(state: State<Boolean>): Boolean = state.value

private fun State<Dp>.readDp(): Dp = value

private fun readFloat(state: State<Float>): Float = state.value

/**
 * Writes the index into the holder through intValue; setCountState has the same body.
 */
private fun setIndexState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setCountState(state: MutableIntState, value: Int) {
    state.intValue = value
}
