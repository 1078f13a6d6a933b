/*
 * Renders one file entry as a Card with 16 dp rounded corners. The card's body is delegated to
 * FileItemCardBody, which is built from the same file, view model and context.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.mycomputer.MFileInfo

class FileItemCardContent(
    private val file: MFileInfo,
    private val viewModel: FileExplorerScreenViewModel,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Card(
            shape = RoundedCornerShape(16.dp),
            content = FileItemCardBody(
                file = file,
                viewModel = viewModel,
                context = context,
            ),
        )
    }
}
