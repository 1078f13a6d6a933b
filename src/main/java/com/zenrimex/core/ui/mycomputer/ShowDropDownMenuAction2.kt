package com.zenrimex.core.ui.mycomputer

import androidx.compose.runtime.MutableState

private class ShowDropDownMenuAction2(
    private val showDropDownMenu: MutableState<Boolean>
) : () -> Unit {

    /**
     * Never resets to false, so whatever dismisses the menu must do that.
     */
    override fun invoke() {
        showDropDownMenu.value = true
    }
}

/**
 * The long-press action of one list row: opens its menu.
 */
internal fun listFileMenuAction(showDropDownMenu: MutableState<Boolean>): () -> Unit =
    ShowDropDownMenuAction2(showDropDownMenu)
