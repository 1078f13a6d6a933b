package com.zenrimex.core.ui.mycomputer

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrimex.core.ui.main.FileExplorerScreenViewModel

/**
 * One 72dp grid tile: the entry's icon and name. A tap runs onOpen, a long press onMenu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileGridItem(
    file: MFileInfo,
    viewModel: FileExplorerScreenViewModel,
    onOpen: () -> Unit,
    onMenu: () -> Unit
) {
    Column(
        modifier = Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(6.dp))
            .combinedClickable(onLongClick = onMenu, onClick = onOpen),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            painter = painterResource(FileExplorerScreenViewModel.getIconFromFile(file)),
            contentDescription = file.displayName ?: file.cFileName
        )
        (file.displayName ?: file.cFileName)?.let {
            Text(
                text = it,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
