/*
 * Suspend lambda that shows the shortcut_created string in a snackbar; showSnackbar suspends until
 * it is dismissed or times out.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.zenrimex.core.R

private class ShowShortcutCreatedSnackbar(
    private val snackBarHostState: SnackbarHostState,
    private val context: Context
) : suspend () -> Unit {

    override suspend fun invoke() {
        snackBarHostState.showSnackbar(context.getString(R.string.shortcut_created))
    }
}
