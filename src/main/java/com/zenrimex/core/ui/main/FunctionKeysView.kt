/*
 * Lays out a remote-key panel of twenty-four buttons in a six-by-four grid. The first three rows
 * pair a file explorer, mail or calculator button with navigation and editing keys, and the last
 * three rows hold F1 through F12. Each button is an InputButton given an optional press input, a
 * release input, a label and the picker flag, and what happens on a tap is left to InputButton.
 * Weights on the rows and buttons share the space evenly, so no button has a fixed size.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.devices.ConsumerDeviceInput
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.KeyboardInput

/**
 * The caller's modifier is applied only to the outer Column. isPickerMode is forwarded unchanged
 * to all twenty-four buttons, so one flag switches the whole panel. Labels from string resources
 * are read during composition, while the key names are fixed English text.
 */
@Composable
fun FunctionKeysView(
    modifier: Modifier = Modifier,
    isPickerMode: Boolean = false
) {
    // fillMaxSize is appended after the caller's modifier, and each of the six rows takes weight
    // 1f, so the height is split evenly: in a 600dp tall panel each row gets 100dp.
    Column(modifier = modifier.fillMaxSize()) {
        // Every button in a row takes weight 1f and fillMaxHeight, so with four buttons each gets
        // a quarter of the width and the full row height. Adding a fifth button here would shrink
        // all of them to a fifth.
        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Helper buttons pass a null downInput and only an upInput, unlike the keyboard
            // keys, which supply both.
            val fileExManual = HelperDeviceInput(1)
            // Read from resources, this label follows the device locale, unlike the literal key
            // names beside it.
            val fileExplorerName = stringResource(id = R.string.file_explorer)
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = null, upInput = fileExManual, text = fileExplorerName, isPickerMode = isPickerMode)

            // For every keyboard key, downInput and upInput use the same key code and differ
            // only in the first argument, 0 versus 1. When changing a key, keep both codes the
            // same.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 70), upInput = KeyboardInput(1, 70), text = "Print Screen", isPickerMode = isPickerMode)

            // Keyboard key codes across the grid form one unbroken sequence. F1 to F12 use 58 to
            // 69, then Print Screen is 70, Scroll Lock 71, Pause Break 72, Insert 73, Home 74,
            // Page Up 75, Delete 76, End 77 and Page Down 78.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 71), upInput = KeyboardInput(1, 71), text = "Scroll Lock", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 72), upInput = KeyboardInput(1, 72), text = "Pause Break", isPickerMode = isPickerMode)
        }

        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Mail uses ConsumerDeviceInput rather than KeyboardInput. Its press carries 128 as
            // the first argument and its release carries 0, with 0 as the second argument in both,
            // so press and release differ in that value rather than in a 0/1 flag.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = ConsumerDeviceInput(128, 0), upInput = ConsumerDeviceInput(0, 0), text = stringResource(id = R.string.fk_key_mail), isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 73), upInput = KeyboardInput(1, 73), text = "Insert", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 74), upInput = KeyboardInput(1, 74), text = "Home", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 75), upInput = KeyboardInput(1, 75), text = "Page Up", isPickerMode = isPickerMode)
        }

        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The calculator, like the file explorer, is sent through HelperDeviceInput and has no
            // downInput.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = null, upInput = HelperDeviceInput(7), text = stringResource(id = R.string.fk_key_calculator), isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 76), upInput = KeyboardInput(1, 76), text = "Delete", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 77), upInput = KeyboardInput(1, 77), text = "End", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 78), upInput = KeyboardInput(1, 78), text = "Page Down", isPickerMode = isPickerMode)
        }

        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
           // Function keys fill the last three rows in order, four per row. The first code of each
           // row is four above the row before: this row starts at 58, the next at 62 and the last
           // at 66.
           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 58), upInput = KeyboardInput(1, 58), text = "F1", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 59), upInput = KeyboardInput(1, 59), text = "F2", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 60), upInput = KeyboardInput(1, 60), text = "F3", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 61), upInput = KeyboardInput(1, 61), text = "F4", isPickerMode = isPickerMode)
        }

        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 62), upInput = KeyboardInput(1, 62), text = "F5", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 63), upInput = KeyboardInput(1, 63), text = "F6", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 64), upInput = KeyboardInput(1, 64), text = "F7", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 65), upInput = KeyboardInput(1, 65), text = "F8", isPickerMode = isPickerMode)
        }

        Row(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 66), upInput = KeyboardInput(1, 66), text = "F9", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 67), upInput = KeyboardInput(1, 67), text = "F10", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 68), upInput = KeyboardInput(1, 68), text = "F11", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), downInput = KeyboardInput(0, 69), upInput = KeyboardInput(1, 69), text = "F12", isPickerMode = isPickerMode)
        }
    }
}

/**
 * Renders the panel with default arguments, so isPickerMode is false and no outer modifier is
 * added. The Spacer and the panel are both direct children of the theme block.
 */
@Preview
@Composable
fun FunctionKeysPreview() {
    PCRemoteAndroidTheme {
        Spacer(modifier = Modifier.height(48.dp))
        FunctionKeysView()
    }
}
