/*
 * Sends what the user types into an off-screen, focused text field to MComponent.keyboard as USB
 * HID keyboard usages, and draws a toolbar of modifier buttons that hold a key down while pressed.
 * Key events from the field go to onKeyEvent, which maps Android key codes to usages and sends
 * only keys with no character, plus Tab. Typed characters arrive through onValueChange, which uses
 * getKeyboardHIDUsageFromChar for a single character and ZenrimexKeyboard.pastTxt for anything
 * that map can't cover. All sending runs in coroutines on Dispatchers.IO from the composable's
 * remembered scope. RemoteKeyboardToolBar positions its PressUpButtons from a keyboard height the
 * caller keeps in a MutableState.
 */
package com.zenrimex.core.ui.main

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.devices.ZenrimexKeyboard
import com.zenrimex.utilities.HelperClass
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Input only reaches the host while this stays in the composition. Focus is requested once when it
 * enters, and leaving cancels the rememberCoroutineScope scope, which also cancels any send still
 * waiting in its delay.
 */
@Composable
fun InvisibleTextFieldForRemoteKeyboard() {
    // txt is never written, so the field's value stays empty. Each onValueChange therefore carries
    // only what was just entered: typing 'q' gives "q", not the text typed so far.
    val txt by remember { mutableStateOf("") }

    val coroutineScope = rememberCoroutineScope()

    // Remembered so the same requester stays attached to the field across recompositions; the
    // LaunchedEffect at the end uses it.
    val myFocusRequester = remember {
        FocusRequester()
    }
    //to provide a hidden TextField for remote keyboard

    val onKeyEvent = remember(coroutineScope) {
        { ev: KeyEvent ->
            val event = ev.nativeKeyEvent
            Log.e("ds", "onKeyEvent $ev" )
            // Only the release sends anything; the press branch is empty, so each
            // press-and-release pair sends at most once.
            when (event.action) {
                android.view.KeyEvent.ACTION_DOWN -> {

                }
                android.view.KeyEvent.ACTION_UP -> {
                    // Running on Dispatchers.IO lets the handler return at once, so the keyboard
                    // calls and the delay never block the UI thread.
                    coroutineScope.launch(Dispatchers.IO) {
                        // Set by the mapping itself for keys whose character needs Shift (At,
                        // Pound), or later from the event's meta state.
                        var useShift = false
                        // Yields the HID usage, or -1 for key codes with no branch. Letters and
                        // digits 1-9 come from contiguous ranges: KEYCODE_C is two past KEYCODE_A,
                        // giving 0x04 + 2 = 0x06, and KEYCODE_3 gives 0x1E + 2 = 0x20. Android
                        // puts KEYCODE_0 before KEYCODE_1, while its usage 0x27 follows '9', so 0
                        // needs its own branch.
                        val usbKeyboardHIDUsage = when (event.keyCode) {
                            in android.view.KeyEvent.KEYCODE_A..android.view.KeyEvent.KEYCODE_Z ->
                                event.keyCode - android.view.KeyEvent.KEYCODE_A + 0x04
                            in android.view.KeyEvent.KEYCODE_1..android.view.KeyEvent.KEYCODE_9 ->
                                event.keyCode - android.view.KeyEvent.KEYCODE_1 + 0x1E
                            android.view.KeyEvent.KEYCODE_0 ->
                                0x27
                            android.view.KeyEvent.KEYCODE_DEL ->
                                0x2A
                            android.view.KeyEvent.KEYCODE_ENTER ->
                                0x28
                            android.view.KeyEvent.KEYCODE_TAB ->
                                0x2B
                            android.view.KeyEvent.KEYCODE_SPACE ->
                                0x2C
                            // Left Shift, Alt and Ctrl map to 0xE1, 0xE2 and 0xE0, the same values
                            // the toolbar buttons hold. Right-hand modifiers have no branch and
                            // yield -1, so they are never sent.
                            android.view.KeyEvent.KEYCODE_SHIFT_LEFT -> {
                                0xE1
                            }
                            android.view.KeyEvent.KEYCODE_ALT_LEFT -> {
                                0xE2
                            }
                            android.view.KeyEvent.KEYCODE_MINUS -> {
                                0x2D
                            }
                            android.view.KeyEvent.KEYCODE_EQUALS -> {
                                0x2E
                            }
                            android.view.KeyEvent.KEYCODE_LEFT_BRACKET -> {
                                0x2F
                            }
                            android.view.KeyEvent.KEYCODE_RIGHT_BRACKET -> {
                                0x30
                            }
                            android.view.KeyEvent.KEYCODE_BACKSLASH -> {
                                0x31
                            }
                            android.view.KeyEvent.KEYCODE_SEMICOLON -> {
                                0x33
                            }
                            android.view.KeyEvent.KEYCODE_APOSTROPHE -> {
                                0x34
                            }
                            // Shift plus the '2' usage 0x1F, the same pair
                            // getKeyboardHIDUsageFromChar gives for '@'.
                            android.view.KeyEvent.KEYCODE_AT -> {
                                useShift = true
                                0x1F
                            }
                            // Shares 0x57 with KEYCODE_NUMPAD_ADD, just as KEYCODE_STAR shares
                            // 0x55 with KEYCODE_NUMPAD_MULTIPLY, so both keys in each pair reach
                            // the host as one key.
                            android.view.KeyEvent.KEYCODE_PLUS -> {
                                0x57
                            }
                            android.view.KeyEvent.KEYCODE_STAR -> {
                                0x55
                            }
                            // Shift plus the '3' usage 0x20, matching '#' in
                            // getKeyboardHIDUsageFromChar.
                            android.view.KeyEvent.KEYCODE_POUND -> {
                                useShift = true
                                0x20
                            }
                            android.view.KeyEvent.KEYCODE_COMMA -> {
                                0x36
                            }
                            android.view.KeyEvent.KEYCODE_PERIOD -> {
                                0x37
                            }
                            android.view.KeyEvent.KEYCODE_SLASH -> {
                                0x38
                            }
                            android.view.KeyEvent.KEYCODE_GRAVE -> {
                                0x35
                            }
                            android.view.KeyEvent.KEYCODE_INSERT -> {
                                0x49
                            }
                            android.view.KeyEvent.KEYCODE_PAGE_UP -> {
                                0x4B
                            }
                            android.view.KeyEvent.KEYCODE_PAGE_DOWN -> {
                                0x4E
                            }
                            android.view.KeyEvent.KEYCODE_ESCAPE -> {
                                0x29
                            }
                            android.view.KeyEvent.KEYCODE_CTRL_LEFT -> {
                                0xE0
                            }
                            android.view.KeyEvent.KEYCODE_CAPS_LOCK -> {
                                0x39
                            }
                            android.view.KeyEvent.KEYCODE_SCROLL_LOCK -> {
                                0x47
                            }

                            android.view.KeyEvent.KEYCODE_BREAK -> {
                                0x48
                            }

                            android.view.KeyEvent.KEYCODE_SYSRQ -> {
                                0x46
                            }

                            // F1 to F12 take the consecutive usages 0x3A to 0x45, written out one
                            // branch each.
                            android.view.KeyEvent.KEYCODE_F1 -> {
                                0x3A
                            }
                            android.view.KeyEvent.KEYCODE_F2 -> {
                                0x3B
                            }
                            android.view.KeyEvent.KEYCODE_F3 -> {
                                0x3C
                            }
                            android.view.KeyEvent.KEYCODE_F4 -> {
                                0x3D
                            }
                            android.view.KeyEvent.KEYCODE_F5 -> {
                                0x3E
                            }
                            android.view.KeyEvent.KEYCODE_F6 -> {
                                0x3F
                            }
                            android.view.KeyEvent.KEYCODE_F7 -> {
                                0x40
                            }
                            android.view.KeyEvent.KEYCODE_F8 -> {
                                0x41
                            }
                            android.view.KeyEvent.KEYCODE_F9 -> {
                                0x42
                            }
                            android.view.KeyEvent.KEYCODE_F10 -> {
                                0x43
                            }
                            android.view.KeyEvent.KEYCODE_F11 -> {
                                0x44
                            }
                            android.view.KeyEvent.KEYCODE_F12 -> {
                                0x45
                            }

                            // In the keypad range just below, KEYCODE_NUMPAD_5 gives 5 - 1 + 0x59
                            // = 0x5D. NUMPAD_0 has its own branch because its usage 0x62 comes
                            // after the 9 key's, not before the 1 key's.
                            android.view.KeyEvent.KEYCODE_NUM_LOCK -> {
                                0x53
                            }

                            in android.view.KeyEvent.KEYCODE_NUMPAD_1..android.view.KeyEvent.KEYCODE_NUMPAD_9 ->
                                event.keyCode - android.view.KeyEvent.KEYCODE_NUMPAD_1 + 0x59
                            android.view.KeyEvent.KEYCODE_NUMPAD_DIVIDE -> {
                                0x54
                            }
                            android.view.KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> {
                                0x55
                            }
                            android.view.KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> {
                                0x56
                            }
                            android.view.KeyEvent.KEYCODE_NUMPAD_ADD -> {
                                0x57
                            }
                            android.view.KeyEvent.KEYCODE_NUMPAD_DOT -> {
                                0x63
                            }
                            android.view.KeyEvent.KEYCODE_NUMPAD_0 -> {
                                0x62
                            }
                            android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                0x58
                            }
                            else -> -1
                        }

                        // The text field handles a key before this handler and types its
                        // character on the press, and onValueChange sends that character, so
                        // only keys without a character, and Tab, which onValueChange can't send,
                        // are sent here.
                        if (usbKeyboardHIDUsage != -1 && (event.unicodeChar == 0 || event.keyCode == android.view.KeyEvent.KEYCODE_TAB)) {
                            val metaState = event.metaState
                            // Any of the three shift meta flags puts the shift usage in front of
                            // the key, so Shift+F5 sends 0xE1 and then 0x3E.
                            if ((metaState and android.view.KeyEvent.META_SHIFT_ON) > 0 ||
                                (metaState and android.view.KeyEvent.META_SHIFT_RIGHT_ON) > 0 ||
                                (metaState and android.view.KeyEvent.META_SHIFT_LEFT_ON) > 0
                            ) {
                                useShift = true
                            }
                            if (useShift) {
                                // Shift goes to keyboardChange before the key usage, and both
                                // calls come before the sendData calls.
                                MComponent.keyboard.keyboardChange(0xe1)
                            }
                            MComponent.keyboard.keyboardChange(usbKeyboardHIDUsage)
                            // sendData is called twice, 50 ms apart; delay suspends only this
                            // coroutine, so other key events keep being handled meanwhile.
                            MComponent.keyboard.sendData()
                            delay(50)
                            MComponent.keyboard.sendData()
                        }
                    }
                }
            }
            // Returning false leaves the key event unconsumed for the handlers outside the field.
            false
        }
    }

    // remember(coroutineScope) keeps one lambda instance across recompositions and rebuilds it
    // only if the scope changes; onKeyEvent above is held the same way.
    val onValueChange = remember(coroutineScope) {
        { newVal_: String ->
            //a single character is sent as key usages, anything else is pasted as text
            if (newVal_.isNotEmpty()) {
                // Empty values are dropped. Deleting in the already empty field sends nothing
                // here, so Backspace reaches the host only through onKeyEvent as KEYCODE_DEL.
                coroutineScope.launch(Dispatchers.IO) {
                    // Starting at [-1] sends every value longer than one character, such as a
                    // paste or a committed IME word, to pastTxt below.
                    var usbKeyboardHIDUsages = intArrayOf(-1)
                    if(newVal_.length  == 1) {
                        // A single character with no branch comes back as [-1, -1] and is pasted
                        // too: 'é' is pasted, while 'e' is typed as usage 0x08.
                        usbKeyboardHIDUsages = getKeyboardHIDUsageFromChar(newVal_.first())
                    }
                    //filter out usbKeyboardHIDUsage is -1 which means standard keyboard usages can not cover the text(s)
                    if(usbKeyboardHIDUsages[0] == -1) {
                        // The text goes through HelperClass.getUTF16LEBytes before pastTxt. An
                        // IOException is only printed, so that text is not retried, but later
                        // input keeps working.
                        try {
                            ZenrimexKeyboard.pastTxt(HelperClass.getUTF16LEBytes(newVal_))
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    else {
                        // Slots holding -1 are skipped. 'a' yields [0x04, -1] and passes only
                        // 0x04, while 'A' yields [0xE1, 0x04] and passes shift, then the letter.
                        for(usbKeyboardHIDUsage in usbKeyboardHIDUsages) {
                            if(usbKeyboardHIDUsage == -1) continue
                            MComponent.keyboard.keyboardChange(usbKeyboardHIDUsage)
                        }
                        // Same two-step send, 50 ms apart, as in the key handler.
                        MComponent.keyboard.sendData()
                        delay(50)
                        MComponent.keyboard.sendData()
                    }
                }
            }
        }
    }

    // The -10000 dp offset moves the field far off screen. It stays composed and focusable, so it
    // still receives the soft keyboard's input and key events.
    OutlinedTextField(
        value = txt,
        onValueChange = onValueChange,
        modifier = Modifier
            .offset(y = (-10000).dp)
            .focusRequester(myFocusRequester)
            .onKeyEvent(onKeyEvent),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = {})
    )
    //request focus so the keyboard pops up
    LaunchedEffect(Unit) {
        // LaunchedEffect runs after the first composition has attached myFocusRequester to the
        // field. requestFocus on an unattached requester would throw.
        myFocusRequester.requestFocus()
    }

}

//maps a character to its USB HID usages, with a leading shift usage where needed
private fun getKeyboardHIDUsageFromChar(c: Char): IntArray {
    // Index 0 holds the key, or the shift usage 0xE1 when the character needs Shift, in which case
    // index 1 holds the key. Unused slots stay -1, so a character with no branch returns [-1, -1].
    val usbKeyboardHIDUsages: IntArray = intArrayOf(-1, -1)

    // Shifted symbols reuse the usage of the key they share: '!' is 0xE1 then 0x1E, the '1' usage.
    // Upper-case letters pair Shift with their lower-case usage the same way.
    when (c) {
        // 数字和符号
        '0' -> usbKeyboardHIDUsages[0] = 0x27 // '0'
        '1' -> usbKeyboardHIDUsages[0] = 0x1E // '1'
        '2' -> usbKeyboardHIDUsages[0] = 0x1F // '2'
        '3' -> usbKeyboardHIDUsages[0] = 0x20 // '3'
        '4' -> usbKeyboardHIDUsages[0] = 0x21 // '4'
        '5' -> usbKeyboardHIDUsages[0] = 0x22 // '5'
        '6' -> usbKeyboardHIDUsages[0] = 0x23 // '6'
        '7' -> usbKeyboardHIDUsages[0] = 0x24 // '7'
        '8' -> usbKeyboardHIDUsages[0] = 0x25 // '8'
        '9' -> usbKeyboardHIDUsages[0] = 0x26 // '9'

        // 字母
        'a' -> usbKeyboardHIDUsages[0] = 0x04 // 'a'
        'A' -> {
            // Shift comes first so that the loop in onValueChange passes it to keyboardChange
            // before the letter.
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x04
        } // Shift + 'a'
        'b' -> usbKeyboardHIDUsages[0] = 0x05 // 'b'
        'B' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x05
        } // Shift + 'b'
        'c' -> usbKeyboardHIDUsages[0] = 0x06 // 'c'
        'C' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x06
        } // Shift + 'c'
        'd' -> usbKeyboardHIDUsages[0] = 0x07 // 'd'
        'D' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x07
        } // Shift + 'd'
        'e' -> usbKeyboardHIDUsages[0] = 0x08 // 'e'
        'E' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x08
        } // Shift + 'e'
        'f' -> usbKeyboardHIDUsages[0] = 0x09 // 'f'
        'F' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x09
        } // Shift + 'f'
        'g' -> usbKeyboardHIDUsages[0] = 0x0A // 'g'
        'G' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x0A
        } // Shift + 'g'
        'h' -> usbKeyboardHIDUsages[0] = 0x0B // 'h'
        'H' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x0B
        } // Shift + 'h'
        'i' -> usbKeyboardHIDUsages[0] = 0x0C // 'i'
        'I' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x0C
        } // Shift + 'i'
        'j' -> usbKeyboardHIDUsages[0] = 0x0D // 'j'
        'J' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x0D
        } // Shift + 'j'
        'k' -> usbKeyboardHIDUsages[0] = 0x0E // 'k'
        'K' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x0E
        } // Shift + 'k'
        'l' -> usbKeyboardHIDUsages[0] = 0x0F // 'l'
        'L' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x0F
        } // Shift + 'l'
        'm' -> usbKeyboardHIDUsages[0] = 0x10 // 'm'
        'M' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x10
        } // Shift + 'm'
        'n' -> usbKeyboardHIDUsages[0] = 0x11 // 'n'
        'N' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x11
        } // Shift + 'n'
        'o' -> usbKeyboardHIDUsages[0] = 0x12 // 'o'
        'O' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x12
        } // Shift + 'o'
        'p' -> usbKeyboardHIDUsages[0] = 0x13 // 'p'
        'P' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x13
        } // Shift + 'p'
        'q' -> usbKeyboardHIDUsages[0] = 0x14 // 'q'
        'Q' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x14
        } // Shift + 'q'
        'r' -> usbKeyboardHIDUsages[0] = 0x15 // 'r'
        'R' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x15
        } // Shift + 'r'
        's' -> usbKeyboardHIDUsages[0] = 0x16 // 's'
        'S' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x16
        } // Shift + 's'
        't' -> usbKeyboardHIDUsages[0] = 0x17 // 't'
        'T' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x17
        } // Shift + 't'
        'u' -> usbKeyboardHIDUsages[0] = 0x18 // 'u'
        'U' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x18
        } // Shift + 'u'
        'v' -> usbKeyboardHIDUsages[0] = 0x19 // 'v'
        'V' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x19
        } // Shift + 'v'
        'w' -> usbKeyboardHIDUsages[0] = 0x1A // 'w'
        'W' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x1A
        } // Shift + 'w'
        'x' -> usbKeyboardHIDUsages[0] = 0x1B // 'x'
        'X' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x1B
        } // Shift + 'x'
        'y' -> usbKeyboardHIDUsages[0] = 0x1C // 'y'
        'Y' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x1C
        } // Shift + 'y'
        'z' -> usbKeyboardHIDUsages[0] = 0x1D // 'z'
        'Z' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x1D
        } // Shift + 'z'

        // 符号
        ' ' -> usbKeyboardHIDUsages[0] = 0x2C // Spacebar
        '!' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x1E
        } // Shift + '1'
        '"' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x34
        } // Shift + "'"
        '#' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x20
        } // Shift + '3'
        '$' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x21
        } // Shift + '4'
        '%' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x22
        } // Shift + '5'
        '&' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x24
        } // Shift + '7'
        '\'' -> usbKeyboardHIDUsages[0] = 0x34 // "'"
        '(' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x26
        } // Shift + '9'
        ')' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x27
        } // Shift + '0'
        '*' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x25
        } // Shift + '8'
        '+' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x2E
        } // Shift + '='
        ',' -> usbKeyboardHIDUsages[0] = 0x36 // ','
        '-' -> usbKeyboardHIDUsages[0] = 0x2D // '-'
        '.' -> usbKeyboardHIDUsages[0] = 0x37 // '.'
        '/' -> usbKeyboardHIDUsages[0] = 0x38 // '/'
        ':' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x33
        } // Shift + ';'
        ';' -> usbKeyboardHIDUsages[0] = 0x33 // ';'
        '<' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x36
        } // Shift + ','
        '=' -> usbKeyboardHIDUsages[0] = 0x2E // '='
        '>' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x37
        } // Shift + '.'
        '?' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x38
        } // Shift + '/'
        '@' -> {
            // Same pair as the KEYCODE_AT branch of the key handler: Shift plus the '2' usage
            // 0x1F.
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x1F
        } // Shift + '2'
        '[' -> usbKeyboardHIDUsages[0] = 0x2F // '['
        '\\' -> usbKeyboardHIDUsages[0] = 0x31 // '\'
        ']' -> usbKeyboardHIDUsages[0] = 0x30 // ']'
        '^' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x23
        } // Shift + '6'
        '_' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x2D
        } // Shift + '-'
        '`' -> usbKeyboardHIDUsages[0] = 0x35 // '`'
        '{' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x2F
        } // Shift + '['
        '|' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x31
        } // Shift + '\'
        '}' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x30
        } // Shift + ']'
        '~' -> {
            usbKeyboardHIDUsages[0] = 0xE1; usbKeyboardHIDUsages[1] = 0x35
        } // Shift + '`'

        // 其他特殊字符
        '\n' -> usbKeyboardHIDUsages[0] = 0x28 // Enter
        else -> {} // 处理其他字符的情况
    }

    // '\t' has no branch, so a typed tab character is pasted while the Tab key itself is sent by
    // onKeyEvent. '\n' maps to 0x28, the same usage as KEYCODE_ENTER.
    return usbKeyboardHIDUsages
}

/**
 * Draws nothing while keyboardHeight holds null. Because it reads that state, any change made by
 * the caller recomposes the toolbar at the new position.
 */
@Composable
fun RemoteKeyboardToolBar(modifier: Modifier = Modifier, keyboardHeight:MutableState<Int?>, bottomNavHeight:Int) {
    // Copied into a local so the null check smart-casts it to Int; MutableState.value itself can't
    // be smart-cast.
    val keyboardHeightIntScope = keyboardHeight.value
    if(keyboardHeightIntScope != null) {
        Box(
            modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // The row starts at the bottom of the Box and is lifted by keyboardHeight minus
            // bottomNavHeight, both in pixels, converted to dp. For example, 900 and 150 px give a
            // 750 px lift, or 300 dp at density 2.5.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .offset(
                        y = with(LocalDensity.current) {
                            (-(keyboardHeightIntScope - bottomNavHeight)).toDp()
                        }
                    )
                    .background(MaterialTheme.colorScheme.background),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // ESC, Shift, Ctrl and Alt hold the usages the key handler gives KEYCODE_ESCAPE
                // and the left modifiers. The last button holds 0xE3 and shows the drawable
                // instead of a label.
                PressUpButton(0x29, "ESC")
                PressUpButton(0xE1, "Shift")
                PressUpButton(0xE0, "Ctrl")
                PressUpButton(0xE2, "Alt")
                PressUpButton(0xE3, painter = painterResource(id = R.drawable.windows))
            }
        }
    }
}

/**
 * Holds keyCode down on the host for as long as the button is pressed. onClick is empty because
 * the press state drives the key, not a click.
 */
@Composable
fun PressUpButton(keyCode:Int, name:String? = null, painter:Painter? = null) {
    // Remembered so the pressed state survives recomposition. The same source goes to whichever
    // button is drawn below, and to both if name and painter are both given.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val isPressed = interactionSource.collectIsPressedAsState()
    //key is held down while pressed and released when the effect leaves the composition
    if(isPressed.value) {
        MComponent.keyboard.event(keyCode, true)
        // The effect sits inside the if, so it enters the composition when a press starts. Its
        // onDispose runs once the press ends and the branch is dropped, or when the button leaves
        // the composition; either way, the release for keyCode is sent.
        DisposableEffect(Unit) {
            onDispose {
                MComponent.keyboard.event(keyCode, false)
            }
        }
    }
    // name and painter are independent: a label gives a TextButton, a painter an IconButton, and
    // passing neither draws nothing.
    if(name != null) {
        TextButton(
            onClick = {},
            interactionSource = interactionSource
        ) {
            Text(text = name)
        }
    }
    if (painter != null) {
        IconButton(
            onClick = {},
            interactionSource = interactionSource
        ) {
            // The content description is the fixed text "windows", whatever painter is passed.
            Icon(
                painter = painter,
                contentDescription = "windows",
                modifier = Modifier
                    .size(24.dp)
            )
        }
    }
}
