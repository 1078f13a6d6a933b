package com.zenrimex.core.ui.mycomputer

import androidx.compose.runtime.MutableState

private class ShowDropDownMenuAction(
    private val showDropDownMenu: MutableState<Boolean>
) : () -> Unit {

    /**
     * Only ever sets true, so whatever dismisses the menu must reset it.
     */
    override fun invoke() {
        showDropDownMenu.value = true
    }
}

/**
 * The long-press action of one grid tile: opens its menu.
 */
internal fun gridFileMenuAction(showDropDownMenu: MutableState<Boolean>): () -> Unit =
    ShowDropDownMenuAction(showDropDownMenu)
