/*
 * Builds a click handler that sets the axis picker dialog flag to true and closes the devices
 * menu.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenAxisPickerClick(showAxisPickerDialog: MutableState<Boolean>, showDevicesMenu: MutableState<Boolean>): () -> Unit {
    return {
        showAxisPickerDialog.value = true
        showDevicesMenu.value = false
    }
}
