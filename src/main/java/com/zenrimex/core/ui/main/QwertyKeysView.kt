/*
 * Draws a full on-screen PC keyboard as seven rows of InputButton keys. Each key is built from two
 * KeyboardInput values that share one key code and differ only in their first argument (0 and 1).
 * Every Row takes an equal share of the height, and keys share each row's width by weight, so
 * adding or removing a key resizes its neighbours. The key codes follow the existing comments:
 * letters run from 4 for A to 29 for Z, and digits run from 30 for 1 to 39 for 0, so the QWERTY
 * order on screen is not the numeric order. isPickerMode is passed unchanged to every key, and
 * QwertyKeysPreview renders the view with its defaults inside the app theme.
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
import com.zenrimex.devices.KeyboardInput

/**
 * The caller's modifier is applied only to the outer Column; every row and key builds its own
 * Modifier from scratch, so nothing the caller sets reaches the keys directly. isPickerMode
 * defaults to false and is forwarded as-is to all keys, with no branching on it here.
 */
@Composable
fun QwertyKeysView(modifier: Modifier = Modifier, isPickerMode: Boolean = false) {
    // The caller's modifier comes before fillMaxSize, so any size limits the caller sets still
    // bound the keyboard, and the Column then fills whatever space is left inside them.
    Column(
        modifier = modifier.fillMaxSize()
    ) {
        // This weight belongs to the Column's scope and sizes the row vertically. All seven rows
        // use weight 1f, so each gets one seventh of the height; for example, a 700 px tall
        // keyboard gives every row 100 px, whatever its key count.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight here comes from RowScope, so this Modifier has to be built inside the Row
            // lambda. That is why each row declares its own copy instead of sharing one at the
            // top. One value can be reused by every key in the row because a Modifier chain is
            // immutable. With the 8 keys of this row, each key gets one eighth of the width.
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()

            // Each key in this view passes the same code in both KeyboardInput values, with 0 and
            // 1 as first arguments. A new key should follow the same pattern so it matches the
            // others.
            InputButton(
                weightModifier,
                KeyboardInput(0, 41), // Escape
                KeyboardInput(1, 41), // Escape
                text = "Esc",
                isPickerMode = isPickerMode
            )
            // Symbol labels put the shifted character on the first line and the unshifted one
            // below it, separated by "\n". Here "~\n`" shows ~ above `.
            InputButton(
                weightModifier,
                KeyboardInput(0, 53), // `~
                KeyboardInput(1, 53), // `~
                text = "~\n`",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 45), // -_
                KeyboardInput(1, 45), // -_
                text = "_\n-",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 46), // =+
                KeyboardInput(1, 46), // =+
                text = "+\n=",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 47), // [{
                KeyboardInput(1, 47), // [{
                text = "{\n[",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 48), // ]}
                KeyboardInput(1, 48), // ]}
                text = "}\n]",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 76), // Del
                KeyboardInput(1, 76), // Del
                text = "Del",
                isPickerMode = isPickerMode
            )
            // This label spans three lines, the most of any key, so it needs the most height
            // inside a row that is one seventh of the keyboard.
            InputButton(
                weightModifier,
                KeyboardInput(0, 42), // BackSpace
                KeyboardInput(1, 42), // BackSpace
                text = "Back\nSpace\n←",
                isPickerMode = isPickerMode
            )
        }

        // This row holds 10 keys against 8 in the first row, so each key here gets one tenth of
        // the width and is narrower than the keys above it.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()

            // Digit codes rise from 30 for 1 to 38 for 9, and 0 comes last at 39, matching its
            // place at the right end of the row.
            InputButton(
                weightModifier,
                KeyboardInput(0, 30), // 1!
                KeyboardInput(1, 30), // 1!
                text = "!\n1",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 31), // "@2"
                KeyboardInput(1, 31), // "@2"
                text = "@\n2",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 32), // #3
                KeyboardInput(1, 32), // #3
                text = "#\n3",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 33), // $4
                KeyboardInput(1, 33), // $4
                text = "$\n4",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 34), // %5
                KeyboardInput(1, 34), // %5
                text = "%\n5",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 35), // ^6
                KeyboardInput(1, 35), // ^6
                text = "^\n6",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 36), // &7
                KeyboardInput(1, 36), // &7
                text = "&\n7",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 37), // *8
                KeyboardInput(1, 37), // *8
                text = "*\n8",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 38), // (9
                KeyboardInput(1, 38), // (9
                text = "(\n9",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 39), // )0
                KeyboardInput(1, 39), // )0
                text = ")\n0",
                isPickerMode = isPickerMode
            )
        }

        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()

            // Letter codes go up in alphabetical order from A at 4, so Q, the 17th letter, is 4 +
            // 16 = 20. That is why the codes in this row jump around instead of counting up from
            // left to right.
            InputButton(
                weightModifier,
                KeyboardInput(0, 20),// Q
                KeyboardInput(1, 20),// Q
                text = "Q",
                isPickerMode = isPickerMode
            )

            InputButton(
                weightModifier,
                KeyboardInput(0, 26), //W
                KeyboardInput(1, 26), //W
                text = "W",
                isPickerMode = isPickerMode
            )
            // E is the 5th letter, giving 4 + 4 = 8, the lowest code in this row.
            InputButton(
                weightModifier,
                KeyboardInput(0, 8), // E
                KeyboardInput(1, 8), // E
                text = "E",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 21), // R
                KeyboardInput(1, 21), // R
                text = "R",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 23), // T
                KeyboardInput(1, 23), // T
                text = "T",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 28), // Y
                KeyboardInput(1, 28), // Y
                text = "Y",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 24), // U
                KeyboardInput(1, 24), // U
                text = "U",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 12), // I
                KeyboardInput(1, 12), // I
                text = "I",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 18), // O
                KeyboardInput(1, 18), // O
                text = "O",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 19), // P
                KeyboardInput(1, 19), // P
                text = "P",
                isPickerMode = isPickerMode
            )
        }

        // This row puts Tab in front of the A to L letters, giving 10 keys at one tenth of the
        // width each.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()

            InputButton(
                weightModifier,
                KeyboardInput(0, 43),// Tab
                KeyboardInput(1, 43),// Tab
                text = "Tab",
                isPickerMode = isPickerMode
            )
            // A holds the lowest letter code, 4; every other letter is 4 plus its zero-based
            // position in the alphabet.
            InputButton(
                weightModifier,
                KeyboardInput(0, 4), // A
                KeyboardInput(1, 4), // A
                text = "A",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 22), // S
                KeyboardInput(1, 22), // S
                text = "S",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 7), // D
                KeyboardInput(1, 7), // D
                text = "D",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 9), // F
                KeyboardInput(1, 9), // F
                text = "F",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 10), // G
                KeyboardInput(1, 10), // G
                text = "G",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 11), // H
                KeyboardInput(1, 11), // H
                text = "H",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 13), // J
                KeyboardInput(1, 13), // J
                text = "J",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 14), // K
                KeyboardInput(1, 14), // K
                text = "K",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 15), // L
                KeyboardInput(1, 15), // L
                text = "L",
                isPickerMode = isPickerMode
            )
        }

        // This row has 8 keys at weight 1f plus Enter at weight 2f, a total weight of 10.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()

            // Caps Lock uses code 57 and sits on the same row as the letters Z to M.
            InputButton(
                weightModifier,
                KeyboardInput(0, 57), // CapsLock
                KeyboardInput(1, 57), // CapsLock
                text = "Caps\nLock",
                isPickerMode = isPickerMode
            )

            // Z is the 26th letter, giving 4 + 25 = 29, the highest letter code.
            InputButton(
                weightModifier,
                KeyboardInput(0, 29), // Z
                KeyboardInput(1, 29), // Z
                text = "Z",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 27), // X
                KeyboardInput(1, 27), // X
                text = "X",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 6), // C
                KeyboardInput(1, 6), // C
                text = "C",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 25), // V
                KeyboardInput(1, 25), // V
                text = "V",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 5), // B
                KeyboardInput(1, 5), // B
                text = "B",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 17), // N
                KeyboardInput(1, 17), // N
                text = "N",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 16), // M
                KeyboardInput(1, 16), // M
                text = "M",
                isPickerMode = isPickerMode
            )
            // Enter builds its own Modifier instead of using weightModifier because it needs
            // weight 2f. With a total weight of 10 in this row, Enter takes 2/10 = 20% of the
            // width and each of the other 8 keys takes 10%.
            InputButton(
                Modifier
                    .weight(2f)
                    .fillMaxHeight(),
                KeyboardInput(0, 40), // Enter
                KeyboardInput(1, 40), // Enter
                text = "Enter",
                isPickerMode = isPickerMode
            )
        }

        // This row has 9 keys at weight 1f, so each takes one ninth of the width. The Up arrow
        // sits between the period key and the slash key.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
            // The modifier keys use codes 224 to 231 in two groups of four: left Ctrl 224, Shift
            // 225, Alt 226, Super 227. Each right-hand key is its left-hand partner plus 4, so
            // right Shift is 225 + 4 = 229.
            InputButton(
                weightModifier,
                KeyboardInput(0, 225), // Left Shift
                KeyboardInput(1, 225), // Left Shift
                text = "Shift",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 51), // ;:
                KeyboardInput(1, 51), // ;:
                text = ":\n;",
                isPickerMode = isPickerMode
            )
            // The label escapes the double quote as \" and the backslash on the next key as \\, so
            // each shows as one character on the first or second line.
            InputButton(
                weightModifier,
                KeyboardInput(0, 52), // '"
                KeyboardInput(1, 52), // '"
                text = "\"\n'",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 49), // \|
                KeyboardInput(1, 49), // \|
                text = "|\n\\",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 54), // ,<
                KeyboardInput(1, 54), // ,<
                text = "<\n,",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 55), // .>
                KeyboardInput(1, 55), // .>
                text = ">\n.",
                isPickerMode = isPickerMode
            )
            //up
            InputButton(
                weightModifier,
                KeyboardInput(0, 82), // Up
                KeyboardInput(1, 82), // Up
                text = "↑",
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 56), // /
                KeyboardInput(1, 56), // /
                text = "?\n/",
                isPickerMode = isPickerMode
            )
            // Both Shift keys show the same text, so on screen only their position tells them
            // apart. Their codes differ: 225 on the left and 229 on the right.
            InputButton(
                weightModifier,
                KeyboardInput(0, 229), // Right Shift
                KeyboardInput(1, 229), // Right Shift
                text = "Shift",
                isPickerMode = isPickerMode
            )
        }

        // The bottom row has 10 keys, all at weight 1f. It holds Ctrl, Super, Alt, Space, the
        // right-hand Alt and Super, the Left, Down and Right arrows, and the right-hand Ctrl.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // The arrow codes used in this view are 79 Right, 80 Left, 81 Down and 82 Up. Up is
            // placed in the row above so that it sits over the Left, Down and Right keys of this
            // row.
            val weightModifier = Modifier
                .weight(1f)
                .fillMaxHeight()
            InputButton(
                weightModifier,
                KeyboardInput(0, 224), // LeftCtrl
                KeyboardInput(1, 224), // LeftCtrl
                text = "Ctrl",
                isPickerMode = isPickerMode
            )
            // The Super keys pass a drawable through the icon parameter instead of text. Both
            // Super keys use the same drawable.
            InputButton(
                weightModifier,
                KeyboardInput(0, 227), // LeftSuper
                KeyboardInput(1, 227), // LeftSuper
                icon = R.drawable.windows,
                isPickerMode = isPickerMode
            )
            InputButton(
                weightModifier,
                KeyboardInput(0, 226), // LeftAlt
                KeyboardInput(1, 226), // LeftAlt
                text = "Alt",
                isPickerMode = isPickerMode
            )
            // Space gets weight 1f like its neighbours, so it is no wider than any other key here,
            // one tenth of the row. Its label is the only one read through stringResource, which
            // is why it is looked up during composition and follows the app's string resources
            // instead of a fixed literal.
            InputButton(
                weightModifier,
                KeyboardInput(0, 44), // Space
                KeyboardInput(1, 44), // Space
                text = stringResource(id = R.string.keys_space),
                isPickerMode = isPickerMode
            )
            // The right-hand Alt uses code 230, which is the left Alt code 226 plus 4, with the
            // same "Alt" label.
            InputButton(
                weightModifier,
                KeyboardInput(0, 230), // RightAlt
                KeyboardInput(1, 230), // RightAlt
                text = "Alt",
                isPickerMode = isPickerMode
            )
            // The right-hand Super uses code 231, which is 227 plus 4, and shows the same drawable
            // as the left Super key.
            InputButton(
                weightModifier,
                KeyboardInput(0, 231), // RightSuper
                KeyboardInput(1, 231), // RightSuper
                icon = R.drawable.windows,
                isPickerMode = isPickerMode
            )
            //left
            InputButton(
                weightModifier,
                KeyboardInput(0, 80), // Left
                KeyboardInput(1, 80), // Left
                text = "←",
                isPickerMode = isPickerMode
            )
            //down
            InputButton(
                weightModifier,
                KeyboardInput(0, 81), // Down
                KeyboardInput(1, 81), // Down
                text = "↓",
                isPickerMode = isPickerMode
            )
            //right
            InputButton(
                weightModifier,
                KeyboardInput(0, 79), // Right
                KeyboardInput(1, 79), // Right
                text = "→",
                isPickerMode = isPickerMode
            )
            // The right-hand Ctrl closes the row with code 228, which is the left Ctrl code 224
            // plus 4.
            InputButton(
                weightModifier,
                KeyboardInput(0, 228), // RightCtrl
                KeyboardInput(1, 228), // RightCtrl
                text = "Ctrl",
                isPickerMode = isPickerMode
            )
        }
    }
}

/**
 * The preview relies on the default arguments, so it shows the keyboard with isPickerMode false
 * and a size set only by the preview canvas.
 */
@Preview(showBackground = true)
@Composable
fun QwertyKeysPreview() {
    // Wrapping the view in the app theme gives the preview the same colours and type the keys get
    // at runtime, instead of the Compose defaults.
    PCRemoteAndroidTheme {
        QwertyKeysView()
    }
}
