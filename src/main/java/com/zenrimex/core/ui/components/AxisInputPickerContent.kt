package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.devices.Input

/**
 * Dialog body for choosing an axis and a value. OK reports the pair through onInput, and the close
 * icon goes through onDialogDismiss.
 */
internal class AxisInputPickerContent(
    val onInput: (Input, Input) -> Unit,
    private val onDialogDismiss: () -> Unit
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {

        // The two padding calls combine to 12dp on the sides and 6dp above and below.
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 0.dp)
                .padding(horizontal = 0.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.axis))
                Spacer(modifier = Modifier.weight(1f))
                IconButton(onClick = { onDialogDismiss() }) {
                    Icon(painter = painterResource(id = R.drawable.ic_close_24dp), contentDescription = null)
                }
            }

            // Rebuilt on every recomposition, with direction control left off for this list.
            val axisInputs = arrayListOf<Input>().apply {
                setupAxis(this,
                    enableDirectionControl = false
                )
            }

            // remember keeps the selection across recompositions, and the default stands until
            // replaced.
            var destinationInput by remember { mutableStateOf(Input(9, 3)) }
            var isAxisMenuExpanded by remember { mutableStateOf(false) }
            val context = LocalContext.current

            ExposedDropdownMenuBox(
                expanded = isAxisMenuExpanded,
                onExpandedChange = { isAxisMenuExpanded = it },
            ) {
                AxisInputMenu(destinationInput, isAxisMenuExpanded, axisInputs, context)
            }

            var sliderValue by remember { mutableFloatStateOf(0f) }

            Row(
                Modifier
                    .padding(start = 0.dp, top = 18.dp, end = 0.dp, bottom = 0.dp)
                    .fillMaxWidth(), verticalAlignment = Alignment.Top
            ) {
                Text(stringResource(R.string.value))
                Spacer(modifier = Modifier.weight(1f))
                // Shows two decimals, so 0.5 appears as 0.50. The decimal separator follows the
                // default locale.
                Text(String.format("%.2f", sliderValue))
                Spacer(modifier = Modifier.weight(1f))
            }

            // The value always stays within -1 to 1.
            Slider(sliderValue, { sliderValue = it }, valueRange = -1f..1f)

            // A slider change recomposes this, so the action is rebuilt with the current value and
            // destination.
            Button(
                modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                onClick = AxisConfirmAction(
                    onInput,
                    destinationInput,
                    sliderValue,
                )
            ) {
                Text(text = stringResource(id = android.R.string.ok))
            }
        }
    }

}
