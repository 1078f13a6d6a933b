/*
 * Closes the rename prompt, joins the current directory with the old name and with the typed new
 * name to form two full paths, and renames in the background. While the current directory is the
 * root "\", both paths stay null and the final check skips the rename.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState
import com.zenrimex.core.ui.mycomputer.MFileInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RenameFileAction(
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo,
    private val newFileNameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        viewModel.tryToRenameFile = null
        val fileName = file.cFileName
        var oldFile: String? = null
        var newFile: String? = null
        val currentDir = viewModel.currentDir
        if (currentDir != "\\") {
            var workDir = currentDir
            // Adds a trailing backslash only when it is missing, so C:\docs becomes C:\docs\ and
            // a.txt then yields C:\docs\a.txt.
            if (workDir[workDir.length - 1] != '\\') {
                workDir += "\\"
            }
            oldFile = workDir + fileName
            newFile = workDir + newFileNameState.value
        }
        // Copied into vals so the non-null values can be smart-cast and captured by the coroutine.
        val finalOldFile = oldFile
        val finalNewFile = newFile
        if (finalOldFile != null && finalNewFile != null) {
            // Runs in a new scope on the Default dispatcher, not tied to any screen lifecycle.
            CoroutineScope(Dispatchers.Default).launch {
                viewModel.renameFile(finalOldFile, finalNewFile)
            }
        }
    }
}
