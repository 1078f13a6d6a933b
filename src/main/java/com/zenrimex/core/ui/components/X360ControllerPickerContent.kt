/*
 * Shows a picker of X360 controller controls and reports the tapped one as a press and release
 * pair of X360ControllerInput values. X360ControllerPickerDialog frames
 * X360ControllerPickerContent in a Dialog and Surface, and the content draws a title row with a
 * clear icon over a scrollable grid of buttons. Each button hands its press value to a local
 * wrapper, which drops the second argument, builds the release with releaseOf and then calls the
 * caller's onInput. The press values come from private extension properties on
 * X360ControllerInput.Companion, which build a new object on every read. Tapping a control does
 * not close the dialog; only the caller's callbacks act on a pick.
 */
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
import androidx.compose.ui.window.Dialog
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import com.zenrimex.core.R
import com.zenrimex.devices.Input
import com.zenrimex.devices.X360ControllerInput

/**
 * Emits a header Row and a button Column as siblings with no container of their own, so the caller
 * must stack them, as X360ControllerPickerDialog does with a Column; onInput gets (press, release)
 * and onDialogDismiss is called only from the clear icon.
 */
@Composable
internal fun X360ControllerPickerContent(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit
) {
    // Each button passes its press twice; the up half is the matching release.
    val onInput: (Input, Input) -> Unit = { down, _ -> onInput(down, releaseOf(down as X360ControllerInput)) }
    // The Spacer with weight 1f takes all free width, which pushes the clear icon to the trailing
    // edge after the title.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(stringResource(R.string.x360_controller))
        Spacer(Modifier.weight(1f))
        // Only closes through the caller's callback and sends no input.
        IconButton(onClick = { onDialogDismiss() }) {
            Icon(imageVector = Icons.Default.Clear, contentDescription = "clear")
        }
    }

    // Padding comes before verticalScroll, so the padding stays fixed while the six rows of three
    // buttons scroll when the dialog is shorter than the grid.
    Column(
        Modifier
            .padding(horizontal = 12.dp)
            .padding(vertical = 6.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Every button gets weight 1f, so a row's three buttons split its width equally; in
            // the dialog that is at most 360dp minus 2 × 12dp padding = 336dp, or 112dp each.
            Button(
                onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_DPAD_UP, X360ControllerInput.XINPUT_GAMEPAD_DPAD_UP) },
                Modifier.weight(1f)
            ) {
                Text("UP")
            }
            // Shoulder and thumb buttons go through x360Button like the D-pad, so their release
            // only flips the action from 0 to 1.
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
            // The D-pad directions take the left column of the first four rows, in the order up,
            // down, left, right.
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
            // Trace: x360Button(12) gives (KEY_TYPE_BUTTON, 0, 12), and the wrapper pairs it with
            // releaseOf's (KEY_TYPE_BUTTON, 1, 12) before calling the caller.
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
            // The guide button is the only one in the first five rows whose press goes to the
            // caller with button number 10.
            Button(onClick = { onInput(X360ControllerInput.XINPUT_GAMEPAD_GUIDE, X360ControllerInput.XINPUT_GAMEPAD_GUIDE) }, Modifier.weight(1f)) {
                Text("XBOX")
            }
            // The right stick directions are axis values rather than buttons, so their release
            // resets the axis to 0 instead of changing the action.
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
            // Trace: (KEY_TYPE_TRIGGER_LEFT, 255) is sent with the release (KEY_TYPE_TRIGGER_LEFT,
            // 0), a full pull followed by letting go.
            Button(onClick = { onInput(X360ControllerInput.LEFT_TRIGGER, X360ControllerInput.LEFT_TRIGGER) }, Modifier.weight(1f)) {
                Text("LT")
            }
            Button(
                onClick = { onInput(X360ControllerInput.RIGHT_TRIGGER, X360ControllerInput.RIGHT_TRIGGER) },
                Modifier.weight(1f)
            ) {
                Text("RT")
            }
            // Only the up direction of the right stick's Y axis is offered, as +32767 on
            // KEY_TYPE_JOYSTICK_RIGHT_Y.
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

// The presses the picker offers, as X360ControllerInput(keyType, action, value): buttons use key
// type 0 with the XInput button number, triggers are pressed fully (255), stick directions go to
// the end of their axis.
private fun x360Button(button: Int) = X360ControllerInput(X360ControllerInput.KEY_TYPE_BUTTON, 0, button)
/**
 * These are getters, not stored values, so each button click builds a new press object; being
 * private, they are visible only inside this file.
 */
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_DPAD_UP get() = x360Button(0)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_DPAD_DOWN get() = x360Button(1)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_DPAD_LEFT get() = x360Button(2)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_DPAD_RIGHT get() = x360Button(3)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_START get() = x360Button(4)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_BACK get() = x360Button(5)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_LEFT_THUMB get() = x360Button(6)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_RIGHT_THUMB get() = x360Button(7)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_LEFT_SHOULDER get() = x360Button(8)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_RIGHT_SHOULDER get() = x360Button(9)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_GUIDE get() = x360Button(10)
/**
 * The numbers used are 0 to 10, then 12 and 13, and each is passed on unchanged as the value that
 * releaseOf copies into the release.
 */
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_A get() = x360Button(12)
private val X360ControllerInput.Companion.XINPUT_GAMEPAD_B get() = x360Button(13)
/**
 * Triggers use the two-argument constructor with no button number, and the value 255 marks a full
 * pull; releaseOf sends the same key type with 0.
 */
private val X360ControllerInput.Companion.LEFT_TRIGGER
    get() = X360ControllerInput(X360ControllerInput.KEY_TYPE_TRIGGER_LEFT, 255)
private val X360ControllerInput.Companion.RIGHT_TRIGGER
    get() = X360ControllerInput(X360ControllerInput.KEY_TYPE_TRIGGER_RIGHT, 255)
/**
 * This is -Short.MAX_VALUE, that is -32767 rather than Short.MIN_VALUE's -32768, so left and right
 * reach the same distance of 32767 from the center.
 */
private val X360ControllerInput.Companion.RIGHT_THUMB_LEFT
    get() = X360ControllerInput(X360ControllerInput.KEY_TYPE_JOYSTICK_RIGHT_X, -Short.MAX_VALUE.toInt())
/**
 * 32767, the largest value a Short holds, puts the right stick fully to the right on its X axis.
 */
private val X360ControllerInput.Companion.RIGHT_THUMB_RIGHT
    get() = X360ControllerInput(X360ControllerInput.KEY_TYPE_JOYSTICK_RIGHT_X, Short.MAX_VALUE.toInt())
private val X360ControllerInput.Companion.RIGHT_THUMB_UP
    get() = X360ControllerInput(X360ControllerInput.KEY_TYPE_JOYSTICK_RIGHT_Y, Short.MAX_VALUE.toInt())

/**
 * A button is released with action 1; a trigger or stick axis goes back to 0.
 */
private fun releaseOf(down: X360ControllerInput): X360ControllerInput =
    if (down.keyType == X360ControllerInput.KEY_TYPE_BUTTON) X360ControllerInput(down.keyType, 1, down.value)
    else X360ControllerInput(down.keyType, 0)

/**
 * Frames X360ControllerPickerContent in a dialog, like the other input pickers.
 */
@Composable
fun X360ControllerPickerDialog(
    onDialogDismiss: () -> Unit,
    onInput: (Input, Input) -> Unit,
) {
    // A back press or a tap outside the dialog goes to the same onDialogDismiss as the clear icon.
    Dialog(onDismissRequest = { onDialogDismiss() }) {
        // widthIn caps the card at 360dp but lets it shrink on narrow screens, and the 30dp
        // corners shape the Surface.
        Surface(
            modifier = Modifier.widthIn(max = 360.dp),
            shape = RoundedCornerShape(30.dp)
        ) {
            // The Column stacks the header Row above the button grid; without it, the content's
            // two sibling layouts would be placed over each other.
            Column {
                // Both callbacks are passed through unchanged, so picking a control leaves the
                // dialog open until the caller acts on the input.
                X360ControllerPickerContent(onDialogDismiss, onInput)
            }
        }
    }
}
