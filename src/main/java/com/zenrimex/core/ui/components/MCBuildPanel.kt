/*
 * Draws two Compose building blocks for a settings-style UI: a floating card with a gradient
 * header, a close button and a content slot, and a rounded section-header row. The card keeps its
 * own drag offset in remembered state, so each panel moves independently, and the offset resets if
 * the panel leaves composition. When the card is disabled it shows a banner and fades its content
 * without blocking input to it. Both pieces take their colour and alpha choices from the app's own
 * dark-theme flag rather than from the system setting.
 */
package com.zenrimex.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.SettingIconBadge
import com.zenrimex.core.ui.main.playDefaultClickSound
import com.zenrimex.core.ui.theme.LocalAppDarkTheme

/**
 * Alpha used to fade the panel's content when it is disabled; the section header fades its title
 * with a separate 0.45 instead.
 */
private const val DisabledContentAlpha = 0.38f

/**
 * Draggable panel whose enabled flag only changes its appearance and adds a banner, while the
 * close button works in both states. Callers supply the title, icon, close callback and body
 * content.
 */
@Composable
fun MCBuildPanel(
    title: String,
    subtitle: String? = null,
    icon: ImageVector,
    enabled: Boolean = true,
    width: Dp = 300.dp,
    modifier: Modifier = Modifier,
    onClickClose: () -> Unit,
    disabledBannerText: String? = null,
    content: @Composable () -> Unit
) {
    // Drag offsets in pixels, starting at zero from wherever the caller's modifier places the
    // card. They are kept as floats so small drag deltas add up instead of being lost, and they
    // are rounded only when applied.
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }

    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    val shape = RoundedCornerShape(22.dp)

    // In the dark theme the panel lets more of the backdrop show through (0.88 and 0.42 alpha),
    // while in the light theme it stays nearly opaque (0.98 and 0.92).
    val panelBrush = Brush.linearGradient(
        listOf(
            colorScheme.surface.copy(alpha = if (isDark) 0.88f else 0.98f),
            colorScheme.surfaceVariant.copy(alpha = if (isDark) 0.42f else 0.92f),
        )
    )
    val borderBrush = Brush.linearGradient(
        listOf(
            colorScheme.primary.copy(alpha = if (isDark) 0.55f else 0.35f),
            colorScheme.tertiary.copy(alpha = if (isDark) 0.35f else 0.24f),
            colorScheme.primary.copy(alpha = 0.14f),
        )
    )
    // The header tint ends in a fully transparent surface colour, so it fades into the panel
    // gradient below it.
    val headerBrush = Brush.linearGradient(
        listOf(
            colorScheme.primary.copy(alpha = if (isDark) 0.18f else 0.10f),
            colorScheme.tertiary.copy(alpha = if (isDark) 0.12f else 0.06f),
            colorScheme.surface.copy(alpha = 0f),
        )
    )

    // The Card's own container is transparent so that the gradient Box inside provides the visible
    // fill. The lambda form of offset reads the drag state at placement time, so dragging moves
    // the card without recomposing it.
    Card(
        modifier = modifier
            .width(width)
            .offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }
            // The whole panel can be dragged around.
            .pointerInput(Unit) {
                // Keying pointerInput on Unit means the gesture detector is never restarted, and
                // it writes through the delegated state. Consuming each change keeps parent
                // scrollables from also reacting to the drag. For example, drags of (12.4, -3.6)
                // and then (0.3, 0) leave offsetX at 12.7, which is placed at 13 px.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    offsetX += dragAmount.x
                    offsetY += dragAmount.y
                }
            },
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isDark) 16.dp else 14.dp),
    ) {
        // Clipping before the background keeps the gradient inside the rounded corners, and the
        // border is drawn on top using the same shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(panelBrush)
                .border(1.dp, borderBrush, shape),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(headerBrush)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge is always passed enabled = true, so the header icon keeps its full
                    // colour even when the panel is disabled.
                    SettingIconBadge(icon = icon, enabled = true, containerColor = colorScheme.primary)
                    Spacer(modifier = Modifier.size(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            title,
                            color = colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // A null, empty or whitespace-only subtitle drops the second line entirely
                        // rather than leaving a blank row.
                        if (!subtitle.isNullOrBlank()) {
                            Text(
                                subtitle,
                                color = colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                    // The click lambda is remembered per context and onClickClose, so the
                    // IconButton receives the same instance until one of those changes. The click
                    // sound plays before the caller's callback runs.
                    val onCloseClick = remember(context, onClickClose) {
                        {
                            playDefaultClickSound(context)
                            onClickClose()
                        }
                    }
                    IconButton(
                        onClick = onCloseClick,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colorScheme.onSurface.copy(alpha = if (isDark) 0.10f else 0.06f))
                            .border(
                                1.dp,
                                colorScheme.outlineVariant.copy(alpha = if (isDark) 0.70f else 0.45f),
                                RoundedCornerShape(14.dp),
                            ),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = colorScheme.onSurface,
                        )
                    }
                }

                // The banner appears only when the panel is disabled. It shows the caller's text,
                // or the premium_only string resource when disabledBannerText is null.
                if (!enabled) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 6.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                colorScheme.errorContainer.copy(alpha = if (isDark) 0.55f else 0.75f),
                            )
                            .border(
                                1.dp,
                                colorScheme.error.copy(alpha = 0.55f),
                                RoundedCornerShape(14.dp),
                            )
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        // An empty but non-null disabledBannerText is shown as is and does not
                        // fall back to the resource string.
                        Text(
                            text = disabledBannerText ?: stringResource(R.string.premium_only),
                            color = colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }

                HorizontalDivider(color = colorScheme.onSurface.copy(alpha = 0.10f))

                // Only the alpha changes here, so disabled content is faded but still receives
                // clicks and other input.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (enabled) 1f else DisabledContentAlpha),
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * Section header row with an accent bar, an optional badge and a title. showIcon defaults to
 * whether an icon was given, and the badge appears only when showIcon is true and icon is
 * non-null. Passing showIcon = true without an icon therefore draws nothing in that slot.
 */
@Composable
fun MCSettingsSectionHeader(
    title: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primary,
    icon: ImageVector? = null,
    showIcon: Boolean = icon != null,
) {
    val colorScheme = MaterialTheme.colorScheme
    val isDark = LocalAppDarkTheme.current
    // When disabled, only the title text is faded, to 0.45; the row's background and border keep
    // their alpha.
    val sectionAlpha = if (enabled) 1f else 0.45f

    // In the dark theme the background and border ignore containerColor, which then shows up only
    // in the accent bar and the badge.
    val background = if (isDark) {
        colorScheme.surfaceVariant.copy(alpha = 0.32f)
    } else {
        containerColor.copy(alpha = 0.10f)
    }
    val borderColor = if (isDark) {
        colorScheme.outlineVariant.copy(alpha = 0.55f)
    } else {
        containerColor.copy(alpha = 0.25f)
    }

    // The first padding acts as an outer margin before the clip. The padding applied after the
    // border spaces the contents inside the rounded box.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .border(1.dp, borderColor, RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Accent bar that turns to the outline colour when the section is disabled.
        Box(
            modifier = Modifier
                .width(4.dp)
                .height(28.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(if (enabled) containerColor else colorScheme.outline),
        )
        Spacer(modifier = Modifier.size(12.dp))
        if (showIcon && icon != null) {
            SettingIconBadge(icon = icon, enabled = enabled, containerColor = containerColor)
            Spacer(modifier = Modifier.size(10.dp))
        }
        Text(
            text = title,
            color = colorScheme.onSurface.copy(alpha = sectionAlpha),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
