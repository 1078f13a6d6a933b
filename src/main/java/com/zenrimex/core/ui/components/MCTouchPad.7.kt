package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mouse
import androidx.compose.material.icons.filled.OpenWith
import androidx.compose.material.icons.filled.Swipe
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.surfaceColorAtElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.TextSwitchView

// Touch pad settings: gesture switches, optional button switches, sensitivity and optional component frame.
@Composable
fun MCTouchPadBuildView(
    pad: MCTouchPad,
    modifier: Modifier,
    enable: Boolean,
    showButton: Boolean,
    showComponent: Boolean,
    onCompClick: () -> Unit
) {
    // Each button switch is seeded from whether commandID contains that button's ID, converted to
    // UInt to match the stored entries. remember has no key, so the value is read only on first
    // composition. A later change to commandID, or a different pad passed in, does not re-seed it.
    val leftState = remember {
        mutableStateOf(
            pad.mTouchPadSettingData.commandID.contains(
                KeyboardButtonID.BTN_LEFT.value().toUInt()
            )
        )
    }
    // The middle-button switch follows the same seeding rule as the left one: it is read once and
    // not re-read when commandID changes.
    val midState = remember {
        mutableStateOf(
            pad.mTouchPadSettingData.commandID.contains(
                KeyboardButtonID.BTN_MIDDLE.value().toUInt()
            )
        )
    }
    // The right-button switch follows the same seeding rule as the left one: it is read once and
    // not re-read when commandID changes.
    val rightState = remember {
        mutableStateOf(
            pad.mTouchPadSettingData.commandID.contains(
                KeyboardButtonID.BTN_RIGHT.value().toUInt()
            )
        )
    }
    // The scroll bar switch starts from showScrollBar and afterwards changes only this local
    // state.
    val scrollBarState = remember { mutableStateOf(pad.mTouchPadSettingData.showScrollBar) }
    val scheme = MaterialTheme.colorScheme

    // The colour is set directly to the 6dp tonal tint and the shadow is turned off, so the card
    // stands out by tint alone.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = scheme.surfaceColorAtElevation(6.dp),
        tonalElevation = 6.dp,
        shadowElevation = 0.dp
    ) {
        // The height is capped at 520dp and the column scrolls. When the optional sections are
        // shown and the content is taller than that, it scrolls inside the card instead of
        // growing.
        Column(
            content = {
                TouchPadSettingsSectionHeader(
                    title = stringResource(R.string.gestures),
                    icon = Icons.Filled.TouchApp,
                    enabled = enable,
                    color = scheme.primary
                ) {
                    // The gesture switches read and write the detector's flags directly, with no
                    // local copy. Every onCheckedChange rechecks enable, so a change that arrives
                    // while the view is disabled is dropped.
                    TextSwitchView(
                        text = stringResource(id = R.string.one_finger_move),
                        checked = pad.mTouchPadGestureDetector.oneFingerMove,
                        height = 56.dp,
                        enabled = enable,
                        icon = Icons.Filled.Mouse,
                        color = scheme.primary,
                        onCheckedChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.oneFingerMove = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.one_finger_click),
                        checked = pad.mTouchPadGestureDetector.oneFingerClick,
                        height = 56.dp,
                        enabled = enable,
                        icon = Icons.Filled.TouchApp,
                        color = scheme.primary,
                        onCheckedChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.oneFingerClick = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.two_finger_scroll),
                        checked = pad.mTouchPadGestureDetector.twoFingerScroll,
                        height = 56.dp,
                        enabled = enable,
                        icon = Icons.Filled.Swipe,
                        color = scheme.primary,
                        onCheckedChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.twoFingerScroll = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.two_finger_right_click),
                        checked = pad.mTouchPadGestureDetector.twoFingerRightClick,
                        height = 56.dp,
                        enabled = enable,
                        icon = Icons.Filled.Mouse,
                        color = scheme.primary,
                        onCheckedChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.twoFingerRightClick = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.three_finger_drag),
                        checked = pad.mTouchPadGestureDetector.threeFingerDrag,
                        height = 56.dp,
                        enabled = enable,
                        icon = Icons.Filled.OpenWith,
                        color = scheme.primary,
                        onCheckedChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.threeFingerDrag = onTrue
                        }
                    )

                    TextSwitchView(
                        text = stringResource(id = R.string.one_finger_ltap_drag),
                        checked = pad.mTouchPadGestureDetector.oneFingerLongTapDrag,
                        height = 56.dp,
                        enabled = enable,
                        icon = Icons.Filled.OpenWith,
                        color = scheme.primary,
                        onCheckedChange = { onTrue ->
                            if (enable)
                                pad.mTouchPadGestureDetector.oneFingerLongTapDrag = onTrue
                        }
                    )
                }

                if (showButton) {
                    // The divider only goes in when the button section is shown, so the gestures
                    // section never ends with a stray rule.
                    Spacer(modifier = Modifier.height(4.dp))
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = scheme.onSurface.copy(alpha = 0.10f)
                    )

                    TouchPadSettingsSectionHeader(
                        title = stringResource(R.string.button),
                        icon = Icons.Filled.Mouse,
                        enabled = enable,
                        color = scheme.secondary
                    ) {
                        // The button switches update only their remembered state. Toggling one
                        // changes nothing in commandID in this view.
                        TextSwitchView(
                            text = stringResource(id = R.string.touchpad_left),
                            checked = leftState.value,
                            height = 56.dp,
                            enabled = enable,
                            icon = Icons.Filled.TouchApp,
                            color = scheme.secondary,
                            onCheckedChange = { onTrue ->
                                if (enable)
                                    leftState.value = onTrue
                            }
                        )

                        TextSwitchView(
                            text = stringResource(id = R.string.touchpad_mid),
                            checked = midState.value,
                            height = 56.dp,
                            enabled = enable,
                            icon = Icons.Filled.TouchApp,
                            color = scheme.secondary,
                            onCheckedChange = { onTrue ->
                                if (enable)
                                    midState.value = onTrue
                            }
                        )

                        TextSwitchView(
                            text = stringResource(id = R.string.touchpad_right),
                            checked = rightState.value,
                            height = 56.dp,
                            enabled = enable,
                            icon = Icons.Filled.TouchApp,
                            color = scheme.secondary,
                            onCheckedChange = { onTrue ->
                                if (enable)
                                    rightState.value = onTrue
                            }
                        )

                        // The scroll bar switch updates scrollBarState only. showScrollBar keeps
                        // its earlier value here.
                        TextSwitchView(
                            text = stringResource(id = R.string.scroll_bar),
                            checked = scrollBarState.value,
                            height = 56.dp,
                            enabled = enable,
                            icon = Icons.Filled.Swipe,
                            color = scheme.secondary,
                            onCheckedChange = { onTrue ->
                                if (enable)
                                    scrollBarState.value = onTrue
                            }
                        )
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))
                Divider(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = scheme.onSurface.copy(alpha = 0.10f)
                )

                TouchPadSettingsSectionHeader(
                    title = stringResource(id = R.string.rm_sensadjust_vip),
                    icon = Icons.Filled.OpenWith,
                    enabled = enable,
                    color = scheme.tertiary
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The field's text always comes from the stored sensitivity, formatted to
                        // two decimals, never from the raw keystrokes. Input that toFloatOrNull
                        // cannot parse, such as an empty field, is ignored, and the field shows
                        // the last stored value again.
                        OutlinedTextField(
                            modifier = Modifier
                                .width(92.dp)
                                .padding(end = 10.dp),
                            value = String.format("%.2f", pad.mTouchPadGestureDetector.sensitivity),
                            enabled = enable,
                            onValueChange = {
                                it.toFloatOrNull()?.let { value ->
                                    if (enable)
                                        // Typed values are clamped to the slider's range, so "2.5"
                                        // is stored as 1.8 and shown as "1.80", and "0.5" becomes
                                        // 0.80. These bounds must stay the same as valueRange
                                        // below.
                                        pad.mTouchPadGestureDetector.sensitivity = value.coerceIn(0.8f, 1.8f)
                                }
                            },
                            label = { Text(text = stringResource(id = R.string.sensitivity)) },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = scheme.tertiary,
                                cursorColor = scheme.tertiary,
                                focusedLabelColor = scheme.tertiary,
                                unfocusedLabelColor = scheme.onSurfaceVariant.copy(alpha = 0.85f)
                            ),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )

                        // The slider writes its value without clamping because valueRange already
                        // limits it to 0.8 to 1.8. weight(1f) lets it fill the row space left
                        // after the 92dp field.
                        Slider(
                            modifier = Modifier
                                .weight(1f)
                                .semantics { contentDescription = "sensitivity" },
                            enabled = enable,
                            value = pad.mTouchPadGestureDetector.sensitivity,
                            valueRange = 0.8f..1.8f,
                            onValueChange = {
                                if (enable)
                                    pad.mTouchPadGestureDetector.sensitivity = it
                            },
                            colors = SliderDefaults.colors(
                                activeTrackColor = scheme.tertiary,
                                thumbColor = scheme.tertiary
                            )
                        )
                    }
                }

                if (showComponent) {
                    // In this section the divider comes before the spacer, the reverse of the
                    // other sections, which gives the component frame its own top gap.
                    Divider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = scheme.onSurface.copy(alpha = 0.10f)
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // A click in the component frame is passed straight to the caller's
                    // onCompClick.
                    pad.MComponentFrameBuildView {
                        onCompClick()
                    }

                    Spacer(modifier = Modifier.height(10.dp))
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
    }
}
