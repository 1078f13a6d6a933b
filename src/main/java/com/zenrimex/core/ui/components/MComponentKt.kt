@file:JvmName("MComponentKt")

package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenrimex.devices.Input

/**
 * The caller controls visibility and must stop composing this dialog in onDialogDismiss, or it
 * stays open.
 */
@Composable
fun CameraInputPickerDialog(
    onDialogDismiss : () -> Unit,
    onInput : (Input, Input) -> Unit,
){
    // Back press or an outside tap calls onDialogDismiss.
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            // The content also gets onDialogDismiss, so it can close the dialog itself.
            CameraInputPickerContent(
                onDialogDismiss, onInput
            )
        }
    }
}

/**
 * Same frame as CameraInputPickerDialog, with the media browser picker inside.
 */
@Composable
fun MediaBrowserInputPickerDialog(
    onDialogDismiss : () -> Unit,
    onInput : (Input, Input) -> Unit,
){
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            MediaBrowserInputPickerContent(
                onDialogDismiss, onInput
            )
        }
    }
}

@Composable
fun LaunchPowerInputPickerDialog(
    onDialogDismiss : () -> Unit,
    onInput : (Input, Input) -> Unit,
){
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            LaunchPowerInputPickerContent(
                onDialogDismiss, onInput
            )
        }
    }
}
