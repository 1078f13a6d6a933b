/*
 * Callback that sets the shared showDropDownMenu state to true when invoked.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState

class ShowDropDownMenuAction(
    private val showDropDownMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDropDownMenu.value = true
    }
}
