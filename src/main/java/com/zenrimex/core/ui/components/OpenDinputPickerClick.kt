/*
 * Builds a click handler that sets the Dinput picker dialog flag to true and closes the devices
 * menu.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenDinputPickerClick(showDinputPickerDialog: MutableState<Boolean>, showDevicesMenu: MutableState<Boolean>): () -> Unit {
    return {
        showDinputPickerDialog.value = true
        showDevicesMenu.value = false
    }
}
