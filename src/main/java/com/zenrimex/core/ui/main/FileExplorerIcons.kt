package com.zenrimex.core.ui.main

import androidx.compose.runtime.Composable
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`

/**
 * Icons of the top bar buttons. gridLayout shows while the grid is shown (its button switches to
 * the list), listLayout the other way round.
 */
object FileExplorerIcons {
    val gridLayout: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.listIcon
    val listLayout: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.gridIcon
    val properties: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.transferListIcon
    val more: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.exitIcon
}
