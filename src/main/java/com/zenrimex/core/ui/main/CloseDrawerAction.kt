/*
 * Suspending wrapper that closes the given navigation drawer, so it must be called from a
 * coroutine.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.DrawerState

class CloseDrawerAction(private val drawerState: DrawerState) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
