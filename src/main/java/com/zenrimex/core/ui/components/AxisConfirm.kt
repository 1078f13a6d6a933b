/*
 * Confirms an axis choice. On invoke it converts the slider ratio into a value with
 * MComponent.getAxisValueFromRation and stores it on the selected Input. It then passes that
 * Input, plus the same axis at ratio 0, to onInput.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.zenrimex.devices.Input

internal class AxisConfirm(
    private val onInput: (Input, Input) -> Unit,
    private val selectedAxis: MutableState<Input>,
    private val value: MutableFloatState,
) : () -> Unit {
    override operator fun invoke() {
        val localSelectedAxis = selectedAxis(selectedAxis)
        localSelectedAxis.value = MComponent.getAxisValueFromRation(
            localSelectedAxis.deviceType,
            localSelectedAxis.keyType,
            floatValue(value)
        )
        // Same axis at a zero ratio, passed alongside the chosen value
        val up = Input(localSelectedAxis.deviceType, localSelectedAxis.keyType)
        up.value = MComponent.getAxisValueFromRation(
            localSelectedAxis.deviceType,
            localSelectedAxis.keyType,
            0f
        )
        // selectedAxis is read again here, so the first argument is taken after the value above
        // was set.
        onInput(selectedAxis(selectedAxis), up)
    }
}
