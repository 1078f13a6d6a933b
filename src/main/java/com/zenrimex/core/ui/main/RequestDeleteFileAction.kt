/*
 * Closes the dropdown menu and marks the file as awaiting delete confirmation; ConfirmDeleteAction
 * or CancelDeleteAction later clears that mark.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.mycomputer.MFileInfo

class RequestDeleteFileAction(
    private val showDropDownMenu: MutableState<Boolean>,
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo
) : () -> Unit {

    override fun invoke() {
        showDropDownMenu.value = false
        viewModel.tryToDeleteFile = file
    }
}
