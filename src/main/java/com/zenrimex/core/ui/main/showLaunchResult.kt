/*
 * Reports a launch attempt's outcome: success replaces the back stack with the "Layouts" route and
 * shows a short snackbar, while failure only shows a snackbar.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun showLaunchResult(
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
            // Popping up to the graph id inclusively removes every back stack entry, so Back
            // cannot return to the previous screen.
            popUpTo(navController.graph.id) {
                inclusive = true
            }
        }
        // showSnackbar suspends until the snackbar is dismissed or times out, so it runs in its
        // own coroutine and the caller does not wait.
        scope.launch {
            snackBarHostState.showSnackbar(
                message = gameLaunchSuccessMessage,
                withDismissAction = true,
                duration = SnackbarDuration.Short
            )
        }
    } else {
        scope.launch {
            snackBarHostState.showSnackbar(
                message = launchFailedMessage,
                withDismissAction = true,
                duration = SnackbarDuration.Indefinite
            )
        }
    }
}
