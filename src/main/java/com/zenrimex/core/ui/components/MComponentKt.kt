/*
 * Compose screens for editing one component of a layout: the inputs its button sends, its script,
 * its frame and its icon. Every input picker reports a down/up Input pair through an onInput
 * callback. InputSelectView shows a menu of devices, keeps one remembered Boolean per picker
 * dialog, and launches keyboard activities for the rest. KeyStrokesView stores the chosen pairs in
 * two parallel lists, and InputSelectView's callback either replaces a pair or appends a new one.
 * The frame and icon views show the component's position and size and let the builder choose an
 * image.
 */
@file:JvmName("MComponentKt")

package com.zenrimex.core.ui.components

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenrimex.core.R
import com.zenrimex.devices.EmptyInput
import com.zenrimex.devices.GamePadInput
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.Input
import com.zenrimex.devices.ConsumerDeviceInput

/**
 * Builds the same dialog frame as PickerDialog, a surface at most 360 dp wide with 30 dp corners,
 * and passes both callbacks on to CameraInputPickerContent unchanged.
 */
@Composable
fun CameraInputPickerDialog(
    onDialogDismiss : () -> Unit,
    onInput : (Input, Input) -> Unit,
){
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            CameraInputPickerContent(
                onDialogDismiss, onInput
            )
        }
    }
}

/**
 * Uses the same 360 dp rounded frame around MediaBrowserInputPickerDialogContent; a tap outside
 * the dialog or the back key calls onDialogDismiss.
 */
@Composable
fun MediaBrowserInputPickerDialog(
    onDialogDismiss : () -> Unit,
    onInput : (Input, Input) -> Unit,
){
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            MediaBrowserInputPickerDialogContent(
                onDialogDismiss, onInput
            )
        }
    }
}

/**
 * Uses the same frame around LaunchPowerInputPickerContent, which picks from the helper commands
 * and the mail key.
 */
@Composable
fun LaunchPowerInputPickerDialog(
    onDialogDismiss : () -> Unit,
    onInput : (Input, Input) -> Unit,
){
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            LaunchPowerInputPickerContent(
                onDialogDismiss, onInput
            )
        }
    }
}

/**
 * Quick launch and power commands of the helper device, plus the consumer mail key. A helper
 * command goes out once, on release (down is an EmptyInput), like the camera picker's mic mute.
 */
@Composable
fun LaunchPowerInputPickerContent(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit,
) {
    // Each call captures its own value, so every button sends its own command; for example
    // helper(7) yields a click that calls onInput(EmptyInput(), HelperDeviceInput(7)).
    val helper: (Int) -> () -> Unit = { value -> { onInput(EmptyInput(), HelperDeviceInput(value)) } }
    // The list order is the on-screen order, read left to right and then row by row; each entry
    // pairs a click handler with the label composable shown on its button.
    val buttons = listOf(
        helper(2) to ComposableSingletonsMComponentKt.mediaPlayerTextContent,
        helper(7) to ComposableSingletonsMComponentKt.fkKeyCalculatorTextContent,
        helper(1) to ComposableSingletonsMComponentKt.myComputerTextContent,
        helper(3) to ComposableSingletonsMComponentKt.excelTextContent,
        { onInput(ConsumerDeviceInput(128, 0), ConsumerDeviceInput(0, 0)) } to
                ComposableSingletonsMComponentKt.mailTextContent,
        helper(6) to ComposableSingletonsMComponentKt.fkInfodlgSleepTitleTextContent,
        helper(4) to ComposableSingletonsMComponentKt.fkInfodlgRestartTitleTextContent,
        helper(10) to ComposableSingletonsMComponentKt.lockTextContent,
        helper(11) to ComposableSingletonsMComponentKt.hibernateTextContent,
        helper(5) to ComposableSingletonsMComponentKt.fkInfodlgPowerOffTitleTextContent,
        helper(13) to ComposableSingletonsMComponentKt.logOffTextContent,
        helper(9) to ComposableSingletonsMComponentKt.shutoffDisplayTextContent,
    )
    PickerColumn(stringResource(R.string.quick_launch_power), onDialogDismiss, ComposableSingletonsMComponentKt.closeIconContent7) {
        // chunked(2) turns the twelve entries into six rows of two. With an odd count the last row
        // would hold one button, and weight(1f) would stretch it across the full width.
        for (row in buttons.chunked(2)) {
            Row(verticalAlignment = Alignment.Top) {
                for ((onClick, label) in row) {
                    // weight(1f) gives every button in a row an equal share of the width, so the
                    // labels line up in columns.
                    Button(onClick = onClick, modifier = Modifier.weight(1f)) { label() }
                }
            }
        }
    }
}

/**
 * Title row with a close button above the picker's buttons, the frame every picker dialog uses.
 */
@Composable
private fun PickerColumn(
    title: String,
    onDialogDismiss: () -> Unit,
    closeIcon: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // verticalScroll lets tall pickers, such as the 32 game pad buttons, scroll inside the dialog
    // instead of being cut off. The scroll position is remembered only while the picker stays
    // composed.
    Column(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(vertical = 6.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title)
            // The weighted spacer takes all the free width, which pushes the close button to the
            // right edge however long the title is.
            Spacer(modifier = Modifier.weight(1f))
            IconButton(onClick = { onDialogDismiss() }) { closeIcon() }
        }
        // Callers supply their own Rows here, and the Column stacks them below the title row.
        content()
    }
}

/**
 * Shared dialog frame for the axis, mouse and DInput pickers; the camera, media browser and
 * launch/power dialogs build an identical frame inline.
 */
@Composable
private fun PickerDialog(onDialogDismiss: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            content()
        }
    }
}

@Composable
fun AxisInputPickerDialog(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit,
) {
    PickerDialog(onDialogDismiss) {
        remember(onInput, onDialogDismiss) { AxisInputPickerContent(onInput, onDialogDismiss) }()
    }
}

/**
 * Left, middle and right mouse buttons (MouseLeftButtonClick, MouseMiddleButtonClick, MouseRightButtonClick).
 */
@Composable
fun MouseInputPickerDialog(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit,
) {
    PickerDialog(onDialogDismiss) {
        PickerColumn(stringResource(R.string.mouse), MouseInputPickerDismiss(onDialogDismiss), ComposableSingletonsMComponentKt.closeIconContent4) {
            // The three mouse buttons share one row in equal widths.
            Row(verticalAlignment = Alignment.Top) {
                Button(onClick = MouseLeftButtonClick(onInput), modifier = Modifier.weight(1f),
                    content = ComposableSingletonsMComponentKt.mouseLeftTextContent)
                Button(onClick = MouseMiddleButtonClick(onInput), modifier = Modifier.weight(1f),
                    content = ComposableSingletonsMComponentKt.mouseMiddleTextContent)
                Button(onClick = MouseRightButtonClick(onInput), modifier = Modifier.weight(1f),
                    content = ComposableSingletonsMComponentKt.mouseRightTextContent)
            }
        }
    }
}

/**
 * DirectInput game pad: buttons 0 to 31 (key type 1, action 0 down and 1 up) and the four POV
 * directions (key type 0, the direction code on down and 0 on up), as MComponent's "gp_" script
 * names them.
 */
@Composable
fun DInputControllerPickerDialog(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit,
) {
    PickerDialog(onDialogDismiss) {
        PickerColumn(stringResource(R.string.dinput_controller), onDialogDismiss, ComposableSingletonsMComponentKt.closeIconContent2) {
            Row(verticalAlignment = Alignment.Top) {
                // Each POV button sends its direction code on press, up 1, right 65, down 129 and
                // left 193, then a POV input with 0 as the release.
                for ((label, code) in listOf(R.string.up to 1, R.string.right to 65, R.string.down to 129, R.string.left to 193)) {
                    Button(
                        onClick = { onInput(GamePadInput(GamePadInput.KEY_TYPE_POV, code), GamePadInput(GamePadInput.KEY_TYPE_POV, 0)) },
                        modifier = Modifier.weight(1f)
                    ) { Text(stringResource(label)) }
                }
            }
            // The 32 buttons form eight rows of four; for example, the fourth row holds buttons 12
            // to 15. Each label shows the zero-based number exactly as it is sent.
            for (row in (0 until 32).chunked(4)) {
                Row(verticalAlignment = Alignment.Top) {
                    for (button in row) {
                        // The down and up inputs carry the same button number, so the release
                        // always matches the press.
                        Button(
                            onClick = {
                                onInput(
                                    GamePadInput(GamePadInput.KEY_TYPE_BUTTON, Input.ACTION_DOWN, button),
                                    GamePadInput(GamePadInput.KEY_TYPE_BUTTON, Input.ACTION_UP, button)
                                )
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text("$button") }
                    }
                }
            }
        }
    }
}

/**
 * Menu of input devices, shown while expand is true. A device opens its picker (a dialog, or one
 * of the keyboard activities in picker mode, which returns the "downInput"/"upInput" pair in its
 * "inputs" bundle); the picked pair goes to onInputSelected and the picker closes.
 */
@Composable
fun InputSelectView(
    expand: MutableState<Boolean>,
    onInputSelected: (Input, Input) -> Unit,
) {
    // The context is used only to build the launches for the keyboard activities.
    val context = LocalContext.current
    // Each dialog picker has one flag, remembered across recompositions; the loop at the end of
    // this function composes every picker whose flag is true.
    val showX360PickerDialog = remember { mutableStateOf(false) }
    val showDinputPickerDialog = remember { mutableStateOf(false) }
    val showAxisPickerDialog = remember { mutableStateOf(false) }
    val showMousePickerDialog = remember { mutableStateOf(false) }
    val showCameraPickerDialog = remember { mutableStateOf(false) }
    val showMediaBrowserPickerDialog = remember { mutableStateOf(false) }
    val showQuickLaunchPickerDialog = remember { mutableStateOf(false) }
    val showDelayPickerDialog = remember { mutableStateOf(false) }
    // All three keyboard menu items share this launcher, so every keyboard result arrives in this
    // one callback.
    val resultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val inputs = result.data?.getBundleExtra("inputs")
        @Suppress("DEPRECATION")
        val downInput = inputs?.getSerializable("downInput") as? Input
        @Suppress("DEPRECATION")
        val upInput = inputs?.getSerializable("upInput") as? Input
        // The result is dropped without a message if the activity was cancelled, if the bundle is
        // missing, or if either extra is absent or not an Input (the as? cast then gives null).
        if (result.resultCode == Activity.RESULT_OK && downInput != null && upInput != null) {
            onInputSelected(downInput, upInput)
        }
    }

    // Tapping outside the menu only collapses it; any open picker dialog stays open.
    DropdownMenu(expanded = expand.value, onDismissRequest = { expand.value = false }) {
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.x360ControllerTextContent,
            onClick = OpenX360PickerClick(showX360PickerDialog, expand))
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.dinputControllerTextContent,
            onClick = OpenDinputPickerClick(showDinputPickerDialog, expand))
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.axisTextContent2,
            onClick = OpenAxisPickerClick(showAxisPickerDialog, expand))
        // These helpers are called during composition and return click handlers. The menu item
        // collapses the menu first and then calls the handler to start the keyboard activity.
        val openQwertyKeys = OpenQwertyKeysClick(context, resultLauncher)
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.qwertyKbTextContent,
            onClick = { expand.value = false; openQwertyKeys() })
        val openFunctionKeys = OpenFunctionKeysClick(context, resultLauncher)
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.kbFunctionTextContent,
            onClick = { expand.value = false; openFunctionKeys() })
        val openNumericKeys = OpenNumericKeysClick(context, resultLauncher)
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.kbNumericTextContent,
            onClick = { expand.value = false; openNumericKeys() })
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.mouseTextContent,
            onClick = OpenMousePickerClick(showMousePickerDialog, expand))
        // The camera and media browser items set their flag inline; the other dialog items get the
        // same behavior from the Open…Click helpers, which receive both the flag and expand.
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.cameraUvcTextContent,
            onClick = { showCameraPickerDialog.value = true; expand.value = false })
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.mediaWebBrowserTextContent,
            onClick = { showMediaBrowserPickerDialog.value = true; expand.value = false })
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.quickLaunchPowerTextContent,
            onClick = OpenQuickLaunchPickerClick(showQuickLaunchPickerDialog, expand))
        DropdownMenuItem(text = ComposableSingletonsMComponentKt.delayTextContent,
            onClick = OpenDelayPickerClick(showDelayPickerDialog, expand))
    }

    // Pairs each flag with the dialog it controls. The list order is the order in which dialogs
    // are composed if more than one flag is true.
    val pickers: List<Pair<MutableState<Boolean>, @Composable (() -> Unit, (Input, Input) -> Unit) -> Unit>> = listOf(
        showX360PickerDialog to { dismiss, onInput -> X360ControllerPickerDialog(dismiss, onInput) },
        showDinputPickerDialog to { dismiss, onInput -> DInputControllerPickerDialog(dismiss, onInput) },
        showAxisPickerDialog to { dismiss, onInput -> AxisInputPickerDialog(dismiss, onInput) },
        showMousePickerDialog to { dismiss, onInput -> MouseInputPickerDialog(dismiss, onInput) },
        showCameraPickerDialog to { dismiss, onInput -> CameraInputPickerDialog(dismiss, onInput) },
        showMediaBrowserPickerDialog to { dismiss, onInput -> MediaBrowserInputPickerDialog(dismiss, onInput) },
        showQuickLaunchPickerDialog to { dismiss, onInput -> LaunchPowerInputPickerDialog(dismiss, onInput) },
        showDelayPickerDialog to { dismiss, onInput -> DelayInputPickerDialog(dismiss, onInput) },
    )
    // Dismissing a picker clears only its own flag. A picked pair also clears the flag before it
    // is forwarded, so the dialog closes on the next recomposition.
    for ((show, picker) in pickers) {
        if (show.value) {
            picker({ show.value = false }) { downInput, upInput ->
                show.value = false
                onInputSelected(downInput, upInput)
            }
        }
    }
}

/**
 * The inputs of a button: down/up pairs by index, each with edit and remove, an add button, and the
 * script, which the button runs instead of the inputs when it is not blank.
 */
@Composable
fun KeyStrokesView(
    downInputs: SnapshotStateList<Input>,
    upInputs: SnapshotStateList<Input>,
    script: MutableState<String>,
) {
    // Both states live only for this composition; expandInputSelect opens the shared device menu
    // below.
    val expandInputSelect = remember { mutableStateOf(false) }
    // -1 adds a new pair; an index replaces that pair
    val editIndex = remember { mutableStateOf(-1) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rows follow downInputs. If upInputs is shorter, the missing up input is shown as "null"
        // because of getOrNull.
        for (index in downInputs.indices) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${downInputs[index]} / ${upInputs.getOrNull(index)}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall
                )
                // Records which pair is being edited before opening the menu. The index is read
                // later, when the picked pair arrives.
                IconButton(onClick = {
                    editIndex.value = index
                    expandInputSelect.value = true
                }, content = ComposableSingletonsMComponentKt.editIconContent)
                // The up input is removed only if one exists at that index, so lists of unequal
                // length do not throw. Removing the pair shifts every later pair down by one.
                IconButton(onClick = {
                    downInputs.removeAt(index)
                    if (index < upInputs.size) upInputs.removeAt(index)
                }, content = ComposableSingletonsMComponentKt.deleteIconContent)
            }
        }
        Box {
            // Resets editIndex to -1, so a pair picked after this tap is appended rather than
            // written over the pair edited last.
            FilledTonalButton(onClick = {
                editIndex.value = -1
                expandInputSelect.value = true
            }, content = ComposableSingletonsMComponentKt.addFilledTonalButtonContent)
            InputSelectView(expand = expandInputSelect) { downInput, upInput ->
                val index = editIndex.value
                // A pair is replaced only when the index is valid in both lists. For example, with
                // three pairs and editIndex 1, the second pair is overwritten; with editIndex -1,
                // or an index that is missing from either list, the pair is appended and there are
                // four.
                if (index in downInputs.indices && index in upInputs.indices) {
                    downInputs[index] = downInput
                    upInputs[index] = upInput
                } else {
                    downInputs.add(downInput)
                    upInputs.add(upInput)
                }
            }
        }
        // Each keystroke writes the new text straight into the shared script state; no trimming or
        // checking happens here.
        OutlinedTextField(
            value = script.value,
            onValueChange = { script.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = ComposableSingletonsMComponentKt.scriptTextContent,
            trailingIcon = ComposableSingletonsMComponentKt.scriptHelpIconContent
        )
    }
}

/**
 * The component's frame (position and size, as parts of the layout, which the builder changes by
 * dragging) and the button that removes the component.
 */
@Composable
fun MComponentFrameBuildView(
    mComponent: MComponent,
    modifier: Modifier = Modifier,
    onClickRemove: () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each value is rounded to two decimals in the device locale; for example, mx 0.3333 shows
        // as "x 0.33".
        Text(
            text = "x %.2f  y %.2f  w %.2f  h %.2f".format(mComponent.mx, mComponent.my, mComponent.mWidth, mComponent.mHeight),
            style = MaterialTheme.typography.bodySmall
        )
        // This view only reports the tap; removing the component is left to the caller's
        // onClickRemove.
        OutlinedButton(onClick = onClickRemove, content = ComposableSingletonsMComponentKt.removeButtonContent)
    }
}

/**
 * The component's icon; a tap picks an image from the device and hands it on as a Bitmap.
 */
@Composable
fun MComponentIconBuildView(
    iconBitmap: Bitmap?,
    onIconSelected: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    // GetContent hands back a content Uri, or null if the user backs out, in which case nothing
    // happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // use closes the stream after decoding. If the stream cannot be opened or decodeStream
            // returns null for data it cannot read, onIconSelected is not called and the old icon
            // stays.
            context.contentResolver.openInputStream(it)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }?.let(onIconSelected)
        }
    }
    Box(
        modifier = Modifier
            .size(56.dp)
            .clickable { picker.launch("image/*") },
        contentAlignment = Alignment.Center
    ) {
        // The current bitmap, possibly null, is passed unchanged to the icon content for drawing.
        ComposableSingletonsMComponentKt.iconImageContent(iconBitmap)
    }
}
