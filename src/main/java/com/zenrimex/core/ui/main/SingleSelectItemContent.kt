/*
 * Draws one row of a single-choice list as a radio button and checks it against the current
 * selection. A click stores the row's index in selectedOption, reports that index through
 * onSelectionChanged, and then closes the dialog.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SingleSelectItemContent(
    val items: List<String>,
    private val optionsList: List<String>,
    private val enabled: Boolean,
    private val onSelectionChanged: (Int) -> Unit,
    private val selectedOption: MutableState<Int>,
    private val dialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        lazyListState: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Row labels come from items, but the checked value is looked up in optionsList, so
        // selectedOption.value must be a valid index into optionsList.
        RadioButton(
            enabled = enabled,
            item,
            optionsList[selectedOption.value], onClickListener = { selectedStringOption ->
                selectedOption.value = index
                onSelectionChanged(index)
                dialogState.value = false
            })
    }
}
