/*
 * Closes the dropdown menu and sets the file as the one whose properties the view model should
 * show.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.mycomputer.MFileInfo

class ShowPropertyAction(
    private val showDropDownMenu: MutableState<Boolean>,
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo
) : () -> Unit {

    override fun invoke() {
        showDropDownMenu.value = false
        viewModel.showPropertyFile = file
    }
}
