/*
 * Builds a numeric keypad for a remote control as a Compose grid of InputButton calls, with five
 * weighted rows whose last two split into nested columns so that "+" and "Enter" take double
 * height and "0" double width. Each button gets a press input and a release input: a single
 * KeyboardInput pair, a list of KeyboardInputs for key combinations, or a HelperDeviceInput sent
 * only on release. The view holds no state of its own and forwards isPickerMode to every button
 * unchanged. A preview renders the keypad inside the app theme at a fixed desktop size.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.KeyboardInput

// KeyboardInput(action, HID usage code): action 0 presses the key, 1 releases it
@Composable
fun NumericKeysView(
    modifier: Modifier = Modifier,
    isPickerMode: Boolean = false
) {
    // The five rows have weights 1, 1, 1, 2 and 2, so the height is split into sevenths: in the
    // 360 dp preview each of the first three rows gets about 51.4 dp, and rows four and five get
    // about 102.9 dp each.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        //First line
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Both inputs use the same code, 83, and differ only in action, 0 for the press and 1
            // for the release, as in the comment above the function; every single-key button below
            // follows this same pairing.
            InputButton(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                downInput = KeyboardInput(0, 83),
                upInput = KeyboardInput(1, 83),
                text = "Num\nLock",
                isPickerMode = isPickerMode
            )
            // Unlike the keyboard keys, downInput is null and only upInput carries an input, a
            // HelperDeviceInput rather than a key code.
            InputButton(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                downInput = null,
                upInput = HelperDeviceInput(3),
                text = "Excel",
                isPickerMode = isPickerMode
            )
            // Here the modifier is passed by position rather than by name, and the label is read
            // through stringResource, so its text comes from the app's resources for the current
            // locale instead of a literal.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                downInput = null,
                upInput = HelperDeviceInput(7),
                text = stringResource(id = R.string.fk_key_calculator),
                isPickerMode = isPickerMode
            )
            // Key combinations use the plural downInputs and upInputs lists instead of single
            // inputs; every entry in the down list has action 0 and every entry in the up list has
            // action 1.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                downInputs = listOf(
                    KeyboardInput(0, 226),
                    KeyboardInput(0, 43)
                ),
                upInputs = listOf(
                    KeyboardInput(1, 226),
                    KeyboardInput(1, 43)
                ),
                text = stringResource(id = R.string.switcher),
                isPickerMode = isPickerMode
            )
        }
        //Second line
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // In the positional form the first KeyboardInput has action 0 and the second has
            // action 1, so they fill the press and release slots in that order.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 46),
                KeyboardInput(
                    1,
                    46
                ),
                text = "=", isPickerMode = isPickerMode
            )
            // Code 225 is first in the press list and last in the release list, so it stays held
            // for as long as 38 is down; swapping the release order would let 225 go up while 38
            // is still held.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                downInputs = listOf(
                    KeyboardInput(0, 225),
                    KeyboardInput(0, 38)
                ),
                upInputs = listOf(
                    KeyboardInput(1, 38),
                    KeyboardInput(1, 225)
                ),
                text = "(", isPickerMode = isPickerMode
            )
            // This uses the same bracketing as the button before it, with 225 wrapped around 39 on
            // both press and release.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                downInputs = listOf(
                    KeyboardInput(0, 225),
                    KeyboardInput(0, 39)
                ),
                upInputs = listOf(
                    KeyboardInput(1, 39),
                    KeyboardInput(1, 225)
                ),
                text = ")", isPickerMode = isPickerMode
            )
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 42),
                KeyboardInput(
                    1,
                    42
                ),
                text = "Backspace\n\u2190", isPickerMode = isPickerMode
            )
        }
        //Third line
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // This label also comes from a string resource, so only its text changes with locale
            // while the key code 41 stays fixed.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 41),
                KeyboardInput(1, 41),
                text = stringResource(id = R.string.tt_clear),
                isPickerMode = isPickerMode
            )
            // The operator keys use consecutive codes 84, 85 and 86 for "/", "*" and "-"; "+" (87)
            // and "Enter" (88) continue that run in the two tall rows below.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 84),
                KeyboardInput(1, 84),
                text = "/", isPickerMode = isPickerMode
            )
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 85),
                KeyboardInput(
                    1,
                    85
                ),
                text = "*", isPickerMode = isPickerMode
            )
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 86),
                KeyboardInput(1, 86),
                text = "-", isPickerMode = isPickerMode
            )
        }
        //Fourth line
        Row(
            modifier = Modifier
                .weight(2f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The left three columns of the tall rows sit in their own Column of weight 3 beside a
            // weight-1 key, so at the 800 dp preview width the Column gets 600 dp and the tall key
            // 200 dp. That keeps each column at 200 dp, lined up with the four-key rows above.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(3f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each inner row has weight 1 inside a Column that fills the double-height row, so
                // it gets half of about 102.9 dp, about 51.4 dp, the same height as the single
                // rows above.
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The labels pair each digit with a second legend on a new line; the codes run
                    // 95, 96, 97 for 7, 8, 9.
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 95),
                        KeyboardInput(1, 95),
                        text = "7\nHome", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 96),
                        KeyboardInput(1, 96),
                        text = "8\n\u2191", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 97),
                        KeyboardInput(1, 97),
                        text = "9\nPgUp", isPickerMode = isPickerMode
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The middle digit row continues the sequence with codes 92, 93 and 94 for 4,
                    // 5 and 6.
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 92),
                        KeyboardInput(1, 92),
                        text = "4\n\u2190", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 93),
                        KeyboardInput(1, 93),
                        text = "5", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 94),
                        KeyboardInput(1, 94),
                        text = "6\n\u2192", isPickerMode = isPickerMode
                    )
                }
            }
            // This key is a direct child of the weight-2 row and fills its height, so it spans
            // both inner rows, about 102.9 dp tall in the preview.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 87),
                KeyboardInput(1, 87),
                text = "+", isPickerMode = isPickerMode
            )
        }
        //Fifth line
        Row(
            modifier = Modifier
                .weight(2f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // This Column mirrors the one in the row above: it takes three quarters of the width
            // and splits its height evenly between two inner rows.
            Column(
                modifier = Modifier
                    .weight(3f)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 89),
                        KeyboardInput(1, 89),
                        text = "1\nEnd", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 90),
                        KeyboardInput(1, 90),
                        text = "2\n\u2193", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 91),
                        KeyboardInput(1, 91),
                        text = "3\nPgDn", isPickerMode = isPickerMode
                    )
                }
                Row(
                    modifier = Modifier.fillMaxHeight().weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // With weight 2 against weight 1 for "." the zero key takes two thirds of the
                    // 600 dp column, about 400 dp, spanning the width of two digit keys.
                    InputButton(
                        Modifier.weight(2f).fillMaxHeight(),
                        KeyboardInput(0, 98),
                        KeyboardInput(1, 98),
                        text = "0\nIns", isPickerMode = isPickerMode
                    )
                    InputButton(
                        Modifier.weight(1f).fillMaxHeight(),
                        KeyboardInput(0, 99),
                        KeyboardInput(
                            1,
                            99
                        ),
                        text = ".\nDel", isPickerMode = isPickerMode
                    )
                }
            }
            // Like "+" in the row above, Enter fills the full double-height row, so the two tall
            // keys stack in the right-hand column.
            InputButton(
                Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                KeyboardInput(0, 88),
                KeyboardInput(1, 88),
                text = "Enter", isPickerMode = isPickerMode
            )
        }
    }
}

/**
 * The device spec fixes an 800 by 360 dp canvas at 160 dpi; the sizes worked out in the comments
 * above assume this canvas.
 */
@Preview(device = "spec:id=reference_desktop,shape=Normal,width=800,height=360,unit=dp,dpi=160")
@Composable
fun NumericKeysPreview() {
    // The preview calls the view with its defaults, so isPickerMode is false and the modifier is
    // empty.
    PCRemoteAndroidTheme() {
        NumericKeysView()
    }
}
