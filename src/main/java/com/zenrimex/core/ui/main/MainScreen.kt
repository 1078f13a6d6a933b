package com.zenrimex.core.ui.main

import androidx.compose.runtime.Composable

/**
 * The remote desktop screen's content: the themed surface holding the scaffold with the banner,
 * the snackbar host and DesktopView (rd's ComposableSingletons).
 */
@Composable
fun MainScreen() {
    com.zenrimex.core.ui.main.rd.ComposableSingletons.desktopSurface()
}
