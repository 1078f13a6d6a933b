/*
 * On each invoke, sends onInput a new EmptyInput as the destination and HelperDeviceInput(8) as
 * the source.
 */
package com.zenrimex.core.ui.components

import com.zenrimex.devices.EmptyInput
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.Input

internal class CameraInputPickerEmptyAction(private val onInput: (Input, Input) -> Unit) : () -> Unit {
    override fun invoke() {
        val destinationInput = EmptyInput()
        val sourceInput = HelperDeviceInput(8)
        onInput(destinationInput, sourceInput)
    }
}
