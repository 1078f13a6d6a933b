/*
 * Holds composable lambdas as single shared instances: an empty tab indicator, empty content, a
 * text label, an add icon and two previews of ControllerSettingsBottomSheet. Each preview takes a
 * LayoutsScreenViewModel from the current ViewModelStoreOwner, sets its three controller counts
 * once, then renders the sheet. The Surface wrappers pass a preview lambda in as their content.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.TabIndicatorScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.R

// Composable lambdas shared by ControllerSettingsBottomSheet. Named like its file: the Compose
// compiler generates ComposableSingletons$ControllerSettingsBottomSheetKt itself.
internal object ComposableSingletonsControllerSettingsBottomSheetKt {
    /**
     * Draws nothing, so a tab row using it shows no indicator.
     */
    internal val emptyTabIndicator: @Composable TabIndicatorScope.() -> Unit = {
    }

    internal val emptyContent: @Composable () -> Unit = {
    }

    /**
     * The label is read from string resources during composition, so it follows the current
     * configuration.
     */
    internal val controllerGlobalIdText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.controller_global_id),
        )
    }

    /**
     * The add string doubles as the accessibility description of the icon.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.add),
        )
    }

    /**
     * checkNotNull throws IllegalStateException with this message when no owner is provided;
     * viewModel then returns the owner's stored instance or creates one.
     */
    internal val controllerSheetPreview: @Composable () -> Unit = {
        val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val vm: LayoutsScreenViewModel =
            viewModel<LayoutsScreenViewModel>(viewModelStoreOwner = viewModelStoreOwner)
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs once, after the first composition, so the first frame
            // still sees the view model's earlier counts; later recompositions do not reset them.
            vm.x360ControllerCount = 2
            vm.dinputControllerCount = 1
            vm.dsuControllerCount = 0
        }
        ControllerSettingsBottomSheet(vm) { }
    }

    internal val controllerSheetPreviewOnSurface: @Composable () -> Unit = {
        Surface(
            content = controllerSheetPreview,
        )
    }

    /**
     * Same setup as controllerSheetPreview. Under the same owner, viewModel returns that same
     * LayoutsScreenViewModel instance.
     */
    internal val otherControllerSheetPreview: @Composable () -> Unit = {
        val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val vm: LayoutsScreenViewModel =
            viewModel<LayoutsScreenViewModel>(viewModelStoreOwner = viewModelStoreOwner)
        LaunchedEffect(Unit) {
            // Both previews write the same 2, 1, 0 into the shared instance, so their order does
            // not change the result.
            vm.x360ControllerCount = 2
            vm.dinputControllerCount = 1
            vm.dsuControllerCount = 0
        }
        ControllerSettingsBottomSheet(vm) { }
    }

    /**
     * Surface supplies the background and content colour around the preview.
     */
    internal val otherControllerSheetPreviewOnSurface: @Composable () -> Unit = {
        Surface(
            content = otherControllerSheetPreview,
        )
    }
}
