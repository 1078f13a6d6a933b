/*
 * Renders one tile of a lazy grid of layouts, as an object that can be passed wherever the grid
 * expects item content taking (scope, index). Each call looks up the LayoutInfo at that index and
 * loads its icon. It derives accent and tint colors and a set of tile visuals from the press and
 * selection state, then builds a layered, clickable Box holding an image or placeholder, a name
 * strip and a state badge. Selection is shared through activeLayoutIndex, which a long press
 * writes and every tile compares against. Tapping a Cloud layout records downloadLayoutIndex and
 * raises showDownloadConfirmDialog instead of calling onLayoutSelected.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser

/**
 * Implements the composable function type directly, so a single instance serves every grid cell;
 * the three mutable states come from the caller, so writes made here are seen by whatever else
 * reads them.
 */
class LayoutsScreenItem(
    private val items: List<LayoutInfo>,
    private val context: Context,
    private val tileShape: RoundedCornerShape,
    private val isPickerMode: Boolean,
    private val onLayoutSelected: (LayoutInfo) -> Unit,
    private val tileBorderColor: Color,
    private val activeLayoutIndex: MutableIntState,
    private val tileContainerBase: Color,
    private val tileIconPanelBase: Color,
    private val downloadLayoutIndex: MutableIntState,
    private val showDownloadConfirmDialog: MutableState<Boolean>,
    private val hudBadgeContainer: Color,
    private val hudBadgeContent: Color
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must come from a grid sized to items, otherwise this lookup throws.
        val info = items[index]
        val icon = LayoutParser.getIcon(context, info.sha1)
        val accentColor = calcAccentBorderColor(tileBorderColor, icon)
        val containerTint = calcContainerTintColor(icon)
        // Keyed on sha1 so that if this grid slot later shows a different layout, a fresh
        // interaction source is created and pressed state does not carry over.
        val interactionSource = remember(info.sha1) { MutableInteractionSource() }
        val isPressed by interactionSource.collectIsPressedAsState()
        // Because all tiles read one shared int, at most one tile is selected at a time; for
        // example, a value of 3 marks only the tile at index 3.
        val isSelected = activeLayoutIndex.intValue == index
        val visuals = visualsForTile(
            tileContainerBase, tileIconPanelBase, info, accentColor, containerTint, isPressed, isSelected
        )
        // Animating toward the target values makes elevation and glow ease in and out when pressed
        // or selected changes, instead of jumping.
        val tick by animateDpAsState(visuals.elevation, label = "tileElevation")
        val tickAlpha by animateFloatAsState(visuals.glowAlpha, label = "tileGlowAlpha")
        val shape = tileShape
        // Height follows from width: for a 164dp-wide cell the tile is 164 / 0.82 = 200dp tall.
        val outerBase = Modifier.fillMaxWidth().aspectRatio(0.82f)
        val containerModifier = outerBase
            .graphicsLayer { visuals.applyLayer(this) }
            .clip(shape)
        // Glow only shows while the tile is selected or pressed
        val glowBrush = if (!isSelected && !isPressed) {
            // A transparent-to-transparent gradient paints nothing, but it keeps glowBrush a Brush
            // in both branches so the background call below stays the same.
            Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
        } else {
            // The glow color uses the animated alpha, so the radial glow fades rather than
            // snapping on.
            Brush.radialGradient(listOf(visuals.glowColor.copy(alpha = tickAlpha), Color.Transparent))
        }
        // Draw modifiers paint in chain order: the glow layers come first, then the shadow and the
        // container brush, and the 1dp border is drawn last on top.
        val modifier = containerModifier
            .drawBehind { visuals.drawGlow(this, tickAlpha) }
            .background(glowBrush)
            .shadow(tick, shape, clip = false)
            .background(visuals.containerBrush)
            .border(1.dp, visuals.borderColor, shape)

        // With indication set to null there is no ripple, so press feedback comes only from the
        // pressed-state visuals. A long press makes this tile the selected one.
        val clickableMod = modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onLongClick = { activeLayoutIndex.intValue = index },
            onClick = {
                if (info.state == LayoutInfo.LayoutState.Cloud) {
                    // The index is stored before the dialog flag is set, so the dialog can read
                    // which layout to download.
                    downloadLayoutIndex.intValue = index
                    showDownloadConfirmDialog.value = true
                } else {
                    // Every state other than Cloud, including in-progress ones, goes straight to
                    // the selection callback.
                    onLayoutSelected(info)
                }
            }
        )
        Box(modifier = clickableMod) {
            if (icon != null) {
                // The bitmap fills the top 65% of the tile and is cropped to fill, with larger top
                // corners that match the rounded tile.
                val ib = icon.asImageBitmap()
                Image(
                    bitmap = ib,
                    contentDescription = info.name,
                    modifier = Modifier.fillMaxWidth().fillMaxHeight(0.65f).align(Alignment.TopCenter).clip(RoundedCornerShape(18.dp, 18.dp, 6.dp, 6.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // This placeholder takes up the same top 65% area as the image, so tiles with and
                // without icons line up.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.65f)
                        .align(Alignment.TopCenter)
                        .background(
                            Brush.radialGradient(
                                listOf(
                                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = androidx.compose.ui.res.painterResource(id = com.zenrimex.core.R.drawable.layout),
                        contentDescription = info.name,
                        modifier = Modifier.size(42.dp),
                        tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)
                    )
                }
            }

            // The name strip sits at the bottom, over the image area; its gradient fades from
            // transparent to a near-opaque surface color so the text stays readable.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.3f to MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                            1f to MaterialTheme.colorScheme.surface.copy(alpha = 0.95f)
                        )
                    )
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Setting both minLines and maxLines to 2 gives every label the same height,
                // whatever the name length; longer names end in an ellipsis.
                Text(
                    text = info.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    minLines = 2,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            when (info.state) {
                // All three in-progress states share one small spinner badge in the top-right
                // corner.
                LayoutInfo.LayoutState.Downloading, LayoutInfo.LayoutState.Uploading, LayoutInfo.LayoutState.Removing -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.65f))
                            .padding(3.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.inversePrimary,
                    )
                }
                // The cloud badge marks a layout that is not yet local, matching the tap branch
                // that asks to download it; any other state shows no badge.
                LayoutInfo.LayoutState.Cloud -> {
                    Icon(
                        painter = androidx.compose.ui.res.painterResource(id = com.zenrimex.core.R.drawable.outline_cloud_download_24),
                        contentDescription = "cloud",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .size(22.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(hudBadgeContainer)
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
                                RoundedCornerShape(11.dp)
                            )
                            .padding(3.dp),
                        tint = hudBadgeContent,
                    )
                }
                else -> {}
            }
        }
    }
}
