/*
 * Builds a click handler that sets the quick launch picker dialog flag to true and closes the
 * devices menu.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenQuickLaunchPickerClick(showQuickLaunchPickerDialog: MutableState<Boolean>, showDevicesMenu: MutableState<Boolean>): () -> Unit {
    return {
        showQuickLaunchPickerDialog.value = true
        showDevicesMenu.value = false
    }
}
