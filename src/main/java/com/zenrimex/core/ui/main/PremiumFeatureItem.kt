/*
 * Renders one premium feature from a list as a highlight chip, resolving its title and subtitle
 * string resources.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
internal fun PremiumFeatureItem(scope: LazyItemScope, index: Int, items: List<PremiumComparisonFeature>) {
    // An index outside the list throws IndexOutOfBoundsException.
    val feature = items[index]
    HighlightChip(
        symbol = feature.highlightSymbol.icon,
        title = stringResource(feature.highlightTitleRes),
        subtitle = stringResource(feature.highlightSubtitleRes)
    )
}
