/*
 * Builds a click handler that sets the mouse picker dialog flag to true and closes the devices
 * menu.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenMousePickerClick(showMousePickerDialog: MutableState<Boolean>, showDevicesMenu: MutableState<Boolean>): () -> Unit {
    return {
        showMousePickerDialog.value = true
        showDevicesMenu.value = false
    }
}
