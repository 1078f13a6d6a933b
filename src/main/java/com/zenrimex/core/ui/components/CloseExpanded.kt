/*
 * Function object that collapses a dropdown by writing false to the shared expanded state.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.MutableState

internal class CloseExpanded(private val expanded: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        setExpanded(expanded, false)
    }
}
