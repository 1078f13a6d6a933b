/*
 * Suspend lambda that flips the drawer: a closed drawer opens, otherwise it closes.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.material3.DrawerState

private class ToggleDrawerCoroutine(
    private val drawerState: DrawerState
) : suspend () -> Unit {

    override suspend fun invoke() {
        if (drawerState.isClosed) drawerState.open() else drawerState.close()
    }
}
