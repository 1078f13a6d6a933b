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
     * Empty, so no tab indicator is drawn.
     */
    internal val `lambda$635630272`: @Composable TabIndicatorScope.() -> Unit = {
    }

    internal val `lambda$1882160331`: @Composable () -> Unit = {
    }

    internal val `lambda$924174463`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.controller_global_id),
        )
    }

    internal val `lambda$-1637203325`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.add),
        )
    }

    /**
     * checkNotNull throws IllegalStateException when no ViewModelStoreOwner is provided, so this
     * content needs an owner in scope.
     */
    internal val `lambda$-476807015`: @Composable () -> Unit = {
        val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val vm: LayoutsScreenViewModel =
            viewModel<LayoutsScreenViewModel>(viewModelStoreOwner = viewModelStoreOwner)
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs these writes once, after the first composition, not on
            // every recomposition. The sheet then shows two X360 controllers, one DInput
            // controller and no DSU controllers.
            vm.x360ControllerCount = 2
            vm.dinputControllerCount = 1
            vm.dsuControllerCount = 0
        }
        ControllerSettingsBottomSheet(vm) { }
    }

    /**
     * Surface gives the sheet the theme's background and content colour.
     */
    internal val `lambda$-1940320940`: @Composable () -> Unit = {
        Surface(
            content = `lambda$-476807015`,
        )
    }

    /**
     * Same setup as `lambda$-476807015`. Under the same owner, viewModel returns that same
     * LayoutsScreenViewModel instance.
     */
    internal val `lambda$-536086533`: @Composable () -> Unit = {
        val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val vm: LayoutsScreenViewModel =
            viewModel<LayoutsScreenViewModel>(viewModelStoreOwner = viewModelStoreOwner)
        LaunchedEffect(Unit) {
            vm.x360ControllerCount = 2
            vm.dinputControllerCount = 1
            vm.dsuControllerCount = 0
        }
        ControllerSettingsBottomSheet(vm) { }
    }

    internal val `lambda$-998938656`: @Composable () -> Unit = {
        Surface(
            content = `lambda$-536086533`,
        )
    }
}
