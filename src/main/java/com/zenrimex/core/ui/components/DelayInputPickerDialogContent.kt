/*
 * Shows a dialog for entering a delay in milliseconds and reports it through onInput as a
 * DelayInput paired with an EmptyInput. The typed text is kept as an Int in remembered state,
 * starting at 100. The close icon and a dismiss request from the Dialog both call onDialogDismiss.
 * The OK button does not call onDialogDismiss, so closing the dialog after OK is up to the onInput
 * handler.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zenrimex.core.R
import com.zenrimex.devices.DelayInput
import com.zenrimex.devices.EmptyInput
import com.zenrimex.devices.Input

@Composable
fun DelayInputPickerDialog(onDialogDismiss: () -> Unit, onInput: (Input, Input) -> Unit) {
    Dialog(onDismissRequest = onDialogDismiss) {
        Card {
            Column(
                Modifier
                    .padding(horizontal = 12.dp)
                    .padding(vertical = 6.dp)
            ) {
                // The Spacer with weight 1f fills the free width, so the title sits at the start
                // of the row and the close button at the end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(id = R.string.delay),
                        style = MaterialTheme.typography.titleSmall
                    )
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { onDialogDismiss() }) {
                        Icon(Icons.Filled.Close, "close dialog")
                    }
                }

                // Because of remember, the value survives recomposition while the dialog stays
                // shown, but resets to 100 each time the dialog is shown again.
                var delayState by remember {
                    mutableIntStateOf(100)
                }
                OutlinedTextField(
                    value = delayState.toString(),
                    onValueChange = {
                        it.toIntOrNull()?.let { i ->
                            delayState = i
                        }
                    },
                    modifier = Modifier
                        .padding(12.dp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number
                    ),
                    label = {
                        Text("ms")
                    }
                )

                // Widens the Int to Long for DelayInput and passes EmptyInput as the second value
                // of the pair.
                Button(
                    onClick = {
                        onInput(DelayInput(delayState.toLong()), EmptyInput())
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text("OK")
                }
            }
        }
    }
}
