/*
 * Sends destination CameraInput(0, 1, 1) and source CameraInput(0, 1, 0), with 1 as the middle
 * argument where the other camera actions pass 2.
 */
package com.zenrimex.core.ui.components

import com.zenrimex.devices.CameraInput
import com.zenrimex.devices.Input

internal class CameraInputPickerThirdCameraAction(private val onInput: (Input, Input) -> Unit) : () -> Unit {
    override fun invoke() {
        val destinationInput = CameraInput(0, 1, 1)

        val sourceInput = CameraInput(0, 1, 0)

        onInput(destinationInput, sourceInput)
    }
}
