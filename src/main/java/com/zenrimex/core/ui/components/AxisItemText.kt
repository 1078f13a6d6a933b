/*
 * Renders one dropdown entry as the Input's toString text, the same form the field shows.
 */
package com.zenrimex.core.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenrimex.devices.Input

@Composable
internal fun AxisItemText(input: Input) {
    Text(text = input.toString())
}
