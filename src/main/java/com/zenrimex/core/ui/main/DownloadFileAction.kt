/*
 * Closes the item's dropdown menu, then hands the file and the context to the view model's
 * download routine.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.mycomputer.MFileInfo

class DownloadFileAction(
    private val showDropDownMenu: MutableState<Boolean>,
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo,
    private val context: Context
) : () -> Unit {

    override fun invoke() {
        showDropDownMenu.value = false
        viewModel.downloadFile(file, context)
    }
}
