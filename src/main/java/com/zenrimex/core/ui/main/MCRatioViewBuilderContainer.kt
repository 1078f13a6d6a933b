package com.zenrimex.core.ui.main

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.geometry.Offset
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.R
import com.zenrimex.core.ui.components.MCBackgroundTouchPad
import com.zenrimex.core.ui.components.MCBuildPanel
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.components.MCButtonBuildView
import com.zenrimex.core.ui.components.MCDSUSensor
import com.zenrimex.core.ui.components.MCDSUSensorBuildView
import com.zenrimex.core.ui.components.MCJoyStick
import com.zenrimex.core.ui.components.MCJoyStickBuildView
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MCPhysicalButtonsSetupView
import com.zenrimex.core.ui.components.MCRatioView
import com.zenrimex.core.ui.components.MCRatioViewViewModel
import com.zenrimex.core.ui.components.MCSensor
import com.zenrimex.core.ui.components.MCSensorBuildView
import com.zenrimex.core.ui.components.MCSlider
import com.zenrimex.core.ui.components.MCSliderBuildView
import com.zenrimex.core.ui.components.MCSound
import com.zenrimex.core.ui.components.MCTouchPad
import com.zenrimex.core.ui.components.MCTouchPadBuildView
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.utilities.MFile
import java.io.File
import kotlin.math.roundToInt

private const val MIN_COMPONENT_RATIO = 0.02f

/**
 * Builds or edits a layout (LayoutActivity in build mode). layoutCachePath is the extracted
 * folder of the layout being edited, or null for a new one. A component is moved by dragging
 * it, resized by its corner handle and set up in its build panel after a tap. The tool menu adds
 * components and pages, sets up physical buttons, edits the layout's details and saves; leaving
 * with unsaved changes asks first. The editing area is drawn at layoutCoordinateScale; with
 * addAcceleration a new sensor starts as an accelerometer.
 */
@Composable
fun MCRatioViewBuilderContainer(
    orientation: String,
    layoutCachePath: String?,
    finish: () -> Unit,
    addAcceleration: Boolean,
    layoutCoordinateScale: MutableFloatState,
    viewModel: MCRatioViewContainerViewModel = viewModel(),
    ratioViewModel: MCRatioViewViewModel = viewModel()
) {
    val context = LocalContext.current
    // The header of the edited layout; a new layout starts with a name from its orientation.
    val layoutInfo = remember {
        layoutCachePath?.let { LayoutParser.parse(it) } ?: LayoutInfo("").apply {
            name = context.getString(
                if (orientation == "landscape") R.string.new_landscape_layout
                else R.string.new_portrait_layout
            )
        }
    }
    var savedPath by remember { mutableStateOf(layoutCachePath) }

    DisposableEffect(Unit) {
        viewModel.setLayoutPath(context, layoutCachePath)
        viewModel.onStart(context)
        MCRatioViewBuilderDisposable(viewModel)
    }

    var selectedPage by remember { mutableIntStateOf(0) }
    var areaSize by remember { mutableStateOf(IntSize.Zero) }
    var showMenu by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    var showInfoDialog by remember { mutableStateOf(false) }
    var showPhysicalButtons by remember { mutableStateOf(false) }
    var editPageIndex by remember { mutableIntStateOf(-1) }
    var showRemovePage by remember { mutableStateOf(false) }
    val menuOffsetX = remember { mutableFloatStateOf(0f) }
    val menuOffsetY = remember { mutableFloatStateOf(0f) }

    val pageIndex = selectedPage.coerceIn(0, maxOf(0, viewModel.pageList.size - 1))
    val page = viewModel.pageList.getOrNull(pageIndex)

    fun save(replaceEdited: Boolean) {
        val path = saveLayout(
            context, viewModel, orientation, layoutInfo, if (replaceEdited) savedPath else null
        )
        savedPath = path
        viewModel.updateBackup(context, path)
    }

    fun exit() {
        if (viewModel.isChangeMade) showSaveDialog = true else finish()
    }

    fun addComponent(component: MComponent) {
        val currentPage = page ?: return
        component.mWidth = 0.15f
        // Square on screen: the height ratio follows the editing area's aspect.
        component.mHeight = if (areaSize.height > 0) {
            (0.15f * areaSize.width / areaSize.height).coerceIn(MIN_COMPONENT_RATIO, 0.8f)
        } else 0.15f
        component.mx = (1f - component.mWidth) / 2
        component.my = (1f - component.mHeight) / 2
        currentPage.controlList.add(component)
    }

    BackHandler { exit() }

    Column(modifier = Modifier.fillMaxSize()) {
        PrimaryScrollableTabRow(
            selectedTabIndex = pageIndex,
            indicator = ComposableSingletonsMCRatioViewContainer.emptyTabIndicator,
            divider = ComposableSingletonsMCRatioViewContainer.emptyDivider
        ) {
            viewModel.pageList.forEachIndexed { index, tabPage ->
                // A tap on the shown page's tab opens its name and remove dialog.
                Tab(
                    selected = index == pageIndex,
                    onClick = {
                        playDefaultClickSound(context)
                        if (index == pageIndex) editPageIndex = index else selectedPage = index
                    },
                    text = { Text(tabPage.name) }
                )
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = layoutCoordinateScale.floatValue
                        scaleY = layoutCoordinateScale.floatValue
                    }
                    .onSizeChanged { areaSize = it }
            ) {
                page?.let { currentPage ->
                    MCRatioView(Modifier.fillMaxSize(), currentPage.controlList)
                    currentPage.controlList.forEach { component ->
                        // Physical buttons have no area, a background touchpad fills the page.
                        if (component !is MCPhysicalButton && component !is MCBackgroundTouchPad) {
                            ComponentFrame(component, areaSize) {
                                ratioViewModel.showBuildView(component)
                            }
                        }
                    }
                }
            }

            // The tool button can be dragged out of the way; an open build panel lies above it.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .offset {
                        IntOffset(
                            menuOffsetX.floatValue.roundToInt(),
                            menuOffsetY.floatValue.roundToInt()
                        )
                    }
                    .pointerInput(Unit, mcRatioViewDragHandler(menuOffsetX, menuOffsetY))
            ) {
                SmallFloatingActionButton(
                    onClick = {
                        playDefaultClickSound(context)
                        showMenu = true
                    },
                    content = ComposableSingletonsMCRatioViewContainer.buildIcon
                )
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    val item: @Composable (
                        @Composable () -> Unit, @Composable () -> Unit, () -> Unit
                    ) -> Unit = { icon, text, action ->
                        DropdownMenuItem(
                            text = text,
                            leadingIcon = icon,
                            onClick = {
                                playDefaultClickSound(context)
                                showMenu = false
                                action()
                            }
                        )
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addButtonIcon, ComposableSingletonsMCRatioViewContainer.addButtonText) {
                        addComponent(MCButton())
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addJoystickIcon, ComposableSingletonsMCRatioViewContainer.addJoystickText) {
                        addComponent(MCJoyStick())
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addSliderIcon, ComposableSingletonsMCRatioViewContainer.addSliderText) {
                        addComponent(MCSlider())
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addSensorIcon, ComposableSingletonsMCRatioViewContainer.addSensorText) {
                        addComponent(MCSensor().apply {
                            if (addAcceleration) sensorType.intValue = MCSensor.SENSOR_TYPE_ACCELEROMETER
                        })
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addDsuSensorIcon, ComposableSingletonsMCRatioViewContainer.addDsuSensorText) {
                        addComponent(MCDSUSensor())
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addVolumeControllerIcon, ComposableSingletonsMCRatioViewContainer.addVolumeControllerText) {
                        addComponent(MCSound())
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addTouchpadIcon, ComposableSingletonsMCRatioViewContainer.addTouchpadText) {
                        addComponent(MCTouchPad(context))
                    }
                    // One background touchpad per page, behind everything: added or taken away.
                    item(ComposableSingletonsMCRatioViewContainer.backgroundTouchpadIcon, ComposableSingletonsMCRatioViewContainer.backgroundTouchpadText) {
                        page?.controlList?.let { list ->
                            val existing = list.filterIsInstance<MCBackgroundTouchPad>()
                            if (existing.isNotEmpty()) {
                                list.removeAll(existing)
                            } else {
                                list.add(0, MCBackgroundTouchPad(context).apply {
                                    mx = 0f; my = 0f; mWidth = 1f; mHeight = 1f
                                })
                            }
                        }
                    }
                    item(ComposableSingletonsMCRatioViewContainer.addPageIcon, ComposableSingletonsMCRatioViewContainer.addPageText) {
                        viewModel.pageList.add(MCRatioLayoutPage().apply {
                            name = "page ${viewModel.pageList.size + 1}"
                        })
                        selectedPage = viewModel.pageList.size - 1
                    }
                    item(ComposableSingletonsMCRatioViewContainer.physicalButtonsIcon, ComposableSingletonsMCRatioViewContainer.physicalButtonsSetupText) {
                        showPhysicalButtons = true
                    }
                    item(ComposableSingletonsMCRatioViewContainer.editIcon, { Text(stringResource(R.string.edit)) }) {
                        showInfoDialog = true
                    }
                    item(ComposableSingletonsMCRatioViewContainer.saveIcon, ComposableSingletonsMCRatioViewContainer.saveText) {
                        save(replaceEdited = true)
                    }
                    item(ComposableSingletonsMCRatioViewContainer.saveAsIcon, ComposableSingletonsMCRatioViewContainer.saveAsText) {
                        save(replaceEdited = false)
                    }
                    item(ComposableSingletonsMCRatioViewContainer.exitIcon, ComposableSingletonsMCRatioViewContainer.exitText) {
                        exit()
                    }
                }
            }

            ratioViewModel.activeComponent?.let { component ->
                val close = { ratioViewModel.hideBuildView() }
                val remove = {
                    page?.controlList?.remove(component)
                    ratioViewModel.hideBuildView()
                }
                Box(modifier = Modifier.align(Alignment.Center)) {
                    when (component) {
                        is MCButton -> MCButtonBuildView(component, close, remove)
                        is MCJoyStick -> MCJoyStickBuildView(
                            mcJoyStick = component, onClickClose = close, onClickRemove = remove
                        )
                        is MCSlider -> MCSliderBuildView(component, close, remove)
                        is MCSensor -> MCSensorBuildView(
                            mcSensor = component, onClickClose = close, onClickRemove = remove
                        )
                        is MCDSUSensor -> MCDSUSensorBuildView(
                            mcDSUSensor = component, onClickClose = close, onClickRemove = remove
                        )
                        is MCTouchPad -> MCTouchPadBuildView(
                            mcTouchPad = component, onClickClose = close, onClickRemove = remove
                        )
                        // Nothing to set up: the panel only removes the component.
                        else -> MCBuildPanel(
                            title = stringResource(R.string.edit),
                            icon = Icons.Default.Edit,
                            onClickClose = close
                        ) {
                            TextButton(
                                onClick = remove,
                                content = ComposableSingletonsMCRatioViewContainer.removeContent
                            )
                        }
                    }
                }
            }

            if (showPhysicalButtons && page != null) {
                Box(modifier = Modifier.align(Alignment.Center)) {
                    MCPhysicalButtonsSetupView(page.controlList) { showPhysicalButtons = false }
                }
            }
        }
    }

    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            text = ComposableSingletonsMCRatioViewContainer.saveLayoutHintText,
            confirmButton = {
                Row {
                    TextButton(
                        onClick = { showSaveDialog = false; save(replaceEdited = false); finish() },
                        content = ComposableSingletonsMCRatioViewContainer.saveAsButtonText
                    )
                    TextButton(
                        onClick = { showSaveDialog = false; save(replaceEdited = true); finish() },
                        content = ComposableSingletonsMCRatioViewContainer.saveButtonText
                    )
                }
            },
            dismissButton = {
                Row {
                    TextButton(
                        onClick = { showSaveDialog = false },
                        content = ComposableSingletonsMCRatioViewContainer.cancelText
                    )
                    TextButton(
                        onClick = { showSaveDialog = false; finish() },
                        content = ComposableSingletonsMCRatioViewContainer.dontSaveText
                    )
                }
            }
        )
    }

    if (showInfoDialog) {
        var name by remember { mutableStateOf(layoutInfo.name) }
        var description by remember { mutableStateOf(layoutInfo.description) }
        var author by remember { mutableStateOf(layoutInfo.author) }
        var email by remember { mutableStateOf(layoutInfo.email) }
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            icon = ComposableSingletonsMCRatioViewContainer.editPropertiesIcon,
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = ComposableSingletonsMCRatioViewContainer.nameLabelText)
                    OutlinedTextField(description, { description = it }, label = ComposableSingletonsMCRatioViewContainer.descriptionLabelText)
                    OutlinedTextField(author, { author = it }, label = ComposableSingletonsMCRatioViewContainer.authorLabelText)
                    OutlinedTextField(email, { email = it }, label = ComposableSingletonsMCRatioViewContainer.emailLabelText)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The name names the saved file, so a blank one keeps the old name.
                        if (name.isNotBlank()) layoutInfo.name = name
                        layoutInfo.description = description
                        layoutInfo.author = author
                        layoutInfo.email = email
                        showInfoDialog = false
                    },
                    content = ComposableSingletonsMCRatioViewContainer.savePropertiesText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showInfoDialog = false },
                    content = ComposableSingletonsMCRatioViewContainer.cancelText
                )
            }
        )
    }

    viewModel.pageList.getOrNull(editPageIndex)?.let { editedPage ->
        var pageName by remember(editPageIndex) { mutableStateOf(editedPage.name) }
        AlertDialog(
            onDismissRequest = { editPageIndex = -1 },
            text = {
                OutlinedTextField(pageName, { pageName = it }, label = ComposableSingletonsMCRatioViewContainer.pageNameLabelText)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (pageName.isNotBlank()) editedPage.name = pageName
                        editPageIndex = -1
                    },
                    content = ComposableSingletonsMCRatioViewContainer.okText
                )
            },
            dismissButton = {
                // The only page cannot be removed.
                if (viewModel.pageList.size > 1) {
                    TextButton(
                        onClick = { showRemovePage = true },
                        content = ComposableSingletonsMCRatioViewContainer.removeContent
                    )
                }
            }
        )
    }

    if (showRemovePage) {
        AlertDialog(
            onDismissRequest = { showRemovePage = false },
            title = ComposableSingletonsMCRatioViewContainer.removeTitleText,
            text = ComposableSingletonsMCRatioViewContainer.removePagePromptText,
            confirmButton = {
                TextButton(
                    onClick = {
                        if (editPageIndex in viewModel.pageList.indices && viewModel.pageList.size > 1) {
                            viewModel.pageList.removeAt(editPageIndex)
                        }
                        editPageIndex = -1
                        showRemovePage = false
                    },
                    content = ComposableSingletonsMCRatioViewContainer.okText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showRemovePage = false },
                    content = ComposableSingletonsMCRatioViewContainer.removeCancelText
                )
            }
        )
    }
}

/**
 * The edit frame over one component: dragging it moves the component, a drag that starts on its
 * corner handle resizes it, a tap calls onTap. Positions and sizes stay ratios of the editing area.
 * One gesture loop decides by where the finger went down, so the handle's touch area (which Compose
 * widens to the minimum touch target) does not take over the drags of a small frame.
 */
@Composable
private fun ComponentFrame(component: MComponent, areaSize: IntSize, onTap: () -> Unit) {
    val width = areaSize.width.toFloat()
    val height = areaSize.height.toFloat()
    if (width <= 0f || height <= 0f) return
    val density = LocalDensity.current
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .offset { IntOffset((component.mx * width).roundToInt(), (component.my * height).roundToInt()) }
            .size(
                with(density) { (component.mWidth * width).toDp() },
                with(density) { (component.mHeight * height).toDp() }
            )
            .border(1.dp, primary)
            .pointerInput(component, areaSize) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    val handle = HANDLE_SIZE.toPx()
                    val resizing = down.position.x >= size.width - handle && down.position.y >= size.height - handle
                    var moved = Offset.Zero
                    var dragging = false
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) {
                            if (!dragging) onTap()
                            break
                        }
                        val delta = change.positionChange()
                        moved += delta
                        if (!dragging && moved.getDistance() > viewConfiguration.touchSlop) dragging = true
                        if (!dragging) continue
                        change.consume()
                        if (resizing) {
                            component.mWidth = (component.mWidth + delta.x / width)
                                .coerceIn(MIN_COMPONENT_RATIO, maxOf(MIN_COMPONENT_RATIO, 1f - component.mx))
                            component.mHeight = (component.mHeight + delta.y / height)
                                .coerceIn(MIN_COMPONENT_RATIO, maxOf(MIN_COMPONENT_RATIO, 1f - component.my))
                        } else {
                            component.mx = (component.mx + delta.x / width)
                                .coerceIn(0f, maxOf(0f, 1f - component.mWidth))
                            component.my = (component.my + delta.y / height)
                                .coerceIn(0f, maxOf(0f, 1f - component.mHeight))
                        }
                    }
                }
            }
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(HANDLE_SIZE)
                .background(primary)
        )
    }
}

private val HANDLE_SIZE = 18.dp

/**
 * Writes the pages as a new layout file and returns its extracted folder. With replacedPath
 * (the folder of the layout being edited) the old layout's file and folder are removed, so the
 * new file takes its place in the list.
 */
private fun saveLayout(
    context: Context,
    viewModel: MCRatioViewContainerViewModel,
    orientation: String,
    layoutInfo: LayoutInfo,
    replacedPath: String?
): String {
    val file = LayoutParser.serialize(
        context,
        false,
        viewModel.pageList,
        orientation,
        layoutInfo.name,
        null,
        layoutInfo.author,
        layoutInfo.description,
        layoutInfo.email,
        layoutInfo.width,
        layoutInfo.height,
        layoutInfo.isFullScreen.toString()
    )
    val savedInfo = LayoutParser.getLayoutInfo(context, file, null, null, false)
        ?: throw java.io.IOException("layout not saved")
    LayoutWorker.addLocalLayoutSha1(savedInfo.sha1)
    if (replacedPath != null) {
        val oldSha1 = File(replacedPath).name
        if (oldSha1 != savedInfo.sha1) {
            MFile.removeLayout(context, LayoutInfo(oldSha1))
            LayoutWorker.localLayoutSha1List?.remove(oldSha1)
        }
    }
    return LayoutParser.getLayoutFolderPath(context) + savedInfo.sha1
}
