package com.zenrimex.core.ui.main

import android.app.Activity
import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.ui.main.vcamera.VirtualCameraActivity
import com.zenrimex.core.ui.projector.ProjectorActivity
import com.zenrimex.core.ui.projector.VideoProjectorService
import com.zenrimex.core.ui.projector.showConnectToPCSnackBar
import com.zenrimex.utilities.MBitmapUtils
import com.zenrimex.utilitytools.FTPServerService
import com.zenrimex.utilitytools.Shortcut
import kotlinx.coroutines.launch

/**
 * The tools of the Utilities tab, each opening its activity.
 */
private enum class UtilityTool(
    val title: Int,
    val detail: Int?,
    val icon: Int,
    val activity: Class<out Activity>
) {
    RemoteDesktop(R.string.ms_title_remotedesktop, R.string.remote_desktop_detail, R.drawable.monitor_with_mouse_cursor, RemoteDesktopActivity::class.java),
    FileExplorer(R.string.file_explorer, R.string.file_explorer_detail, R.drawable.folder, FileExplorerActivity::class.java),
    TaskManager(R.string.task_manager, R.string.task_manager_detail, R.drawable.baseline_apps_24, TaskManagerActivity::class.java),
    DataCable(R.string.ms_title_datacable, R.string.datacable_detail, R.drawable.cable, DataCableActivity::class.java),
    PCCamera(R.string.remote_camera, null, R.drawable.camera, CameraActivity::class.java),
    VirtualCamera(R.string.virtual_camera, R.string.virtual_camera_detail, R.drawable.webcam, VirtualCameraActivity::class.java),
    Projector(R.string.ms_title_projector, R.string.projector_detail, R.drawable.projector, ProjectorActivity::class.java),
}

@Composable
fun UtilitiesView(snackBarHostState: SnackbarHostState) {
    UtilitiesContent(
        snackBarHostState,
        utilitiesNotSupportedOverBluetoothMessage = stringResource(R.string.fucntion_not_support_bth),
        projectionInProgressMessage = stringResource(R.string.projector_running),
        dataCableInProgressMessage = stringResource(R.string.projector_datacable)
    )
}

/**
 * The tool tiles. No tool works over Bluetooth; the data cable and the video projector share the
 * phone's FTP port, so neither opens while the other runs; the projector needs the local network.
 */
@Composable
fun UtilitiesContent(
    snackBarHostState: SnackbarHostState,
    utilitiesNotSupportedOverBluetoothMessage: String,
    projectionInProgressMessage: String,
    dataCableInProgressMessage: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // The projector service keeps a plain flag, so it is read again whenever the tab resumes.
    val isProjecting = remember { mutableStateOf(VideoProjectorService.isProjecting) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isProjecting.value = VideoProjectorService.isProjecting
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        UtilitiesObserverDisposable(lifecycleOwner, observer)
    }

    val onToolClick: (UtilityTool) -> Unit = { tool ->
        playDefaultClickSound(context)
        when {
            MoApplication.connectedHost is BluetoothHost -> scope.launch {
                showNotSupportedSnackbar(snackBarHostState, utilitiesNotSupportedOverBluetoothMessage)
            }

            tool == UtilityTool.DataCable && VideoProjectorService.isProjecting -> scope.launch {
                showProjectorDatacableSnackbar(snackBarHostState, projectionInProgressMessage)
            }

            tool == UtilityTool.Projector && FTPServerService.isRunning -> scope.launch {
                showProjectorDatacableSnackbar(snackBarHostState, dataCableInProgressMessage)
            }

            tool == UtilityTool.Projector && MoApplication.isRemoteConnection -> scope.launch {
                showProjectorRemoteSnackbar(
                    snackBarHostState,
                    context.getString(R.string.not_available_in_remote)
                )
            }

            else -> context.startActivity(Intent(context, tool.activity))
        }
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(UtilityTool.entries) { tool ->
            val isRunning = when (tool) {
                UtilityTool.DataCable -> FTPServerService.isRunning
                UtilityTool.Projector -> isProjecting.value
                else -> false
            }
            UtilityTile(tool, isRunning) { onToolClick(tool) }
        }
    }
}

@Composable
private fun UtilityTile(
    tool: UtilityTool,
    isRunning: Boolean,
    visuals: UtilityTileVisuals = UtilityTileVisuals(),
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(visuals.cornerRadiusDp.dp)
    Card(
        onClick = onClick,
        shape = shape,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = visuals.minHeightDp.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .heightIn(min = visuals.minHeightDp.dp)
                .background(
                    Brush.radialGradient(
                        colors = listOf(colors.primary.copy(alpha = 0.14f), colors.surface.copy(alpha = 0f)),
                        radius = visuals.vignetteRadiusDp.toFloat()
                    )
                )
                .padding(16.dp)
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .shadow(
                            elevation = visuals.iconGlowElevationDp.dp,
                            shape = CircleShape,
                            ambientColor = colors.primary.copy(alpha = visuals.iconGlowAmbientAlpha),
                            spotColor = colors.primary.copy(alpha = visuals.iconGlowSpotAlpha)
                        )
                        .clip(CircleShape)
                        .background(colors.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(tool.icon),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colors.primary
                    )
                }
                Text(
                    text = stringResource(tool.title),
                    style = MaterialTheme.typography.titleMedium
                )
                tool.detail?.let {
                    Text(
                        text = stringResource(it),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onSurfaceVariant
                    )
                }
            }
            if (isRunning) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(10.dp)
                        .background(colors.primary, CircleShape)
                )
            }
        }
    }
}

/**
 * Bottom sheet with the PC shortcuts the file explorer saved. Tapping one opens it on the PC; a
 * long press offers edit and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UtilitiesShortcutsSheetHost(
    showUtilitiesShortcutsSheet: Boolean,
    onDismissRequest: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    if (!showUtilitiesShortcutsSheet) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val shortcuts = remember { mutableStateListOf<Shortcut>() }
    val editingShortcutIndex = remember { mutableIntStateOf(-1) }
    val deleteShortcutIndex = remember { mutableIntStateOf(-1) }
    // Added to a resumed lifecycle, the observer gets ON_RESUME at once, so this is also the first
    // load; later resumes pick up shortcuts the file explorer added meanwhile.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch { loadShortcuts(shortcuts, context) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SheetHostObserverDisposable(lifecycleOwner, observer)
    }

    ModalBottomSheet(onDismissRequest = onDismissRequest) {
        Text(
            text = stringResource(R.string.shortcuts),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
        )
        if (shortcuts.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.shortcuts_empty_title),
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = stringResource(R.string.shortcuts_empty_description),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
                if (!MoApplication.isConnectedToServer) {
                    Text(
                        text = stringResource(R.string.shortcuts_empty_connect_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
                TextButton(onClick = {
                    playDefaultClickSound(context)
                    if (MoApplication.isConnectedToServer) {
                        context.startActivity(Intent(context, FileExplorerActivity::class.java))
                    } else {
                        showConnectToPCSnackBar(context, snackbarHostState, scope)
                    }
                }) { Text(stringResource(R.string.shortcuts_empty_browse)) }
            }
        } else {
            val itemContent = ShortcutItemContent(
                shortcuts,
                shortcuts,
                editingShortcutIndex,
                deleteShortcutIndex
            )
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(
                    count = shortcuts.size,
                    key = ShortcutItemKey({ index, shortcut -> "$index${shortcut.filePath}" }, shortcuts),
                    span = ShortcutItemSpan({ _, _ -> GridItemSpan(1) }, shortcuts),
                    contentType = ShortcutItemType(shortcuts)
                ) { index ->
                    itemContent.invoke(this, index)
                }
            }
        }
    }

    shortcuts.getOrNull(editingShortcutIndex.intValue)?.let { shortcut ->
        val index = editingShortcutIndex.intValue
        ShortcutEditDialog(
            shortcut,
            onCommit = { edited ->
                shortcuts[index] = edited
                Shortcut.updateShortcuts(context, shortcuts)
                editingShortcutIndex.intValue = -1
            },
            onRemove = {
                editingShortcutIndex.intValue = -1
                deleteShortcutIndex.intValue = index
            },
            onDismissRequest = { editingShortcutIndex.intValue = -1 },
        )
    }

    shortcuts.getOrNull(deleteShortcutIndex.intValue)?.let { shortcut ->
        AlertDialog(
            onDismissRequest = { deleteShortcutIndex.intValue = -1 },
            title = ComposableSingletonsUtilitiesViewKt.deleteDialogTitleText,
            text = { Text(stringResource(R.string.delete_shortcut_confirm) + "\n" + shortcut.name) },
            confirmButton = {
                TextButton(
                    onClick = {
                        shortcuts.remove(shortcut)
                        Shortcut.updateShortcuts(context, shortcuts)
                        deleteShortcutIndex.intValue = -1
                    },
                    content = ComposableSingletonsUtilitiesViewKt.deleteDialogOkText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteShortcutIndex.intValue = -1 },
                    content = ComposableSingletonsUtilitiesViewKt.deleteDialogCancelText
                )
            }
        )
    }
}

/**
 * One shortcut: its icon (the chosen image, or one for its type) and name. Tapping opens it on the
 * PC; a long press offers edit (onSettings) and delete (onDelete).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ShortcutView(
    index: Int,
    shortcut: Shortcut,
    onSettings: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    val showMenu = remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = {
                        playDefaultClickSound(context)
                        MoApplication.openOnPC(shortcut.filePath)
                    },
                    onLongClick = { showMenu.value = true }
                )
                .padding(12.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val iconBitmap = remember(shortcut.iconPath) {
                    if (shortcut.iconPath.isEmpty()) null
                    else MBitmapUtils.decodeSampledBitmapFromFd(shortcut.iconPath, 96, 96)
                }
                if (iconBitmap != null) {
                    Image(
                        bitmap = iconBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.size(44.dp)
                    )
                } else {
                    Icon(
                        painter = painterResource(
                            when (shortcut.type) {
                                Shortcut.Type.HARD_DRIVE -> R.drawable.hard_drive
                                Shortcut.Type.CDROM -> R.drawable.cd_drive
                                Shortcut.Type.REMOVABLE -> R.drawable.usb_flash_drive
                                Shortcut.Type.FOLDER -> R.drawable.folder
                                Shortcut.Type.FILE -> R.drawable.file
                            }
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                Text(
                    text = shortcut.name,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp),
                content = ComposableSingletonsUtilitiesViewKt.launchIcon
            )
            DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                DropdownMenuItem(
                    text = ComposableSingletonsUtilitiesViewKt.editMenuText,
                    leadingIcon = ComposableSingletonsUtilitiesViewKt.editMenuIcon,
                    onClick = {
                        showMenu.value = false
                        onSettings()
                    }
                )
                DropdownMenuItem(
                    text = ComposableSingletonsUtilitiesViewKt.deleteMenuText,
                    leadingIcon = ComposableSingletonsUtilitiesViewKt.deleteMenuIcon,
                    onClick = {
                        showMenu.value = false
                        onDelete()
                    }
                )
            }
        }
    }
}

/**
 * Edits a shortcut's name and icon path; onCommit receives the edited copy. An empty name falls
 * back to the file name.
 */
@Composable
fun ShortcutEditDialog(
    shortcut: Shortcut,
    onCommit: (Shortcut) -> Unit,
    onRemove: () -> Unit,
    onDismissRequest: () -> Unit,
) {
    val name = remember(shortcut) { mutableStateOf(shortcut.name) }
    val iconPath = remember(shortcut) { mutableStateOf(shortcut.iconPath) }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = ComposableSingletonsUtilitiesViewKt.editDialogTitleText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = ComposableSingletonsUtilitiesViewKt.nameLabelText,
                    placeholder = ComposableSingletonsUtilitiesViewKt.namePlaceholderText,
                    singleLine = true
                )
                OutlinedTextField(
                    value = iconPath.value,
                    onValueChange = { iconPath.value = it },
                    label = ComposableSingletonsUtilitiesViewKt.iconPathLabelText,
                    placeholder = ComposableSingletonsUtilitiesViewKt.iconPathPlaceholderText,
                    singleLine = true
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCommit(shortcut.copy(name = name.value, iconPath = iconPath.value)) },
                content = ComposableSingletonsUtilitiesViewKt.editDialogOkText
            )
        },
        dismissButton = {
            Row {
                TextButton(
                    onClick = onRemove,
                    content = ComposableSingletonsUtilitiesViewKt.editDialogDeleteText
                )
                TextButton(
                    onClick = onDismissRequest,
                    content = ComposableSingletonsUtilitiesViewKt.editDialogCancelText
                )
            }
        }
    )
}
