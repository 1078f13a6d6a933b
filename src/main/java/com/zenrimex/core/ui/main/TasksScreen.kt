package com.zenrimex.core.ui.main

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The PC's processes, refreshed every 3 seconds over the task-manager TCP connection. Tapping a
 * process asks whether to end it. The connection exists only on the local network, so a remote
 * connection shows the local-only prompt instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(viewModel: TaskScreenViewModel = viewModel(), onClose: () -> Unit) {
    val context = LocalContext.current
    val snackBarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val isRemoteConnection = MoApplication.isRemoteConnection

    if (!isRemoteConnection) {
        // The loop blocks on the socket, so it runs on IO; leaving the screen cancels it.
        LaunchedEffect(viewModel) {
            withContext(Dispatchers.IO) {
                runTaskRefreshLoop(viewModel, snackBarHostState, context)
            }
        }
        DisposableEffect(viewModel) {
            onDispose { viewModel.networkTCP?.cleanUp() }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = taskManagerHeader,
                navigationIcon = { IconButton(onClick = onClose, content = backIcon) }
            )
        },
        bottomBar = localConnectionBanner,
        snackbarHost = { SnackbarHost(snackBarHostState) }
    ) { innerPadding ->
        val processes = viewModel.processInfoList
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            when {
                isRemoteConnection -> item(content = localConnectionPromptItem)
                processes.isEmpty() -> item(content = emptyTaskStateItem)
                else -> {
                    item {
                        TaskSummaryRow(
                            TaskSummary(
                                totalTasks = processes.size,
                                totalMemory = Formatter.formatFileSize(
                                    context,
                                    processes.sumOf { it.privateWorkingSet }
                                ),
                                avgCpu = processes.map { it.percentProcessorTime }.average()
                            )
                        )
                    }
                    val itemContent = TasksScreenItemContent(processes, context, viewModel)
                    items(count = processes.size, key = { processes[it].id }) { index ->
                        itemContent(this, index)
                    }
                }
            }
        }
    }

    viewModel.needTerminateProcess?.let { processInfo ->
        AlertDialog(
            onDismissRequest = { viewModel.needTerminateProcess = null },
            title = { Text(processInfo.name) },
            text = { Text(stringResource(R.string.end_task_hint)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.needTerminateProcess = null
                        scope.launch {
                            endTaskOnNetwork(viewModel, processInfo, snackBarHostState, context)
                        }
                    },
                    content = endTaskText
                )
            },
            dismissButton = {
                TextButton(onClick = { viewModel.needTerminateProcess = null }, content = cancelText)
            }
        )
    }
}

@Composable
private fun TaskSummaryRow(summary: TaskSummary) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        TaskSummaryValue(stringResource(R.string.process_count), summary.totalTasks.toString())
        TaskSummaryValue(stringResource(R.string.memory), summary.totalMemory)
        TaskSummaryValue(stringResource(R.string.cpu), "%.1f%%".format(summary.avgCpu))
    }
}

@Composable
private fun TaskSummaryValue(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(text = value, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * One process: name and description, memory and CPU share.
 */
@Composable
fun TaskProcessCard(processInfo: TaskManagerActivity.ProcessInfo, onClick: () -> Unit) {
    val context = LocalContext.current
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = processInfo.name,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (processInfo.description.isNotEmpty()) {
                    Text(
                        text = processInfo.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = Formatter.formatFileSize(context, processInfo.privateWorkingSet),
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = "${processInfo.percentProcessorTime}%",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
fun EmptyTaskState() {
    Card(modifier = Modifier.fillMaxWidth(), content = { noProcessesContent() })
}

@Composable
fun LocalConnectionOnlyPrompt() {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        content = localConnectionOnlyText
    )
}

@Composable
fun TaskManagerPreviewContent() {
    val processInfo = TaskManagerActivity.ProcessInfo().apply {
        id = 4242
        name = "explorer.exe"
        description = "Windows Explorer"
        privateWorkingSet = 84_000_000
        percentProcessorTime = 3
    }
    PCRemoteAndroidPreviewTheme {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            TaskProcessCard(processInfo = processInfo, onClick = {})
            EmptyTaskState()
            LocalConnectionOnlyPrompt()
        }
    }
}
