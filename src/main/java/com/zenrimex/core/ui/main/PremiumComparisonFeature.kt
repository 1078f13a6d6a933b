/*
 * Describes the rows of a premium-versus-free comparison as plain data built from string resource
 * IDs, icons and tints. Each feature holds a title and optional subtitle, one Value for the
 * premium column and one for the free column, and a highlight icon with its own title and
 * subtitle. A Value shows either an icon or a string resource, optionally followed by a detail
 * string, drawn in a given tint. The companion's catalog getter assembles the eight features in
 * display order, with index running from 0 to 7. Nothing here reads resources or draws anything;
 * callers resolve the IDs and render the entries.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.ScreenShare
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.techAqua
import com.zenrimex.core.ui.theme.techWarning

/**
 * The title, subtitle and highlight fields are raw resource IDs, so a caller must resolve them
 * against a Context or Compose resources before showing them. subtitleRes is nullable, but every
 * catalog entry supplies one. index is written by hand rather than taken from list position. If
 * entries are inserted or reordered, the numbers must be renumbered to keep matching the list
 * order, as they do now from 0 to 7. Being a data class, two separately built catalogs compare
 * equal entry by entry only when every field, icons included, compares equal.
 */
internal data class PremiumComparisonFeature(
    val titleRes: Int,
    val subtitleRes: Int?,
    val premium: Value,
    val free: Value,
    val highlightSymbol: HighlightSymbol,
    val highlightTitleRes: Int,
    val highlightSubtitleRes: Int,
    val index: Int,
) {
    /**
     * One column's cell for a feature. In the catalog, every premium Value uses the positive tint.
     * Free Values shown as a Close icon use the negative tint, and free Values shown as text use
     * the partial tint. detailRes is nullable, but every catalog entry sets it.
     */
    data class Value(
        val content: Content,
        val detailRes: Int?,
        val tint: Color,
    ) {
        /**
         * Sealed, so a Kotlin when expression over Content must cover both Symbol and TextRes.
         * Adding a subclass makes such expressions stop compiling until they handle the new case.
         */
        sealed class Content {
            /**
             * The catalog uses Symbol only for the yes/no pair: Check for premium and Close for
             * free. This appears in three entries: ad-free, touchpad and cast.
             */
            data class Symbol(val icon: ImageVector) : Content()
            /**
             * Holds a string resource ID, not text. The catalog uses it for the five features
             * whose two columns state differing amounts or levels rather than yes/no.
             */
            data class TextRes(val textRes: Int) : Content()
        }
    }

    /**
     * The base class exposes icon directly, so a caller can draw the highlight without a when over
     * subclasses.
     */
    sealed class HighlightSymbol(val icon: ImageVector) {
        /**
         * Icon passes its vector up as the parent's icon, so vector and icon always refer to the
         * same ImageVector.
         */
        data class Icon(val vector: ImageVector) : HighlightSymbol(vector)
    }

    /**
     * Holds the shared tints and the catalog. The tints are private to the companion but still
     * visible to the enclosing class's code.
     */
    companion object {
        /**
         * Shared by the premium Value of every catalog entry.
         */
        private val premiumPositiveTint = techAqua
        /**
         * A color literal defined here rather than taken from the theme package like the other two
         * tints. It is used only for free Values that show the Close icon.
         */
        private val freeNegativeTint = Color(0xFF6B7A99)
        /**
         * Taken from the theme. It is used only for free Values whose content is a TextRes.
         */
        private val freePartialTint = techWarning

        // Builds a fresh list on every access
        val catalog: List<PremiumComparisonFeature>
            get() = listOf(
            PremiumComparisonFeature(
                titleRes = R.string.premium_ad_free_title,
                subtitleRes = R.string.premium_ad_free_subtitle,
                premium = Value(
                    content = Value.Content.Symbol(Icons.Default.Check),
                    detailRes = R.string.premium_ad_free_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.Symbol(Icons.Default.Close),
                    detailRes = R.string.premium_ad_free_free_detail,
                    tint = freeNegativeTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.Block),
                highlightTitleRes = R.string.premium_ad_free_highlight,
                highlightSubtitleRes = R.string.premium_ad_free_highlight_sub,
                index = 0
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_import_title,
                subtitleRes = R.string.premium_import_subtitle,
                premium = Value(
                    content = Value.Content.TextRes(R.string.premium_import_premium_value),
                    detailRes = R.string.premium_import_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.TextRes(R.string.premium_import_free_value),
                    detailRes = R.string.premium_import_free_detail,
                    tint = freePartialTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.Upload),
                highlightTitleRes = R.string.premium_import_highlight,
                highlightSubtitleRes = R.string.premium_import_highlight_sub,
                index = 1
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_touchpad_title,
                subtitleRes = R.string.premium_touchpad_subtitle,
                premium = Value(
                    content = Value.Content.Symbol(Icons.Default.Check),
                    detailRes = R.string.premium_touchpad_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.Symbol(Icons.Default.Close),
                    detailRes = R.string.premium_touchpad_free_detail,
                    tint = freeNegativeTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.TouchApp),
                highlightTitleRes = R.string.premium_touchpad_highlight,
                highlightSubtitleRes = R.string.premium_touchpad_highlight_sub,
                index = 2
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_vcamera_title,
                subtitleRes = R.string.premium_vcamera_subtitle,
                premium = Value(
                    content = Value.Content.TextRes(R.string.premium_vcamera_premium_value),
                    detailRes = R.string.premium_vcamera_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.TextRes(R.string.premium_vcamera_free_value),
                    detailRes = R.string.premium_vcamera_free_detail,
                    tint = freePartialTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.CameraAlt),
                highlightTitleRes = R.string.premium_vcamera_highlight,
                highlightSubtitleRes = R.string.premium_vcamera_highlight_sub,
                index = 3
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_rd_title,
                subtitleRes = R.string.premium_rd_subtitle,
                premium = Value(
                    content = Value.Content.TextRes(R.string.premium_rd_premium_value),
                    detailRes = R.string.premium_rd_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.TextRes(R.string.premium_rd_free_value),
                    detailRes = R.string.premium_rd_free_detail,
                    tint = freePartialTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.ScreenShare),
                highlightTitleRes = R.string.premium_rd_highlight,
                highlightSubtitleRes = R.string.premium_rd_highlight_sub,
                index = 4
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_cast_title,
                subtitleRes = R.string.premium_cast_subtitle,
                premium = Value(
                    content = Value.Content.Symbol(Icons.Default.Check),
                    detailRes = R.string.premium_cast_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.Symbol(Icons.Default.Close),
                    detailRes = R.string.premium_cast_free_detail,
                    tint = freeNegativeTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.Cast),
                highlightTitleRes = R.string.premium_cast_highlight,
                highlightSubtitleRes = R.string.premium_cast_highlight_sub,
                index = 5
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_hosts_title,
                subtitleRes = R.string.premium_hosts_subtitle,
                premium = Value(
                    content = Value.Content.TextRes(R.string.premium_hosts_premium_value),
                    detailRes = R.string.premium_hosts_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.TextRes(R.string.premium_hosts_free_value),
                    detailRes = R.string.premium_hosts_free_detail,
                    tint = freePartialTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.Dns),
                highlightTitleRes = R.string.premium_hosts_highlight,
                highlightSubtitleRes = R.string.premium_hosts_highlight_sub,
                index = 6
            ),
            PremiumComparisonFeature(
                titleRes = R.string.premium_transfer_title,
                subtitleRes = R.string.premium_transfer_subtitle,
                premium = Value(
                    content = Value.Content.TextRes(R.string.premium_transfer_premium_value),
                    detailRes = R.string.premium_transfer_premium_detail,
                    tint = premiumPositiveTint
                ),
                free = Value(
                    content = Value.Content.TextRes(R.string.premium_transfer_free_value),
                    detailRes = R.string.premium_transfer_free_detail,
                    tint = freePartialTint
                ),
                highlightSymbol = HighlightSymbol.Icon(Icons.Outlined.SwapHoriz),
                highlightTitleRes = R.string.premium_transfer_highlight,
                highlightSubtitleRes = R.string.premium_transfer_highlight_sub,
                index = 7
            )
        )
    }
}
