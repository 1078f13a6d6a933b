/*
 * Renders the grid cell at an index of the Uri list as an ImageThumbnail, marked selected when it
 * equals the shared state. A click writes that Uri into the state.
 */
package com.zenrimex.core.ui.projector

import android.net.Uri

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class MediaPickerItemsContent(
    private val items: List<Uri>,
    private val selectedImageState: MutableState<Uri?>
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must lie within items, or this throws.
        val entry = items[index]
        val isSelected = entry == selectedImageState.value
        ImageThumbnail(entry, isSelected) {
            selectedImageState.value = entry
        }
    }
}
