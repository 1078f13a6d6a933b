package com.zenrimex.core.ui.components

import android.content.Context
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.TextSwitchView

// Content of the background touch pad's settings column: the enable switch, and,
// when a pad is present, the gesture and sensitivity sections.
@Composable
fun MCBackgroundTouchPadBuildViewContent(
    list: SnapshotStateList<Any>,
    editable: Boolean,
    checked: Boolean,
    pad: MCBackgroundTouchPad?,
    context: Context,
    scheme: androidx.compose.material3.ColorScheme
) {
    // The height is capped at 520dp and the rest scrolls, so long settings stay inside the column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The enable switch is always shown, even when pad is null. Its handler is rebuilt
        // whenever editable, list or context changes.
        TextSwitchView(
            text = stringResource(R.string.enable),
            checked = checked,
            height = 56.dp,
            iconVector = Icons.Filled.TouchApp,
            editable = editable,
            accentColor = scheme.primary,
            onCheckedChange = remember(editable, list, context) {
                { newChecked: Boolean -> onEnableToggle(editable, list, context, newChecked) }
            }
        )
        // The gesture and sensitivity sections depend on the pad's detector, so they appear only
        // when a pad is present.
        if (pad != null) {
            // All switches and the sensitivity controls below read and write this one detector, so
            // its fields are the only state these settings hold.
            val detector = pad.mTouchPadGestureDetector

            Spacer(Modifier.height(4.dp))
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = scheme.onSurface.copy(alpha = 0.1f)
            )

            // The gesture switches each map one-to-one to a detector flag. Adding a gesture here
            // means adding a matching field on the detector.
            TouchPadSettingsSectionHeader(
                title = stringResource(R.string.gestures),
                icon = Icons.Filled.TouchApp,
                editable = editable,
                accentColor = scheme.primary
            ) {
                // Each handler is remembered with editable and detector as keys, so a change to
                // either builds a new lambda instead of keeping one that captured an old editable
                // flag. The editable check inside repeats the switch's own editable flag, so the
                // detector is not written while editing is off.
                TextSwitchView(
                    text = stringResource(R.string.one_finger_move),
                    checked = detector.oneFingerMove,
                    height = 56.dp,
                    iconVector = Icons.Filled.Mouse,
                    editable = editable,
                    accentColor = scheme.primary,
                    onCheckedChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.oneFingerMove = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.one_finger_click),
                    checked = detector.oneFingerClick,
                    height = 56.dp,
                    iconVector = Icons.Filled.TouchApp,
                    editable = editable,
                    accentColor = scheme.primary,
                    onCheckedChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.oneFingerClick = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.two_finger_scroll),
                    checked = detector.twoFingerScroll,
                    height = 56.dp,
                    iconVector = Icons.Filled.Swipe,
                    editable = editable,
                    accentColor = scheme.primary,
                    onCheckedChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.twoFingerScroll = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.two_finger_right_click),
                    checked = detector.twoFingerRightClick,
                    height = 56.dp,
                    iconVector = Icons.Filled.Mouse,
                    editable = editable,
                    accentColor = scheme.primary,
                    onCheckedChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.twoFingerRightClick = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.three_finger_drag),
                    checked = detector.threeFingerDrag,
                    height = 56.dp,
                    iconVector = Icons.Filled.OpenWith,
                    editable = editable,
                    accentColor = scheme.primary,
                    onCheckedChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.threeFingerDrag = newValue
                        }
                    }
                )
                TextSwitchView(
                    text = stringResource(R.string.one_finger_ltap_drag),
                    checked = detector.oneFingerLongTapDrag,
                    height = 56.dp,
                    iconVector = Icons.Filled.OpenWith,
                    editable = editable,
                    accentColor = scheme.primary,
                    onCheckedChange = remember(editable, detector) {
                        { newValue: Boolean ->
                            if (editable) detector.oneFingerLongTapDrag = newValue
                        }
                    }
                )
            }

            Spacer(Modifier.height(4.dp))
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = scheme.onSurface.copy(alpha = 0.1f)
            )

            // The sensitivity section uses the tertiary accent, set apart from the primary accent
            // used by the gestures section.
            TouchPadSettingsSectionHeader(
                title = stringResource(R.string.rm_sensadjust_vip),
                icon = Icons.Filled.OpenWith,
                editable = editable,
                accentColor = scheme.tertiary
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The field text is always rebuilt from detector.sensitivity rather than kept
                    // as typed, so rejected input snaps back on recomposition. For example, 1.234
                    // shows as "1.23".
                    val sensitivityString = "%.2f".format(detector.sensitivity)
                    OutlinedTextField(
                        value = sensitivityString,
                        onValueChange = remember(editable, detector) {
                            { value: String ->
                                if (editable) {
                                    // A null parse, as for an empty field or a lone "-", leaves
                                    // sensitivity unchanged. Parsed values are clamped to the
                                    // slider's 0.8..1.8 range, so typing "5" stores 1.8 and "0.1"
                                    // stores 0.8.
                                    value.toFloatOrNull()?.let { f ->
                                        detector.sensitivity = f.coerceIn(0.8f, 1.8f)
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .width(92.dp)
                            .padding(end = 10.dp),
                        enabled = editable,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        label = { },
                        colors = OutlinedTextFieldDefaults.colors(
                            cursorColor = scheme.tertiary,
                            focusedBorderColor = scheme.tertiary,
                            focusedLabelColor = scheme.tertiary,
                            unfocusedLabelColor = scheme.onSurfaceVariant.copy(alpha = 0.85f)
                        ),
                        shape = RoundedCornerShape(14.dp)
                    )
                    // Shares sensitivity with the text field above. Its valueRange matches the
                    // field's clamp, so both controls stay within 0.8..1.8. steps = 0 gives a
                    // continuous slider.
                    Slider(
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "sensitivity" },
                        enabled = editable,
                        value = detector.sensitivity,
                        onValueChange = remember(editable, detector) {
                            { newValue: Float ->
                                if (editable) detector.sensitivity = newValue
                            }
                        },
                        valueRange = 0.8f..1.8f,
                        steps = 0,
                        colors = SliderDefaults.colors(
                            thumbColor = scheme.tertiary,
                            activeTrackColor = scheme.tertiary
                        )
                    )
                }
            }
        }

        // Trailing space after the last section, whether or not a pad is shown.
        Spacer(Modifier.height(10.dp))
    }
}
