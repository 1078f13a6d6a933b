package com.zenrimex.core.ui.main

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.TechBottomSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Detail sheet of one layout: its icon, name, author and description, the caller's badges
 * (content), the layout's own actions (layoutInfoSheet: upload, edit or download, delete,
 * share, open) and the caller's action row (actions).
 */
@Composable
fun LayoutInfoSheet(
    info: LayoutInfo,
    onDismiss: () -> Unit,
    content: @Composable RowScope.() -> Unit,
    actions: @Composable () -> Unit
) {
    val context = LocalContext.current
    val model: LayoutsScreenViewModel = viewModel()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val actionState = remember { mutableIntStateOf(-1) }
    val downloadIndex = remember { mutableIntStateOf(-1) }
    val showDownloadConfirm = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    TechBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 22.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LayoutTileIcon(context, info)
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(
                        text = info.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge
                    )
                    if (info.author.isNotBlank()) {
                        Text(
                            text = info.author,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
            if (info.description.isNotBlank()) {
                Text(text = info.description, style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = content)
            layoutInfoSheet(
                info, context, false, {}, model, scope, snackbarHostState, actionState,
                { editLayout(context, info) },
                downloadIndex, showDownloadConfirm, showDeleteConfirm, this
            )
            actions()
            SnackbarHost(snackbarHostState)
        }
    }

    if (showDownloadConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDownloadConfirm.value = false },
            title = { DownloadLabel() },
            text = {
                Text(stringResource(R.string.download_confirm, model.layoutWorker.premiumLimit))
            },
            confirmButton = {
                TextButton(onClick = {
                    playDefaultClickSound(context)
                    showDownloadConfirm.value = false
                    model.layoutWorker.download(context, info)
                }) { OkButtonLabel5() }
            },
            dismissButton = {
                TextButton(onClick = { showDownloadConfirm.value = false }) { CancelButtonLabel5() }
            }
        )
    }

    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { DeleteLabel() },
            text = { DeleteLayoutConfirmText() },
            confirmButton = {
                TextButton(onClick = {
                    playDefaultClickSound(context)
                    showDeleteConfirm.value = false
                    onDismiss()
                    CoroutineScope(Dispatchers.IO).launch {
                        model.layoutWorker.remove(context, info)
                    }
                }) { OkButtonLabel6() }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) { CancelButtonLabel6() }
            }
        )
    }
}

// Opens the layout in LayoutActivity's build mode.
private fun editLayout(context: Context, info: LayoutInfo) {
    context.startActivity(Intent(context, LayoutActivity::class.java).apply {
        putExtra("isBuildMode", true)
        putExtra("orientation", info.orientation)
        putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + info.sha1)
    })
}
