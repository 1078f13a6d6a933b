/*
 * Builds a click handler that sets the X360 picker dialog flag to true and closes the devices
 * menu.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenX360PickerClick(showX360PickerDialog: MutableState<Boolean>, showDevicesMenu: MutableState<Boolean>): () -> Unit {
    return {
        showX360PickerDialog.value = true
        showDevicesMenu.value = false
    }
}
