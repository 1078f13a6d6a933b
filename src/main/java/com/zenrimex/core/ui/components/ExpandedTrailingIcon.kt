/*
 * Shows the standard dropdown arrow icon, whose direction follows the shared expanded state read
 * during composition.
 */
package com.zenrimex.core.ui.components

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ExpandedTrailingIcon(expanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded(expanded))
}
