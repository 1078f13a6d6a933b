/*
 * Sets the given flag to true, and a repeated call leaves it unchanged.
 */
package com.zenrimex.core.ui.projector

import androidx.compose.runtime.MutableState

internal fun markProjectorEntered(entered: MutableState<Boolean>) {
    entered.value = true
}
