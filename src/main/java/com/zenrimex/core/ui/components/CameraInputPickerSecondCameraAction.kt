/*
 * Calls onInput with destination CameraInput(0, 2, -1) and source CameraInput(0, 2, 0), so it
 * differs from the first action only in the sign.
 */
package com.zenrimex.core.ui.components

import com.zenrimex.devices.CameraInput
import com.zenrimex.devices.Input

internal class CameraInputPickerSecondCameraAction(private val onInput: (Input, Input) -> Unit) : () -> Unit {
    override fun invoke() {
        val destinationInput = CameraInput(0, 2, -1)

        val sourceInput = CameraInput(0, 2, 0)

        onInput(destinationInput, sourceInput)
    }
}
