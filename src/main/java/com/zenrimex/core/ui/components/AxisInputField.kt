/*
 * Draws a read-only text field that shows the selected axis, anchored to a dropdown listing
 * axisInputList. The field, icon and menu share the selectedAxis and expanded states. The trailing
 * icon follows expanded, dismissing the menu sets it to false, and picking an item through
 * AxisMenuItems stores the selection and closes the menu.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenrimex.devices.Input

@Composable
internal fun ExposedDropdownMenuBoxScope.AxisInputField(
    selectedAxis: MutableState<Input>,
    expanded: MutableState<Boolean>,
    axisInputList: List<Input>,
    context: Context,
) {
    val localAxis = selectedAxis(selectedAxis)
    val localExpanded = isExpanded(expanded)
    // remember keeps one CloseExpanded instance across recompositions, so the dismiss callback is
    // not rebuilt each time.
    val closeExpanded = remember { CloseExpanded(expanded) }

    // Edits are dropped, so the text changes only when selectedAxis changes.
    TextField(
        value = localAxis.toString(),
        onValueChange = IgnoreText,
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth(),
        readOnly = true,
        label = { Text("Axis") },
        trailingIcon = {
            ExpandedTrailingIcon(expanded = expanded)
        }
    )
    ExposedDropdownMenu(
        expanded = localExpanded,
        onDismissRequest = closeExpanded,
    ) {
        AxisMenuItems(
            axisInputList = axisInputList,
            context = context,
            selectedAxis = selectedAxis,
            expanded = expanded
        )
    }
}
