/*
 * Builds a click handler that sets the delay picker dialog flag to true and closes the devices
 * menu.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenDelayPickerClick(showDelayPickerDialog: MutableState<Boolean>, showDevicesMenu: MutableState<Boolean>): () -> Unit {
    return {
        showDelayPickerDialog.value = true
        showDevicesMenu.value = false
    }
}
