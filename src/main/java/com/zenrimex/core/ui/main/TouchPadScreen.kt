package com.zenrimex.core.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.components.MCRatioView
import com.zenrimex.core.ui.components.MCScrollBar
import com.zenrimex.core.ui.components.MCTouchPadBuildView
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.theme.TechBottomSheet
import com.zenrimex.devices.TrackPadInput
import kotlinx.coroutines.launch

/**
 * The Touchpad tab. The top bar holds the selected widgets (a tap shows one) and the remote
 * keyboard, air mouse, widget choice, photo upload, touchpad settings, utilities and full screen
 * buttons. Below it the touchpad fills 90 % of the area, with the scroll bar on its right and the
 * mouse buttons under it (as the touchpad settings show them); the shown widget sits in a bottom
 * panel whose height is dragged between MIN_HEIGHT_RATIO and MAX_HEIGHT_RATIO.
 */
@Composable
fun TouchPadScreen(
    bottomBarHeight: Int,
    snackBarHostState: SnackbarHostState,
    isFullScreen: MutableState<Boolean>,
    onUtilitiesShortcutsClick: () -> Unit,
    viewModel: TouchPadScreenViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPreview = LocalInspectionMode.current

    DisposableEffect(viewModel) {
        if (!isPreview) {
            viewModel.onStart(context)
        }
        TouchPadScreenDisposableEffect(isPreview, viewModel)
    }
    viewModel.onGyroscopeSensorEnableFailed = {
        scope.launch { showSensorNotAvailable(snackBarHostState, context) }
    }

    // Photos taken from the top bar are uploaded by the main activity's PhotoUploader.
    val uploadProgress = remember { mutableIntStateOf(0) }
    val uploadBegin = remember { mutableStateOf(false) }
    val photoUploader = (context.getActivity() as? ComMainActivity)?.photoUploader
    DisposableEffect(photoUploader) {
        photoUploader?.statusListener = TouchPadTopBarUploadListener(
            uploadProgress, scope, uploadBegin, snackBarHostState, context
        )
        onDispose { photoUploader?.statusListener = null }
    }

    // The remote keyboard's tool bar sits on the soft keyboard, whose height comes from the IME
    // insets (null while it is hidden).
    val imeHeight = WindowInsets.ime.getBottom(LocalDensity.current)
    LaunchedEffect(imeHeight) {
        viewModel.keyboardHeight.value = if (imeHeight > 0) imeHeight else null
    }

    val mcTouchPad = viewModel.mcTouchPad
    val showLeft = viewModel.showLeft.value
    val showMid = viewModel.showMid.value
    val showRight = viewModel.showRight.value
    val showScrollBar = viewModel.showScrollBar.value
    val components = remember(mcTouchPad, showLeft, showMid, showRight, showScrollBar) {
        mutableStateListOf<MComponent>().apply {
            mcTouchPad?.let { add(it) }
            if (showScrollBar) {
                add(MCScrollBar().apply { mx = 0.9f; my = 0f; mWidth = 0.1f; mHeight = 0.9f })
            }
            val buttons = listOf(
                Triple(showLeft, TrackPadInput.KEY_VALUE_LEFT, R.string.mouse_left),
                Triple(showMid, TrackPadInput.KEY_VALUE_MID, R.string.mouse_middle),
                Triple(showRight, TrackPadInput.KEY_VALUE_RIGHT, R.string.mouse_right)
            )
            buttons.forEachIndexed { index, (shown, button, label) ->
                if (shown) {
                    add(MCButton().apply {
                        mx = 0.3f * index; my = 0.9f; mWidth = 0.3f; mHeight = 0.1f
                        text = context.getString(label)
                        downInputs.add(TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 0, button))
                        upInputs.add(TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 1, button))
                    })
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TouchPadTopBar(viewModel, isFullScreen, onUtilitiesShortcutsClick, photoUploader)
        if (uploadBegin.value) {
            LinearProgressIndicator(
                progress = { uploadProgress.intValue / 100f },
                modifier = Modifier.fillMaxWidth()
            )
        }

        var areaHeight by remember { mutableIntStateOf(0) }
        var widgetHeightRatio by remember {
            mutableFloatStateOf(TouchPadScreenViewModel.DEFAULT_HEIGHT_RATIO)
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { areaHeight = it.height }
        ) {
            MCRatioView(Modifier.fillMaxSize(), components)

            viewModel.activeWidget?.let { widget ->
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(widgetHeightRatio)
                        .background(MaterialTheme.colorScheme.surface)
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(16.dp)
                            .pointerInput(Unit) {
                                detectVerticalDragGestures { change, dragAmount ->
                                    change.consume()
                                    if (areaHeight > 0) {
                                        widgetHeightRatio = (widgetHeightRatio - dragAmount / areaHeight).coerceIn(
                                            TouchPadScreenViewModel.MIN_HEIGHT_RATIO,
                                            TouchPadScreenViewModel.MAX_HEIGHT_RATIO
                                        )
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier
                                .size(width = 36.dp, height = 4.dp)
                                .background(
                                    MaterialTheme.colorScheme.onSurfaceVariant,
                                    RoundedCornerShape(2.dp)
                                )
                        )
                    }
                    MCRatioViewContainer(
                        layoutFilePath = LayoutParser.getLayoutFolderPath(context) + widget.sha1,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }

            if (viewModel.remoteKeyboardEnabled) {
                InvisibleTextFieldForRemoteKeyboard()
                RemoteKeyboardToolBar(
                    keyboardHeight = viewModel.keyboardHeight,
                    bottomNavHeight = bottomBarHeight
                )
            }
        }
    }

    val touchPadForSettings = viewModel.mcTouchPad
    if (viewModel.showTouchpadSettings && touchPadForSettings != null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            MCTouchPadBuildView(
                mcTouchPad = touchPadForSettings,
                showFrameBuildView = false,
                showButtons = true,
                showLeft = viewModel.showLeft,
                showMid = viewModel.showMid,
                showRight = viewModel.showRight,
                showScrollBar = viewModel.showScrollBar,
                onClickClose = {
                    viewModel.showTouchpadSettings = false
                    viewModel.saveTouchPadConfig(context)
                },
                onClickRemove = {}
            )
        }
    }

    if (viewModel.showMoreOptions) {
        WidgetsSheet(viewModel) { viewModel.showMoreOptions = false }
    }
}

@Composable
private fun TouchPadTopBar(
    viewModel: TouchPadScreenViewModel,
    isFullScreen: MutableState<Boolean>,
    onUtilitiesShortcutsClick: () -> Unit,
    photoUploader: PhotoUploader?
) {
    val context = LocalContext.current
    val inactiveItemTint = MaterialTheme.colorScheme.onSurfaceVariant
    val active = MaterialTheme.colorScheme.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val widgets = viewModel.selectedWidgets
        LazyRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            contentPadding = PaddingValues(horizontal = 8.dp)
        ) {
            val keyLookup = TouchPadTopBarKeyLookup({ _, item -> (item as LayoutInfo).sha1 }, widgets)
            items(
                count = widgets.size,
                key = { keyLookup(it) },
                contentType = TouchPadTopBarContentTypeLookup(widgets)
            ) { index ->
                val item = widgets[index]
                val select = remember(item) {
                    ActiveWidgetSelection({ viewModel.activeWidget(it) }, item)
                }
                Box(
                    modifier = Modifier
                        .clickable {
                            playDefaultClickSound(context)
                            select()
                        }
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                ) {
                    ActiveWidgetLabel(
                        context, item, viewModel.activeWidget == item, inactiveItemTint
                    )()
                }
            }
        }
        val tint = { on: Boolean -> if (on) active else inactiveItemTint }
        IconButton(onClick = {
            playDefaultClickSound(context)
            viewModel.remoteKeyboardEnabled = !viewModel.remoteKeyboardEnabled
        }) {
            Icon(Icons.Filled.Keyboard, stringResource(R.string.keyboard), tint = tint(viewModel.remoteKeyboardEnabled))
        }
        IconButton(onClick = {
            playDefaultClickSound(context)
            viewModel.switch3DMouse()
        }) {
            Icon(Icons.Filled.ScreenRotation, stringResource(R.string.mouse_3d), tint = tint(viewModel.mouse3DEnabled))
        }
        IconButton(onClick = {
            playDefaultClickSound(context)
            viewModel.showMoreOptions = true
        }) {
            Icon(Icons.Filled.Widgets, stringResource(R.string.more_widget_title), tint = inactiveItemTint)
        }
        if (photoUploader != null) {
            IconButton(onClick = {
                playDefaultClickSound(context)
                context.getActivity()?.let { photoUploader.takePhone(it) }
            }) {
                Icon(Icons.Filled.PhotoCamera, null, tint = inactiveItemTint)
            }
        }
        IconButton(onClick = {
            playDefaultClickSound(context)
            viewModel.showTouchpadSettings = true
        }) {
            Icon(Icons.Filled.Settings, stringResource(R.string.settings), tint = tint(viewModel.showTouchpadSettings))
        }
        IconButton(onClick = onUtilitiesShortcutsClick) {
            Icon(Icons.Filled.Apps, null, tint = inactiveItemTint)
        }
        IconButton(onClick = {
            playDefaultClickSound(context)
            isFullScreen.value = !isFullScreen.value
        }) {
            Icon(
                if (isFullScreen.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                null,
                tint = inactiveItemTint
            )
        }
    }
}

/**
 * Every widget (presets first); a tap adds it to or takes it from the top bar, a long press asks
 * to remove an installed one.
 */
@Composable
private fun WidgetsSheet(viewModel: TouchPadScreenViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activeLayoutIndex = remember { mutableIntStateOf(-1) }
    DisposableEffect(Unit) {
        viewModel.loadAllWidget(context)
        MoreOptionsDisposableEffect
    }
    TechBottomSheet(onDismissRequest = onDismiss) {
        val widgets = viewModel.allWidgets
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            val itemContent = MoreOptionsItemContent(widgets, viewModel, context, activeLayoutIndex)
            items(
                count = widgets.size,
                key = MoreOptionsKey({ _, item -> (item as LayoutInfo).sha1 }, widgets),
                contentType = MoreOptionsContentType(widgets)
            ) { index ->
                itemContent(this, index)
            }
        }
    }

    val widget = viewModel.allWidgets.getOrNull(activeLayoutIndex.intValue)
    if (widget != null && widget.state != LayoutInfo.LayoutState.BuildIn) {
        AlertDialog(
            onDismissRequest = { activeLayoutIndex.intValue = -1 },
            title = { Text(widget.name) },
            text = { DeleteLayoutConfirmText() },
            confirmButton = {
                TextButton(onClick = {
                    activeLayoutIndex.intValue = -1
                    if (viewModel.selectedWidgets.any { it.sha1 == widget.sha1 }) {
                        viewModel.addOrRemoveSelectedWidget(context, widget)
                    }
                    if (viewModel.activeWidget == widget) viewModel.activeWidget = null
                    scope.launch {
                        removeLayout(viewModel, context, widget)
                        viewModel.loadAllWidget(context)
                    }
                }) { DeleteLabel() }
            },
            dismissButton = {
                TextButton(onClick = { activeLayoutIndex.intValue = -1 }) { CancelButtonLabel6() }
            }
        )
    }
}

/**
 * One widget of the widget choice: its icon (or the widgets drawable) and name, outlined while
 * it is selected.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WidgetView(
    layout: LayoutInfo,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val context = LocalContext.current
    val icon = remember(layout.sha1) { LayoutParser.getIcon(context, layout.sha1) }
    val shape = RoundedCornerShape(12.dp)
    val borderColor =
        if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, borderColor, shape)
            .combinedClickable(
                onClick = {
                    playDefaultClickSound(context)
                    onClick()
                },
                onLongClick = onLongClick
            )
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (icon != null) {
            Image(
                bitmap = icon.asImageBitmap(),
                contentDescription = layout.name,
                modifier = Modifier
                    .width(48.dp)
                    .aspectRatio(1f)
            )
        } else {
            Icon(
                painter = painterResource(R.drawable.ic_widgets_white_36px),
                contentDescription = layout.name,
                modifier = Modifier.size(48.dp),
                tint = borderColor
            )
        }
        Text(
            text = layout.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
