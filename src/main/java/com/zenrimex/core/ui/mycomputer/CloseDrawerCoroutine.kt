/*
 * Wraps DrawerState.close in a suspend lambda for a coroutine to run.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.material3.DrawerState

private class CloseDrawerCoroutine(
    private val drawerState: DrawerState
) : suspend () -> Unit {

    override suspend fun invoke() {
        drawerState.close()
    }
}
