/*
 * Handles a launch result: on success it navigates to "Layouts" as the only back stack entry and
 * shows a short confirmation, and on failure it stays on the current screen and shows an error
 * snackbar.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun showLaunchResultAlt(
    result: Boolean,
    navController: NavHostController,
    scope: CoroutineScope,
    snackBarHostState: SnackbarHostState,
    gameLaunchSuccessMessage: String,
    launchFailedMessage: String
) {
    if (result) {
        // Success
        navController.navigate("Layouts") {
            launchSingleTop = true
            // Inclusive popUpTo on the graph id clears the whole stack, including the start
            // destination.
            popUpTo(navController.graph.id) {
                inclusive = true
            }
        }
        scope.launch {
            snackBarHostState.showSnackbar(
                message = gameLaunchSuccessMessage,
                withDismissAction = true,
                duration = SnackbarDuration.Short
            )
        }
    } else {
        // The indefinite duration keeps the failure message shown until its dismiss action is
        // used, and launching a coroutine keeps the caller from suspending.
        scope.launch {
            snackBarHostState.showSnackbar(
                message = launchFailedMessage,
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
        }
    }
}
