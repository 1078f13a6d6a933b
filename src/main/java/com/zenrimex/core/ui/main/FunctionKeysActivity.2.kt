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
 * Six rows of four buttons fill the available space. Each button gets isPickerMode unchanged, so
 * the whole grid is in one mode at a time.
 */
@Composable
fun FunctionKeysView(
    modifier: Modifier = Modifier,
    isPickerMode: Boolean = false
) {
    // Every row takes weight 1f, so the six rows split the column height equally. Adding a row
    // makes all of them shorter.
    Column(modifier = modifier.fillMaxSize()) {
        // Each button takes weight 1f and fills the row height, so four buttons give four equal
        // cells. The weights use up all the width, leaving SpaceBetween no spare space to spread.
        Row(
            modifier = modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Helper buttons pass a null inputBinding and only a psInput, unlike the keyboard
            // keys, which supply both.
            val fileExManual = HelperDeviceInput(1)
            val fileExplorerName = stringResource(id = R.string.file_explorer)
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = null, psInput = fileExManual, defaultLabel = fileExplorerName, isPickerMode = isPickerMode)

            // For every keyboard key, inputBinding and psInput use the same key code and differ
            // only in the first argument, 0 versus 1. When changing a key, keep both codes the
            // same.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 70), psInput = KeyboardInput(1, 70), defaultLabel = "Print Screen", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 71), psInput = KeyboardInput(1, 71), defaultLabel = "Scroll Lock", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 72), psInput = KeyboardInput(1, 72), defaultLabel = "Pause Break", isPickerMode = isPickerMode)
        }

        Row(
            modifier = modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The mail button is a consumer-device input. Its two values differ in the first
            // argument, 128 versus 0, and both use 0 as the second.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = ConsumerDeviceInput(128, 0), psInput = ConsumerDeviceInput(0, 0), defaultLabel = stringResource(id = R.string.fk_key_mail), isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 73), psInput = KeyboardInput(1, 73), defaultLabel = "Insert", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 74), psInput = KeyboardInput(1, 74), defaultLabel = "Home", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 75), psInput = KeyboardInput(1, 75), defaultLabel = "Page Up", isPickerMode = isPickerMode)
        }

        Row(
            modifier = modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The calculator, like the file explorer, is sent through HelperDeviceInput and has no
            // inputBinding.
            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = null, psInput = HelperDeviceInput(7), defaultLabel = stringResource(id = R.string.fk_key_calculator), isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 76), psInput = KeyboardInput(1, 76), defaultLabel = "Delete", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 77), psInput = KeyboardInput(1, 77), defaultLabel = "End", isPickerMode = isPickerMode)

            InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 78), psInput = KeyboardInput(1, 78), defaultLabel = "Page Down", isPickerMode = isPickerMode)
        }

        Row(
            modifier = modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
           // Codes run consecutively from 58 for F1 to 69 for F12. The keys in the top three rows
           // continue at 70 through 78, following the label order.
           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 58), psInput = KeyboardInput(1, 58), defaultLabel = "F1", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 59), psInput = KeyboardInput(1, 59), defaultLabel = "F2", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 60), psInput = KeyboardInput(1, 60), defaultLabel = "F3", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 61), psInput = KeyboardInput(1, 61), defaultLabel = "F4", isPickerMode = isPickerMode)
        }

        Row(
            modifier = modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 62), psInput = KeyboardInput(1, 62), defaultLabel = "F5", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 63), psInput = KeyboardInput(1, 63), defaultLabel = "F6", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 64), psInput = KeyboardInput(1, 64), defaultLabel = "F7", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 65), psInput = KeyboardInput(1, 65), defaultLabel = "F8", isPickerMode = isPickerMode)
        }

        Row(
            modifier = modifier.weight(1f).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 66), psInput = KeyboardInput(1, 66), defaultLabel = "F9", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 67), psInput = KeyboardInput(1, 67), defaultLabel = "F10", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 68), psInput = KeyboardInput(1, 68), defaultLabel = "F11", isPickerMode = isPickerMode)

           InputButton(modifier = Modifier.weight(1f).fillMaxHeight(), inputBinding = KeyboardInput(0, 69), psInput = KeyboardInput(1, 69), defaultLabel = "F12", isPickerMode = isPickerMode)
        }
    }
}

@Preview
@Composable
fun FunctionKeysPreview() {
    // The Spacer and the view are passed straight to the theme with no layout of their own, so
    // their placement is left to the theme's content.
    PCRemoteAndroidTheme {
        Spacer(modifier = Modifier.height(48.dp))
        FunctionKeysView()
    }
}
