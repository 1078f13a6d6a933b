/*
 * Emits one DropdownMenuItem for each Input in axisInputList, in list order, inside the open menu;
 * an empty list gives an empty menu.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenrimex.devices.Input

@Composable
internal fun ColumnScope.AxisMenuItems(
    axisInputList: List<Input>,
    context: Context,
    selectedAxis: MutableState<Input>,
    expanded: MutableState<Boolean>,
) {
    axisInputList.forEach { input ->
        DropdownMenuItem(
            text = { AxisItemText(input = input) },
            onClick = SelectAxisItem(
                context = context,
                input = input,
                selectedAxis = selectedAxis,
                expanded = expanded
            )
        )
    }
}
