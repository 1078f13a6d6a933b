package com.zenrimex.core.ui.main

import androidx.compose.runtime.Composable
import com.zenrimex.core.ui.mycomputer.`ComposableSingletons$FileExplorerActivityKt`

/**
 * Icons of the top bar buttons. gridLayout shows while the grid is shown (its button switches to
 * the list), listLayout the other way round.
 */
object FileExplorerIcons {
    val gridLayout: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.`lambda$_1844162429`
    val listLayout: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.`lambda$_295692020`
    val properties: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.`lambda$1384530783`
    val more: @Composable () -> Unit = `ComposableSingletons$FileExplorerActivityKt`.`lambda$1076984673`
}
