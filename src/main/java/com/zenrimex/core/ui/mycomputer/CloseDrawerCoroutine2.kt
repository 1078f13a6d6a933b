/*
 * Like CloseDrawerCoroutine, a suspend lambda that closes the given DrawerState when invoked.
 */
package com.zenrimex.core.ui.mycomputer

import androidx.compose.material3.DrawerState

private class CloseDrawerCoroutine2(
    private val drawerState: DrawerState
) : suspend () -> Unit {

    override suspend fun invoke() {
        drawerState.close()
    }
}
