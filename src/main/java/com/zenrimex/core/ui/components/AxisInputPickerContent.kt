/*
 * Builds the body of a dialog for mapping an axis. It has a header with a close button, a dropdown
 * of axis inputs, a slider for a value in -1..1 and an OK button. The chosen axis, the menu's open
 * flag and the slider value are kept in remembered state holders. The holders themselves, not
 * their current values, go to AxisInputField and AxisConfirm, and onInput goes to AxisConfirm as
 * well. The small accessor functions read and write those holders. setupAxis appends Input entries
 * in a fixed order, and its two flags decide which groups join the list.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.devices.Input

/**
 * The close button reaches only onDialogDismiss, while onInput is handed on to the confirm action.
 */
internal class AxisInputPickerContent(
    val onInput: (Input, Input) -> Unit,
    private val onDialogDismiss: () -> Unit
) {
    /**
     * The operator modifier lets a caller render the content by calling the instance like a
     * function.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {

        // The two padding calls stack, giving 12dp on each side and 6dp above and below.
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .padding(horizontal = 0.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.axis))
                Spacer(modifier = Modifier.weight(1f))
                // Closing calls only the dismiss callback, so no input pair is sent.
                IconButton(onClick = { onDialogDismiss() }) {
                    Icon(painter = painterResource(id = R.drawable.ic_close_24dp), contentDescription = null)
                }
            }

            // The list is not remembered, so it is rebuilt on every recomposition. With direction
            // control off and sensor-only axes off, it holds 6 X360 entries plus 8 game pad
            // entries, 14 in all.
            val axisInputs = arrayListOf<Input>().apply {
                setupAxis(this,
                    enableDirectionControl = false
                )
            }

            // The selection starts at Input(9, 3), and remember keeps whatever is picked across
            // recompositions.
            val destinationInputState = remember { mutableStateOf(Input(9, 3)) }
            val isAxisMenuExpandedState = remember { mutableStateOf(false) }
            // Delegated writes go through the same holder that AxisInputField receives, so both
            // sides see one flag.
            var isAxisMenuExpanded by isAxisMenuExpandedState
            val context = LocalContext.current

            ExposedDropdownMenuBox(
                expanded = isAxisMenuExpanded,
                onExpandedChange = { isAxisMenuExpanded = it },
            ) {
                AxisInputField(destinationInputState, isAxisMenuExpandedState, axisInputs, context)
            }

            // The slider starts at 0f, the middle of the -1..1 range.
            val sliderValueState = remember { mutableFloatStateOf(0f) }
            var sliderValue by sliderValueState

            Row(
                Modifier
                    .padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 0.dp)
                    .fillMaxWidth(), verticalAlignment = Alignment.Top
            ) {
                Text(stringResource(R.string.value))
                Spacer(modifier = Modifier.weight(1f))
                // The default locale is used here, so 0.5 shows as "0.50", or "0,50" where a comma
                // is the decimal mark.
                Text(String.format("%.2f", sliderValue))
                Spacer(modifier = Modifier.weight(1f))
            }

            // No steps are given, so any float from -1 to 1 can be chosen.
            Slider(sliderValue, { sliderValue = it }, valueRange = -1f..1f)

            Button(
                modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                onClick = AxisConfirm(
                    onInput,
                    destinationInputState,
                    sliderValueState,
                )
            ) {
                Text(text = stringResource(id = android.R.string.ok))
            }
        }
    }

}

// State accessors shared by the axis picker's pieces (field, menu items, confirm action).
internal fun selectedAxis(selectedAxis: MutableState<Input>): Input = selectedAxis.value

/**
 * Writing value to a Compose state schedules recomposition of whatever read it.
 */
internal fun setSelectedAxis(selectedAxis: MutableState<Input>, input: Input) {
    selectedAxis.value = input
}

internal fun isExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

internal fun setExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

internal fun floatValue(value: MutableFloatState): Float = value.floatValue

internal fun setFloatValue(value: MutableFloatState, newValue: Float) {
    value.floatValue = newValue
}

/**
 * Fills axisInputs with every axis a control can drive, as Input(deviceType, keyType): the X360
 * triggers and sticks (device 9) and the game pad axes (device 2). enableDirectionControl adds
 * the inverted twins of each axis; includeSensorOnlyAxes adds "OFF" (device 6, the sensor's
 * default for an unused axis), the relative mouse axes (device 8) and the DSU motion axes
 * (device 10), which only the sensor sends.
 */
internal fun setupAxis(
    axisInputs: MutableList<Input>,
    enableDirectionControl: Boolean = true,
    includeSensorOnlyAxes: Boolean = false
) {
    // Key types 1 to 6 are added in ascending order, and that order is the menu order.
    for (keyType in 1..6) axisInputs.add(Input(Input.DEVICE_TYPE_X360, keyType))
    if (enableDirectionControl) for (keyType in 7..12) axisInputs.add(Input(Input.DEVICE_TYPE_X360, keyType))
    // The game pad keys are listed out of numeric order on purpose, because the list order sets
    // their position in the menu.
    for (keyType in listOf(4, 5, 2, 6, 7, 3, 14, 15)) axisInputs.add(Input(Input.DEVICE_TYPE_GAMEPAD, keyType))
    // These twins follow the same position pattern as the list above: each base key maps to the
    // twin at the same index.
    if (enableDirectionControl) for (keyType in listOf(10, 11, 8, 12, 13, 9, 16, 17)) axisInputs.add(Input(Input.DEVICE_TYPE_GAMEPAD, keyType))
    if (includeSensorOnlyAxes) {
        // Inserting at index 0 puts this entry first and shifts every earlier entry down one. With
        // both flags true, the list ends with 43 entries; with the defaults it has 28.
        axisInputs.add(0, Input(Input.DEVICE_TYPE_EMPTY, 0))
        axisInputs.add(Input(Input.DEVICE_TYPE_MOUSE, 1))
        axisInputs.add(Input(Input.DEVICE_TYPE_MOUSE, 2))
        for (keyType in 22..27) axisInputs.add(Input(Input.DEVICE_TYPE_DSU, keyType))
        // This block runs only when both flags are true.
        if (enableDirectionControl) for (keyType in 28..33) axisInputs.add(Input(Input.DEVICE_TYPE_DSU, keyType))
    }
}
