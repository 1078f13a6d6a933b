/*
 * Suspend lambda passing target and rename to the view model's renameFile.
 */
package com.zenrimex.core.ui.mycomputer

import com.zenrimex.core.ui.main.FileExplorerScreenViewModel
import kotlin.jvm.internal.Ref

private class RenameFileCoroutine(
    private val viewModel: FileExplorerScreenViewModel,
    private val target: Ref.ObjectRef<String>,
    private val rename: Ref.ObjectRef<String>
) : suspend () -> Unit {

    override suspend fun invoke() {
        // Both refs are read at invoke time, so later assignments apply.
        viewModel.renameFile(target.element, rename.element)
    }
}
