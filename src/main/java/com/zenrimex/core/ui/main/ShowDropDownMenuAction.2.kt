package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState

/**
 * Long-press handler: only sets the shared flag to true, never clears it.
 */
internal class ShowDropDownMenuAction(
    private val showDropDownMenu: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        showDropDownMenu.value = true
    }
}
