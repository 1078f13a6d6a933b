package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.devices.Input

/**
 * Shows a grid of X360 controller inputs plus a dismiss button. It emits a header Row and a Column
 * with no wrapping container, so the caller's layout decides how the two are stacked. Each button
 * reports its input once, through onInput.
 */
@Composable
internal fun X360ControllerPickerContent(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.x360_controller))
        // Takes all width left over after the title, which pins the clear button to the right
        // edge.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = { onDialogDismiss() }) {
            Icon(imageVector = Icons.Default.Clear, contentDescription = "clear")
        }
    }

    // The header Row sits outside this scrolling Column, so the dismiss button stays in view while
    // the button grid scrolls.
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .padding(vertical = 6.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each row holds three buttons with weight 1f, so each gets a third of the row's width
        // whatever its label length. Six rows give 18 buttons in total.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A button's label is only display text. The value sent is the constant passed to
            // onInput, so changing a label leaves what the caller receives unchanged.
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_DPAD_UP, X360ControllerInput.XINPUT_GAMEPAD_DPAD_UP) },
                Modifier.weight(1f)
            ) {
                Text("UP")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.XINPUT_GAMEPAD_LEFT_SHOULDER,
                        X360ControllerInput.XINPUT_GAMEPAD_LEFT_SHOULDER
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("LB")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.XINPUT_GAMEPAD_RIGHT_SHOULDER,
                        X360ControllerInput.XINPUT_GAMEPAD_RIGHT_SHOULDER
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("RB")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_DPAD_DOWN, X360ControllerInput.XINPUT_GAMEPAD_DPAD_DOWN) },
                Modifier.weight(1f)
            ) {
                Text("DOWN")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.XINPUT_GAMEPAD_LEFT_THUMB,
                        X360ControllerInput.XINPUT_GAMEPAD_LEFT_THUMB
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("LS")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.XINPUT_GAMEPAD_RIGHT_THUMB,
                        X360ControllerInput.XINPUT_GAMEPAD_RIGHT_THUMB
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("RS")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_DPAD_LEFT, X360ControllerInput.XINPUT_GAMEPAD_DPAD_LEFT) },
                Modifier.weight(1f)
            ) {
                Text("<-")
            }
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_START, X360ControllerInput.XINPUT_GAMEPAD_START) },
                Modifier.weight(1f)
            ) {
                Text("START")
            }
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_A, X360ControllerInput.XINPUT_GAMEPAD_A) },
                Modifier.weight(1f)
            ) {
                Text("A")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_DPAD_RIGHT, X360ControllerInput.XINPUT_GAMEPAD_DPAD_RIGHT) },
                Modifier.weight(1f)
            ) {
                Text("->")
            }
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_BACK, X360ControllerInput.XINPUT_GAMEPAD_BACK) },
                Modifier.weight(1f)
            ) {
                Text("BACK")
            }
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_B, X360ControllerInput.XINPUT_GAMEPAD_B) },
                Modifier.weight(1f)
            ) {
                Text("B")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_GUIDE, X360ControllerInput.XINPUT_GAMEPAD_GUIDE) }, Modifier.weight(1f)) {
                Text("XBOX")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.RIGHT_THUMB_LEFT,
                        X360ControllerInput.RIGHT_THUMB_LEFT
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("RS←")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.RIGHT_THUMB_RIGHT,
                        X360ControllerInput.RIGHT_THUMB_RIGHT
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("RS→")
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Button(onClick = { onInput(X360ControllerInput.LEFT_TRIGGER, X360ControllerInput.LEFT_TRIGGER) }, Modifier.weight(1f)) {
                Text("LT")
            }
            Button(
                onClick = { onInput(X360ControllerInput.RIGHT_TRIGGER, X360ControllerInput.RIGHT_TRIGGER) },
                Modifier.weight(1f)
            ) {
                Text("RT")
            }
            Button(
                onClick = {
                    onInput(
                        X360ControllerInput.RIGHT_THUMB_UP,
                        X360ControllerInput.RIGHT_THUMB_UP
                    )
                },
                Modifier.weight(1f)
            ) {
                Text("RS↑")
            }
        }
    }
}
