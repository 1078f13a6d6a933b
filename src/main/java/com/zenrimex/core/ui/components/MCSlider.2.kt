package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ScreenRotation
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.TextSwitchView
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.techGlassPanel
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the slider at its fractional position inside a parent of parentSizePixel. Each composition
 * also writes the derived pixel geometry (size, offset, center, radius, track endpoints) back onto
 * mcSlider.
 */
@Composable
fun MCSliderView(
    parentSizePixel: IntSize,
    mcSlider: MCSlider,
    contentAlpha: Float = 1f
) {
    // Keyed on the instance, so reset runs once per MCSlider and not on every recomposition.
    LaunchedEffect(mcSlider) {
        mcSlider.reset()
    }

    // Square bar sized by barWidth of the shorter parent side, centered on (centerX, centerY)
    if (mcSlider.centerX != -1f) {
        val w: Int = parentSizePixel.width
        val h: Int = parentSizePixel.height
        // Both sides must be positive because they are divisors below; with a zero-sized parent
        // the previous fractions stay unchanged.
        if (w != 0 && h != 0 && w > 0 && h > 0) {
            // Example: a 2000x1000 px parent with barWidth 0.5 gives minSize 500 px, so mWidth =
            // 0.25 and mHeight = 0.5, and both become 500 px below.
            val minSize = w.coerceAtMost(h) * mcSlider.barWidth
            mcSlider.mWidth = (minSize) / w
            mcSlider.mHeight = (minSize) / h
            // mx and my are the top-left corner as parent fractions, so half the size is taken off
            // the center.
            mcSlider.mx = mcSlider.centerX - mcSlider.mWidth / 2f
            mcSlider.my = mcSlider.centerY - mcSlider.mHeight / 2f
        }
    }

    // The fractions are turned into pixels on every composition, so a change in the parent size
    // resizes the slider.
    mcSlider.realWidth = (parentSizePixel.width) * mcSlider.mWidth
    mcSlider.realHeight = (parentSizePixel.height) * mcSlider.mHeight

    mcSlider.realOffsetX = (parentSizePixel.width) * mcSlider.mx
    mcSlider.realOffsetY = (parentSizePixel.height) * mcSlider.my
    val density = LocalDensity.current

    // The radius is half the unrotated width, so begin and end sit at the two ends of the bar.
    mcSlider.radius = mcSlider.realWidth * 0.5f
    mcSlider.centerXInPx = mcSlider.realOffsetX + mcSlider.realWidth * 0.5f
    mcSlider.centerYInPx = mcSlider.realOffsetY + mcSlider.realHeight * 0.5f


    // The track endpoints are in parent pixels, at radius distance from the center along
    // sliderRotation degrees. Because y grows downward, a positive angle turns clockwise, the same
    // way as the rotate modifier. Example: at 90 degrees begin is directly above the center and
    // end directly below.
    mcSlider.beginX =
        (mcSlider.centerXInPx - cos(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()
    mcSlider.beginY =
        (mcSlider.centerYInPx - sin(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()

    mcSlider.endX =
        (mcSlider.centerXInPx + cos(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()
    mcSlider.endY =
        (mcSlider.centerYInPx + sin(Math.toRadians(mcSlider.sliderRotation.toDouble())) * mcSlider.radius).toFloat()

    // Size and offset are applied before rotate, so the bar turns about the center of its own
    // laid-out box.
    Box(
        modifier = Modifier
            .size(
                with(density) { mcSlider.realWidth.toDp() },
                with(density) { mcSlider.realHeight.toDp() }
            )
            .offset(
                with(density) { mcSlider.realOffsetX.toDp() },
                with(density) { mcSlider.realOffsetY.toDp() }
            )
            .rotate(mcSlider.sliderRotation)
            .alpha(contentAlpha),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .techGlassPanel(999.dp, 0.95f, 0.55f),
            color = Color.Transparent,
            tonalElevation = 0.dp
        ) { }

        val colors = customSliderColors()

        // Display only: it is disabled with a no-op callback, and curProgress, in -1..1, sets the
        // thumb position.
        Slider(
            value = mcSlider.curProgress,
            onValueChange = { },
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 10.dp),
            enabled = false,
            valueRange = -1f..1f,
            onValueChangeFinished = { },
            colors = colors
        )
    }
    SliderDefaults.colors()
}

/**
 * Only the disabled colors are overridden, since the display slider is always disabled.
 */
@Composable
private fun customSliderColors(): SliderColors = SliderDefaults.colors(
    disabledThumbColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
    disabledInactiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
    disabledActiveTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
)


/**
 * Editor panel for a slider's axis binding, auto-reset behaviour, rotation and frame. Edits are
 * written straight onto mcSlider.
 */
@Composable
fun MCSliderBuildView(
    mcSlider: MCSlider,
    onClickClose: () -> Unit,
    onClickRemove: () -> Unit
) {
    val brushes = rememberSciFiPanelBrushes()
    val panelShape = RoundedCornerShape(16.dp)

    MCBuildPanel(
        title = stringResource(R.string.slider),
        subtitle = stringResource(R.string.axis),
        icon = Icons.Filled.Tune,
        true,
        onClickClose = onClickClose
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = brushes.background,
                borderBrush = brushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Tune,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.axis),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = stringResource(R.string.slider_axis_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    AxisSetupView(
                        modifier = Modifier.fillMaxWidth(),
                        name = stringResource(R.string.axis),
                        deviceType = mcSlider.axisDevice,
                        axisType = mcSlider.axisType
                    )
                }
            }
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = brushes.background,
                borderBrush = brushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.SyncAlt,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.auto_reset_position),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = stringResource(R.string.slider_auto_reset_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Turning auto reset off disables both position controls below.
                    TextSwitchView(
                        text = stringResource(R.string.auto_reset_position),
                        value = mcSlider.isAutoReset
                    ) {
                        mcSlider.isAutoReset = it
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The field always shows autoResetPos to two decimals. Text that fails to
                        // parse, such as a lone "-", leaves the value unchanged and the field goes
                        // back to the formatted value.
                        OutlinedTextField(
                            value = "%.2f".format(mcSlider.autoResetPos),
                            onValueChange = {
                                try {
                                    mcSlider.autoResetPos = it.toFloat()
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            },
                            modifier = Modifier.width(96.dp),
                            enabled = mcSlider.isAutoReset,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            label = { Text("Position") },
                            singleLine = true
                        )
                        Slider(
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "auto reset position" },
                            enabled = mcSlider.isAutoReset,
                            value = mcSlider.autoResetPos,
                            onValueChange = {
                                mcSlider.setInitPos(it)
                            },
                            valueRange = -1f..1f,
                        )
                    }
                }
            }
            SciFiPanel(
                modifier = Modifier.fillMaxWidth(),
                shape = panelShape,
                backgroundBrush = brushes.background,
                borderBrush = brushes.border,
                contentPadding = PaddingValues(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.ScreenRotation,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = stringResource(R.string.rotation),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = stringResource(R.string.slider_rotation_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Only the integer part of the rotation is shown, although a typed decimal
                        // is stored in full.
                        OutlinedTextField(
                            value = mcSlider.sliderRotation.toInt().toString(),
                            onValueChange = {
                                try {
                                    mcSlider.sliderRotation = it.toFloat()
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            },
                            modifier = Modifier.width(96.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            suffix = { Text(text = "°") },
                            label = { Text("Deg") },
                            singleLine = true
                        )
                        // A full turn in degrees, the same unit the view passes to rotate and to
                        // the cos/sin endpoint math.
                        Slider(
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "rotation" },
                            value = mcSlider.sliderRotation,
                            onValueChange = {
                                mcSlider.sliderRotation = it
                            },
                            valueRange = 0f..360f,
                        )
                    }
                }
            }
            // Removing the component is left to the caller through onClickRemove.
            MComponentFrameBuildView(mcSlider) {
                onClickRemove()
            }
        }
    }
}

@Preview
@Composable
fun MCSliderBuildPreview() {
    PCRemoteAndroidTheme {
    }
}
