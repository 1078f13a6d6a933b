package com.zenrimex.core.ui.main

import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar navigation icon: the menu button that opens the drawer.
 */
fun FileExplorerNavigationIcon(
    scope: CoroutineScope,
    drawerState: DrawerState,
): @Composable () -> Unit = {
    IconButton(
        onClick = {
            // open() suspends until the drawer's animation ends, so it runs in scope.
            scope.launch { drawerState.open() }
        },
        content = `ComposableSingletons$FileExplorerActivityKt`.menuIcon
    )
}
