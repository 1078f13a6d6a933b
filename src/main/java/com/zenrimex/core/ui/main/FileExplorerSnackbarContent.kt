/*
 * Wraps a SnackbarHost bound to the given SnackbarHostState as a composable lambda, so snackbars
 * shown through that state render here.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class FileExplorerSnackbarContent(
    private val snackBarHostState: SnackbarHostState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SnackbarHost(hostState = snackBarHostState)
    }
}
