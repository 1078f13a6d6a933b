/*
 * Draws the grid cell at an index as a SocialButton for that item; the scope is unused.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class AboutViewKtSocialSectionItemsDefault5(
    private val items: List<SocialItem>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        SocialButton(items[index])
    }
}
