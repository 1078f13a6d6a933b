/*
 * Turns input requests into events on a set of shared virtual input devices, and holds the
 * position and size state of an on-screen component. Text scripts enter through runScript, which
 * splits them into calls such as down, up, click, sleep and paste. Each argument goes to a
 * per-device helper, which builds Input objects and passes them to the single-input sendInput;
 * that overload routes each Input by deviceType to its device. The list overloads of sendInput
 * merge paired down and up lists and release a repeated press before sending it again. Analog
 * ratios are scaled into each device's axis range by sendAxisEvent or getAxisValueFromRation. The
 * device objects, the vibrator and its enable flag all live in the companion, so every instance
 * and caller shares them.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.devices.ConsumerDeviceInput
import com.zenrimex.devices.DSUController
import com.zenrimex.devices.DelayInput
import com.zenrimex.devices.EmptyInput
import com.zenrimex.devices.GamePadInput
import com.zenrimex.devices.HelperDeviceInput
import com.zenrimex.devices.Input
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.devices.ZenrimexConsumerDevice
import com.zenrimex.devices.ZenrimexGamePad
import com.zenrimex.devices.ZenrimexHelperDevice
import com.zenrimex.devices.ZenrimexKeyboard
import com.zenrimex.devices.ZenrimexTrackPad
import com.zenrimex.devices.TrackPadInput
import com.zenrimex.devices.X360Controller
import com.zenrimex.devices.X360ControllerInput
import com.zenrimex.utilities.HelperClass
import kotlinx.coroutines.delay
import org.xmlpull.v1.XmlSerializer
import java.io.File
import java.util.Locale

/**
 * Base type for on-screen components. The companion holds the input machinery used by every
 * component, and the instance part holds only the Compose-observed geometry and the hooks that
 * subclasses override.
 */
open class MComponent {
    companion object {
        /**
         * Used twice per click, once between the press and the release and once after the release,
         * so a scripted click takes about 60 ms before the next call runs.
         */
        const val CLICK_SLEEP_MILLI = 30L
        /**
         * Device objects shared by every component. The single-input sendInput, sendAxisEvent and
         * runX360Func call them directly. The var ones can be replaced at runtime, and later calls
         * then reach the new object.
         */
        val keyboard: ZenrimexKeyboard = ZenrimexKeyboard()
        var x360Controller: X360Controller = X360Controller()
        var gamePad: ZenrimexGamePad = ZenrimexGamePad()
        var trackPad: ZenrimexTrackPad = ZenrimexTrackPad()

        var dsuController: DSUController = DSUController(0)
        private val helperDevice = ZenrimexHelperDevice()
        private val consumerDevice = ZenrimexConsumerDevice()
        /**
         * Stays null until it is assigned, for example by setVibrator. While it is null,
         * keyVibrate does nothing.
         */
        var vibrator: Vibrator? = null
        /**
         * Starts true and is overwritten on every setVibrator call. keyVibrate checks it first,
         * before looking at the vibrator.
         */
        private var enableVibrate: Boolean = true

        /**
         * Merges two parallel lists slot by slot. A slot takes the down entry unless that entry is
         * an EmptyInput, in which case it takes the up entry. For example, down [Empty, kbDown]
         * and up [kbUp, Empty] give [kbUp, kbDown].
         */
        fun sendInput(downInputs: List<Input>, upInputs: List<Input>) {
            val finalInputs = ArrayList<Input>()
            // Only the first min(size) slots are merged, so extra entries at the end of the longer
            // list are dropped.
            val l = if (downInputs.size <= upInputs.size) downInputs.size else upInputs.size

            for (i in 0..<l) {
                if (downInputs[i] is EmptyInput)
                    finalInputs.add(upInputs[i])
                else
                    finalInputs.add(downInputs[i])
            }

            // Passes the merged list through the list overload, so the repeated-press handling
            // applies to it as well.
            sendInput(finalInputs)
        }

        /**
         * Routes one Input to the device selected by deviceType. The Input's runtime class must
         * also match that branch, or nothing is sent. Device types with no branch here, such as 6,
         * 8 or anything above 9, are ignored.
         */
        fun sendInput(input: Input) {
            Log.e("ds", "sendInput $input")
            when (input.deviceType) {
                0 -> {
                    if (input is TrackPadInput) {
                        trackPad.sendInput(input)
                    }
                }

                1 -> {
                    if (input is KeyboardInput) {
                        keyboard.sendInput(input)
                    }
                }

                2 -> {
                    if (input is GamePadInput) {
                        gamePad.sendInput(input)
                    }
                }

                3 -> {
                    if (input is HelperDeviceInput) {
                        helperDevice.sendInput(input)
                    }
                }

                4 -> {
                    if (input is ConsumerDeviceInput) {
                        consumerDevice.sendInput(input)
                    }
                }

                // camera input is ignored here
                5 -> {
                }

                // Unlike the coroutine delay used elsewhere, this uses Thread.sleep, which blocks
                // the calling thread for input.time milliseconds.
                7 -> {
                    if (input is DelayInput) {
                        Thread.sleep(input.time)
                    }
                }

                9 -> {
                    if (input is X360ControllerInput) {
                        x360Controller.sendInput(input)
                    }
                }
            }
        }

        /**
         * Sends a sequence of inputs in order. Along the way it remembers which keyboard keys and
         * gamepad buttons this call has pressed, so that a second press of the same one is
         * preceded by a release.
         */
        fun sendInput(
            inputs: List<Input>?,
        ) {
            // A null list sends nothing. An empty list also sends nothing, because the loop never
            // runs.
            if (inputs == null) return
            // Despite its name, this holds both KeyboardInput and GamePadInput entries. It lives
            // only for this call, and entries are added but never removed.
            val pressedKeyboardInputs = ArrayList<Input>()
            for (input in inputs) {
                // an input that is already held down gets released first (action 1 = up)
                val releaseInput: Input? = when {
                    // Stored entries always have action 0, so this matches only when another
                    // action-0 input has the same value. For example, [kb down 4, kb down 4] sends
                    // down 4, then up 4, then down 4.
                    pressedKeyboardInputs.any { pressedInput ->
                        pressedInput is KeyboardInput &&
                                input is KeyboardInput &&
                                pressedInput.action == input.action &&
                                pressedInput.value == input.value
                    } -> {
                        KeyboardInput(
                            1,
                            input.value
                        )
                    }

                    // Gamepad entries must also match on keyType. Only keyType 1 entries are ever
                    // stored, so only a repeated keyType 1 press triggers a synthesized release.
                    pressedKeyboardInputs.any { pressedInput ->
                        pressedInput is GamePadInput &&
                                input is GamePadInput &&
                                pressedInput.keyType == input.keyType &&
                                pressedInput.action == input.action &&
                                pressedInput.value == input.value
                    } -> {
                        GamePadInput(
                            (input as GamePadInput).keyType,
                            1,
                            input.value
                        )
                    }

                    else -> null
                }

                // When a release is synthesized, the current input is not added to the list. The
                // earlier entry is still there, so a third identical press matches again.
                if (releaseInput != null) {
                    sendInput(releaseInput)
                } else {
                    if (input is KeyboardInput) {
                        if (input.action == 0) {
                            pressedKeyboardInputs.add(input)
                        }
                    } else if (input is GamePadInput) {
                        if (
                            input.keyType == 1
                            && input.action == 0
                        ) {
                            pressedKeyboardInputs.add(input)
                        }
                    }
                }

                // Every input in the list is sent, including the repeated press itself, which goes
                // out after any synthesized release.
                sendInput(input)
            }
        }


        /**
         * Maps a "kb_*" name to a key code and sends a press, a release, or both with pauses in
         * between, depending on the flags. Names not in the table map to 0, and that 0 is still
         * sent. If none of the three flags is set, nothing is sent and there is no delay.
         */
        suspend fun runKeyboardSliceFunc(
            value: String,
            isDown: Boolean,
            isUp: Boolean,
            isClick: Boolean
        ) {
            // USB HID keyboard usage IDs
            val kb = when (value) {
                "kb_a" -> 4
                "kb_b" -> 5
                "kb_c" -> 6
                "kb_d" -> 7
                "kb_e" -> 8
                "kb_f" -> 9
                "kb_g" -> 10
                "kb_h" -> 11
                "kb_i" -> 12
                "kb_j" -> 13
                "kb_k" -> 14
                "kb_l" -> 15
                "kb_m" -> 16
                "kb_n" -> 17
                "kb_o" -> 18
                "kb_p" -> 19
                "kb_q" -> 20
                "kb_r" -> 21
                "kb_s" -> 22
                "kb_t" -> 23
                "kb_u" -> 24
                "kb_v" -> 25
                "kb_w" -> 26
                "kb_x" -> 27
                "kb_y" -> 28
                "kb_z" -> 29

                "kb_'" -> 52
                "kb_;" -> 51

                "kb_0" -> 39
                "kb_1" -> 30
                "kb_2" -> 31
                "kb_3" -> 32
                "kb_4" -> 33
                "kb_5" -> 34
                "kb_6" -> 35
                "kb_7" -> 36
                "kb_8" -> 37
                "kb_9" -> 38

                "kb_space" -> 44
                "kb_lshift" -> 225
                "kb_rshift" -> 229
                "kb_lctrl" -> 224
                "kb_rctrl" -> 228
                "kb_lalt" -> 226
                "kb_ralt" -> 230
                "kb_enter" -> 40
                "kb_uarrow" -> 82
                "kb_darrow" -> 81
                "kb_larrow" -> 80
                "kb_rarrow" -> 79
                "kb_`", "kb_backquote" -> 53
                "kb_," -> 54
                "kb_-" -> 45
                "kb_." -> 55
                "kb_/" -> 56
                "kb_[" -> 47
                "kb_]" -> 48
                "kb_=" -> 46
                "kb_del" -> 76
                "kb_\\" -> 49
                "kb_tab" -> 43
                else -> 0
            }

            // KeyboardInput(action, key): action 0 = down, 1 = up
            if (isDown || isClick) {
                // Sends the press through the single-input sendInput. That overload has no
                // repeated-press tracking, so pressing the same key twice sends two downs.
                sendInput(KeyboardInput(0, kb))
            }

            // The pause between press and release gives the receiver time to register the key as
            // held before the release arrives.
            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }

            if (isUp || isClick) {
                sendInput(KeyboardInput(1, kb))
            }

            // The pause after the release spaces consecutive clicks in the same script.
            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }
        }

        /**
         * Turns an "x360_*" name into X360ControllerInput events. Digital buttons use keyType 0
         * with a button code, while the triggers use keyType 1 or 2.
         */
        private suspend fun runX360SliceFunc(
            value: String,
            isDown: Boolean,
            isUp: Boolean,
            isClick: Boolean
        ) {
            // Unlisted names, including "x360_lt" and "x360_rt", fall to 0, the same code as
            // "x360_up".
            val button = when (value) {
                "x360_a" -> 12
                "x360_b" -> 13
                "x360_x" -> 14
                "x360_y" -> 15
                "x360_lb" -> 8
                "x360_ls" -> 6
                "x360_rs" -> 7
                "x360_rb" -> 9
                "x360_up" -> 0
                "x360_down" -> 1
                "x360_left" -> 2
                "x360_right" -> 3
                "x360_start" -> 4
                "x360_back" -> 5
                "x360_guid" -> 10
                else -> 0

            }

            // key type 0 = button, 1 = left trigger, 2 = right trigger
            val keyType = when (value) {
                "x360_lt" -> 1
                "x360_rt" -> 2
                else -> 0
            }

            // For trigger key types the press value becomes -1. For buttons it is the button code
            // itself.
            val finalButton = when (keyType) {
                0 -> button
                else -> -1
            }

            // X360ControllerInput(keyType, action, value): action 0 = down, 1 = up
            if (isDown || isClick) {
                // The press carries finalButton, so "x360_lt" sends (1, 0, -1) and "x360_a" sends
                // (0, 0, 12).
                sendInput(
                    X360ControllerInput(
                        keyType,
                        0,
                        finalButton
                    )
                )
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }

            if (isUp || isClick) {
                // The release carries button rather than finalButton. For the triggers, button is
                // 0, so releasing "x360_rt" sends (2, 1, 0).
                sendInput(
                    X360ControllerInput(
                        keyType,
                        1,
                        button
                    )
                )
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }
        }

        /**
         * Turns "gamepad_*", "dinput_*" or "gp_*" names into GamePadInput events, either a
         * numbered button (keyType 1) or a hat direction (keyType 0). Any other prefix, an
         * out-of-range button or an unknown direction returns without sending anything.
         */
        private suspend fun runGamePadSliceFunc(
            value: String,
            isDown: Boolean,
            isUp: Boolean,
            isClick: Boolean
        ) {
            var compactValue = ""
            // Only the first matching prefix is removed, and the rest of the name is then parsed
            // on its own.
            compactValue = if (value.startsWith("gamepad_")) {
                value.removePrefix("gamepad_")
            } else if (value.startsWith("dinput_")) {
                value.removePrefix("dinput_")
            } else if (value.startsWith("gp_")) {
                value.removePrefix("gp_")
            } else {
                return
            }

            var button: Int?
            var keyType: Int
            val finalButton: Int

            // Accepts three spellings of the same button. For example, "gp_3", "gp_button_3" and
            // "gp_button3" all reduce to 3. If all three parses fail, button is null and the name
            // is treated as a direction.
            button = compactValue.toIntOrNull()
                ?: compactValue.removePrefix("button_").toIntOrNull()
                        ?: compactValue.removePrefix("button").toIntOrNull()

            // key type 1 = button, 0 = POV hat
            if (button != null) {
                // Only 0 to 31 are accepted. Any other number drops the whole call.
                if (button >= 0 && button < 32) {
                    keyType = 1
                    finalButton = button
                } else {
                    return
                }
            } else {
                // For directions, the release value is fixed at 0 while the press carries the
                // direction code, so every direction is released with the same value.
                finalButton = 0
                keyType = 0
                // Both the "pov_" and the bare spellings map to the same code.
                button = when (compactValue) {
                    "pov_up", "up" -> 1
                    "pov_down", "down" -> 129
                    "pov_left", "left" -> 193
                    "pov_right", "right" -> 65
                    else -> {
                        return
                    }
                }
            }


            // GamePadInput(keyType, action, value): action 0 = down, 1 = up
            if (isDown || isClick) {
                // The press carries button, which is the parsed number for buttons and the
                // direction code for directions.
                sendInput(
                    GamePadInput(
                        keyType,
                        0,
                        button
                    )
                )
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }

            if (isUp || isClick) {
                // The release carries finalButton. For buttons this equals the pressed number, and
                // for directions it is 0.
                sendInput(
                    GamePadInput(
                        keyType,
                        1,
                        finalButton
                    )
                )
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }
        }

        /**
         * The same key table as runKeyboardSliceFunc, but used for the split form, where values[0]
         * is "kb" and values[1] is the bare key name, as in "click(kb,a)".
         */
        private suspend fun runKeyboardFunc(
            values: List<String>,
            isDown: Boolean,
            isUp: Boolean,
            isClick: Boolean
        ) {
            println("runKeyboardFunc $values, $isDown, $isUp, $isClick")
            // A bare "kb" with no key name sends nothing.
            if (values.size < 2) return
            // USB HID keyboard usage IDs
            val kb = when (values[1]) {
                "a" -> 4
                "b" -> 5
                "c" -> 6
                "d" -> 7
                "e" -> 8
                "f" -> 9
                "g" -> 10
                "h" -> 11
                "i" -> 12
                "j" -> 13
                "k" -> 14
                "l" -> 15
                "m" -> 16
                "n" -> 17
                "o" -> 18
                "p" -> 19
                "q" -> 20
                "r" -> 21
                "s" -> 22
                "t" -> 23
                "u" -> 24
                "v" -> 25
                "w" -> 26
                "x" -> 27
                "y" -> 28
                "z" -> 29

                "0" -> 39
                "1" -> 30
                "2" -> 31
                "3" -> 32
                "4" -> 33
                "5" -> 34
                "6" -> 35
                "7" -> 36
                "8" -> 37
                "9" -> 38

                "del", "delete" -> 76
                "enter" -> 40
                "space" -> 44
                "lshift" -> 225
                "rshift" -> 229
                "lctrl" -> 224
                "rctrl" -> 228
                "lalt" -> 226
                "ralt" -> 230
                "uarrow" -> 82
                "darrow" -> 81
                "larrow" -> 80
                "rarrow" -> 79
                "`", "backquote" -> 53
                "'" -> 52
                "," -> 54
                "-" -> 45
                "." -> 55
                "/" -> 56
                ";" -> 51
                "[" -> 47
                "\\" -> 49
                "]" -> 48
                "=" -> 46
                "tab" -> 43
                else -> 0
            }

            // The press, pause, release and pause sequence matches runKeyboardSliceFunc, and
            // unknown names likewise send key 0.
            if (isDown || isClick) {
                sendInput(KeyboardInput(0, kb))
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }

            if (isUp || isClick) {
                sendInput(KeyboardInput(1, kb))
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }
        }

        /**
         * Handles the split form "x360,<control>[,x,y]". Digital buttons go out as keyType 0
         * X360ControllerInput press and release events. Triggers and sticks instead update the
         * controller state directly and then call sendCmd.
         */
        private suspend fun runX360Func(
            values: List<String>,
            isDown: Boolean,
            isUp: Boolean,
            isClick: Boolean
        ) {
            // Fewer than two values sends nothing.
            if (values.size < 2) return
            Log.e("ds", "runX360Func $values, $isDown, $isUp, $isClick")
            // Set to false by every analog branch, so those branches skip the button path after
            // the switch.
            var supported = true
            val button = when (values[1]) {
                "a" -> 12
                "b" -> 13
                "x" -> 14
                "y" -> 15
                "lb" -> 8
                "ls" -> 6
                "rs" -> 7
                "rb" -> 9
                "up" -> 0
                "down" -> 1
                "left" -> 2
                "right" -> 3
                "start" -> 4
                "back" -> 5
                "guid" -> 10
                "lt" -> {
                    // A press sets the trigger to -1 and a release sets it to 0. A click changes
                    // neither, and sendCmd below then only resends the current state.
                    if (isDown) {
                        x360Controller.leftTriggerChange(-1)
                    } else if (isUp) {
                        x360Controller.leftTriggerChange(0)
                    }
                    supported = false
                    0
                }

                "rt" -> {
                    if (isDown) {
                        x360Controller.rightTriggerChange(-1)
                    } else if (isUp) {
                        x360Controller.rightTriggerChange(0)
                    }
                    supported = false
                    0
                }

                "ljs" -> {
                    // Stick coordinates are read only when exactly two numbers follow the control
                    // name. A number that does not parse counts as 0.
                    if (isDown && values.size == 4) {
                        val xr0 = values[2].toFloatOrNull() ?: 0f
                        val yr0 = values[3].toFloatOrNull() ?: 0f

                        // The axis types are device 9 left-stick X (3) and Y (4), and the Y result
                        // is negated. For example, "x360,ljs,0.5,-1" gives x = 16383 and y =
                        // 32767. There is no clamping on this path, so ratios are expected to lie
                        // between -1 and 1.
                        val x =
                            getAxisValueFromRation(9, 3, xr0)
                        x360Controller.leftJoystickXChange(x.toShort())

                        val y =
                            getAxisValueFromRation(9, 4, yr0)
                        x360Controller.leftJoystickYChange(y.toShort())
                    } else if (isUp) {
                        // A release recenters both axes of the left stick.
                        x360Controller.leftJoystickXChange(0)
                        x360Controller.leftJoystickYChange(0)
                    }
                    supported = false
                    0
                }

                "rjs" -> {
                    // Same as the left stick, but using the right-stick axis types 5 and 6.
                    if (isDown && values.size == 4) {
                        val xr0 = values[2].toFloatOrNull() ?: 0f
                        val yr0 = values[3].toFloatOrNull() ?: 0f

                        val x =
                            getAxisValueFromRation(9, 5, xr0)
                        x360Controller.rightJoystickXChange(x.toShort())

                        val y =
                            getAxisValueFromRation(9, 6, yr0)
                        x360Controller.rightJoystickYChange(y.toShort())
                    } else if (isUp) {
                        x360Controller.rightJoystickXChange(0)
                        x360Controller.rightJoystickYChange(0)
                    }
                    supported = false
                    0
                }

                else -> 0
            }
            // Every analog branch ends here. sendCmd runs after the state change, or alone if no
            // state was changed, and the method returns without any click pauses.
            if (!supported) {
                x360Controller.sendCmd()
                return
            }

            // Unknown control names reach this point with code 0, the same code as "up".
            if (isDown || isClick) {
                sendInput(
                    X360ControllerInput(
                        0,
                        0,
                        button
                    )
                )
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }

            if (isUp || isClick) {
                sendInput(
                    X360ControllerInput(
                        0,
                        1,
                        button
                    )
                )
            }

            if (isClick) {
                delay(CLICK_SLEEP_MILLI)
            }
        }

        /**
         * Runs a text script of calls such as "down(...)", "up(...)", "click(...)", "sleep(ms)"
         * and "paste(text)" in order, suspending for every pause. Names that are not down, up or
         * click leave all three flags false, so they send no key events.
         */
        suspend fun runScript(scriptOrigin: String) {
            // Lowercasing the whole script first means the call names, control names and paste
            // text all reach the code in lowercase.
            val script = scriptOrigin.lowercase(Locale.getDefault())
            val script0 =
                script.replace("\\s".toRegex(), "") // remove all space characters in script

            var funcs: Array<String>
            // The presence of any ';' switches the whole script to the split form. For example,
            // "down(kb_a,kb_b);up(kb_a,kb_b)" gives two calls with two values each, while
            // "click(kb_a),click(kb_b)" splits on commas into two calls that each take their
            // argument whole.
            if (script0.contains(";")) {
                // Only empty pieces at the end are dropped. An empty piece in the middle, as in
                // ";;", has no '(' and is skipped by the loop.
                funcs = script0.split(";").dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                funcs = script0.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
            }

            for (eachFun in funcs) {
                // The first '(' and the last ')' bound the argument, so nested parentheses stay
                // inside rawValue. A ')' that appears only before the first '(' skips the call.
                val leftParenthesesIndex = eachFun.indexOf("(")
                val rightParenthesesIndex = eachFun.lastIndexOf(")")
                // A piece with no '(' is skipped, as is a piece whose last ')' comes before its
                // first '('.
                if (leftParenthesesIndex == -1 || rightParenthesesIndex < leftParenthesesIndex) continue
                val rawValue = eachFun.substring(leftParenthesesIndex + 1, rightParenthesesIndex)
                Log.e("ds", "raw value $rawValue")

                val name = eachFun.substring(0, leftParenthesesIndex)
                val name0 = name.replace("\\s".toRegex(), "") // remove all space characters in name

                // The name must match exactly. Anything before '(' other than these words leaves
                // every flag false.
                val isDown = name0.equals("down", ignoreCase = true)
                val isUp = name0.equals("up", ignoreCase = true)
                val isClick = name0.equals("click", ignoreCase = true)
                val isPaste = name0.equals("paste", ignoreCase = true)
                val isSleep = name0.equals("sleep", ignoreCase = true)

                // A sleep argument that does not parse as a number is ignored, and a non-positive
                // value returns from delay immediately. Either way, the script moves on to the
                // next call.
                if (isSleep) {
                    rawValue.toLongOrNull()?.let {
                        Log.e("ds", "sleep begin $it")
                        delay(it)
                        Log.e("ds", "sleep end $it")
                    }
                    continue
                }

                // The argument has already been lowercased and stripped of whitespace. It is
                // converted by HelperClass.getUTF16LEBytes and handed to ZenrimexKeyboard.pastTxt,
                // and no Input objects are created.
                if (isPaste) {
                    val pasteData = HelperClass.getUTF16LEBytes(rawValue)
                    ZenrimexKeyboard.pastTxt(pasteData)
                    continue
                }

                // Only the split form breaks the argument on commas. In the comma form, the whole
                // argument is one value.
                val values = if (script0.contains(";")) {
                    rawValue.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    arrayOf(rawValue)
                }

                // An empty argument in the split form, "()" for example, ends up with no values
                // and is skipped.
                if (values.isEmpty()) continue

                // The first value decides the form. If it contains '_', every value is treated as
                // a self-contained name ("kb_a", "x360_b", "gp_3", "ms_left"), and names without a
                // known prefix or match are skipped silently.
                if (values[0].contains("_")) {
                    for (value in values) {
                        if (value.startsWith("x360_")) {
                            runX360SliceFunc(value, isDown, isUp, isClick)
                            continue
                        }
                        if (value.startsWith("gamepad_") || value.startsWith("dinput_") || value.startsWith(
                                "gp_"
                            )
                        ) {
                            runGamePadSliceFunc(value, isDown, isUp, isClick)
                            continue
                        }
                        if (value.startsWith("kb_")) {
                            runKeyboardSliceFunc(value, isDown, isUp, isClick)
                            continue
                        }
                        // TrackPadInput(mode, action, button): action 0 = down, 1 = up;
                        // button 0 = left, 1 = middle, 2 = right
                        if (value == "ms_left") {
                            // Mouse buttons use the same press, pause, release and pause pattern
                            // as the key helpers, built inline with TrackPadInput constants.
                            if (isDown || isClick) {
                                MComponent.sendInput(
                                    TrackPadInput(
                                        TrackPadInput.KEY_TYPE_BUTTON,
                                        0,
                                        TrackPadInput.KEY_VALUE_LEFT
                                    )
                                )
                            }

                            if (isClick) {
                                delay(CLICK_SLEEP_MILLI)
                            }

                            if (isUp || isClick) {
                                MComponent.sendInput(
                                    TrackPadInput(
                                        TrackPadInput.KEY_TYPE_BUTTON,
                                        1,
                                        TrackPadInput.KEY_VALUE_LEFT
                                    )
                                )
                            }

                            if (isClick) {
                                delay(CLICK_SLEEP_MILLI)
                            }
                            continue
                        }
                        // Same pattern as "ms_left", using the middle button constant.
                        if (value == "ms_mid") {
                            if (isDown || isClick) {
                                MComponent.sendInput(
                                    TrackPadInput(
                                        TrackPadInput.KEY_TYPE_BUTTON,
                                        0,
                                        TrackPadInput.KEY_VALUE_MID
                                    )
                                )
                            }

                            if (isClick) {
                                delay(CLICK_SLEEP_MILLI)
                            }

                            if (isUp || isClick) {
                                MComponent.sendInput(
                                    TrackPadInput(
                                        TrackPadInput.KEY_TYPE_BUTTON,
                                        1,
                                        TrackPadInput.KEY_VALUE_MID
                                    )
                                )
                            }

                            if (isClick) {
                                delay(CLICK_SLEEP_MILLI)
                            }
                            continue
                        }
                        // Same pattern as "ms_left", using the right button constant.
                        if (value == "ms_right") {
                            if (isDown || isClick) {
                                MComponent.sendInput(
                                    TrackPadInput(
                                        TrackPadInput.KEY_TYPE_BUTTON,
                                        0,
                                        TrackPadInput.KEY_VALUE_RIGHT
                                    )
                                )
                            }

                            if (isClick) {
                                delay(CLICK_SLEEP_MILLI)
                            }

                            if (isUp || isClick) {
                                MComponent.sendInput(
                                    TrackPadInput(
                                        TrackPadInput.KEY_TYPE_BUTTON,
                                        1,
                                        TrackPadInput.KEY_VALUE_RIGHT
                                    )
                                )
                            }

                            if (isClick) {
                                delay(CLICK_SLEEP_MILLI)
                            }
                            continue
                        }
                    }
                    // Skips the split-form checks below once the prefixed names have been handled.
                    continue
                }

                // The split form needs ';' in the script, since only then is the argument broken
                // into "x360", the control name and any stick numbers.
                if (values[0] == "x360") {
                    runX360Func(values.toList(), isDown, isUp, isClick)
                    continue
                }

                // A first value of anything other than "x360" or "kb" does nothing.
                if (values[0] == "kb") {
                    runKeyboardFunc(values.toList(), isDown, isUp, isClick)
                }
            }
        }

        /**
         * Gives a 20 ms vibration using the device's default strength. It does nothing when the
         * flag is off or no vibrator has been set.
         */
        fun keyVibrate() {
            if (enableVibrate) {
                // VibrationEffect exists only from API 26, so older releases use the
                // plain-duration vibrate call instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.let {
                        Log.e("ds", "keyVibrate")
                        //android 8.0以上
                        val vibrationEffect = VibrationEffect.createOneShot(
                            20,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                        if (vibrationEffect != null) {
                            it.vibrate(vibrationEffect)
                        }
                    }
                } else {
                    vibrator?.vibrate(20)
                }
            }
        }

        /**
         * Looks up the system vibrator only once. The service is chosen by API level, using
         * VibratorManager from API 31. The enable flag, by contrast, is updated on every call.
         */
        fun setVibrator(context: Context, needVibrate: Boolean) {
            if (vibrator == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vibratorManager =
                        context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                    vibrator = vibratorManager.defaultVibrator
                } else {
                    vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
            }
            enableVibrate = needVibrate
        }

        /**
         * Clamps a ratio to the range -1 to 1 and writes it to one axis of a device. Unknown
         * device or axis numbers change nothing, and no report is sent here.
         */
        fun sendAxisEvent(device: Int, axisType: Int, ratio: Float) {
            val ratio = when {
                ratio > 1f -> 1f
                ratio < -1f -> -1f
                else -> ratio
            }

            // device 0 = track pad, 2 = game pad, 9 = X360 controller
            when (device) {
                // Track pad axes map -1..1 onto the absolute range 0..65535. For example, 0 gives
                // 32767 (from 32767.5 truncated) and 0.5 gives 49151.
                0 -> {
                    when (axisType) {
                        14 -> {
                            trackPad.absMouseEventMoveX(
                                ((ratio + 1) / 2.0 * 0xFFFF).toInt()
                            )
                        }

                        15 -> {
                            trackPad.absMouseEventMoveY(
                                ((ratio + 1) / 2.0 * 0xFFFF).toInt()
                            )
                        }

                        // Types 16 and 17 drive the same X and Y axes as 14 and 15, but with the
                        // ratio negated, so 0.5 gives 16383.
                        16 -> {
                            trackPad.absMouseEventMoveX(
                                (((-ratio) + 1) / 2.0 * 0xFFFF).toInt()
                            )
                        }

                        17 -> {
                            trackPad.absMouseEventMoveY(
                                (((-ratio) + 1) / 2.0 * 0xFFFF).toInt()
                            )
                        }
                    }
                }

                // Game pad axes scale the ratio by 32767 and truncate toward zero. For example,
                // 0.5 gives 16383 and -1 gives -32767.
                2 -> {
                    when (axisType) {
                        4 -> {
                            gamePad.axisXChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        5 -> {
                            gamePad.axisYChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        2 -> {
                            gamePad.axisZChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        6 -> {
                            gamePad.axisRXChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        7 -> {
                            gamePad.axisRYChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        3 -> {
                            gamePad.axisRZChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        15 -> {
                            gamePad.axisDialChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        14 -> {
                            gamePad.axisSliderChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        // Types 8 to 13, 16 and 17 drive the same axes as their unnegated
                        // counterparts, but with the ratio negated.
                        10 -> {
                            gamePad.axisXChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        11 -> {
                            gamePad.axisYChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        8 -> {
                            gamePad.axisZChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        12 -> {
                            gamePad.axisRXChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        13 -> {
                            gamePad.axisRYChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        9 -> {
                            gamePad.axisRZChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        17 -> {
                            gamePad.axisDialChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }

                        16 -> {
                            gamePad.axisSliderChange(((-ratio) * Short.MAX_VALUE).toInt().toShort())
                        }
                    }
                }

                // On the X360 controller, triggers take a byte and sticks take a short.
                9 -> {
                    when (axisType) {
                        1 -> {
                            // Triggers compute ratio × 127 + 128 and keep the low 8 bits. For
                            // example, -1 gives 1, 0 gives 128 (stored as 0x80) and 1 gives 255
                            // (stored as 0xFF).
                            x360Controller.leftTriggerChange(((ratio * Byte.MAX_VALUE) + 128).toInt().toByte())
                        }

                        2 -> {
                            x360Controller.rightTriggerChange(((ratio * Byte.MAX_VALUE) + 128).toInt().toByte())
                        }

                        3 -> {
                            x360Controller.leftJoystickXChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        4 -> {
                            // Stick Y types 4 and 6 negate the ratio, while 10 and 12 do not, so
                            // the same ratio moves the stick in opposite directions depending on
                            // the type.
                            x360Controller.leftJoystickYChange((-ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        5 -> {
                            x360Controller.rightJoystickXChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        6 -> {
                            x360Controller.rightJoystickYChange((-ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        7 -> {
                            x360Controller.leftTriggerChange(((-ratio * Byte.MAX_VALUE) + 128).toInt().toByte())
                        }

                        8 -> {
                            x360Controller.rightTriggerChange(((-ratio * Byte.MAX_VALUE) + 128).toInt().toByte())
                        }

                        9 -> {
                            x360Controller.leftJoystickXChange((-ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        10 -> {
                            x360Controller.leftJoystickYChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        11 -> {
                            x360Controller.rightJoystickXChange((-ratio * Short.MAX_VALUE).toInt().toShort())
                        }

                        12 -> {
                            x360Controller.rightJoystickYChange((ratio * Short.MAX_VALUE).toInt().toShort())
                        }
                    }
                }
            }
        }

        /**
         * Uses the same scaling as sendAxisEvent but returns the value as an Int without sending
         * it. The ratio is not clamped, and the result is not narrowed to a short or byte.
         */
        fun getAxisValueFromRation(device: Int, axisType: Int, ratio: Float): Int {
            when (device) {
                0 -> {
                    when (axisType) {
                        14 -> return ((ratio + 1) / 2.0 * 0xFFFF).toInt()
                        15 -> return ((ratio + 1) / 2.0 * 0xFFFF).toInt()
                        16 -> return (((-ratio) + 1) / 2.0 * 0xFFFF).toInt()
                        17 -> return (((-ratio) + 1) / 2.0 * 0xFFFF).toInt()
                    }
                }

                2 -> {
                    when (axisType) {
                        4 -> return (ratio * Short.MAX_VALUE).toInt()
                        5 -> return (ratio * Short.MAX_VALUE).toInt()
                        2 -> return (ratio * Short.MAX_VALUE).toInt()
                        6 -> return (ratio * Short.MAX_VALUE).toInt()
                        7 -> return (ratio * Short.MAX_VALUE).toInt()
                        3 -> return (ratio * Short.MAX_VALUE).toInt()

                        15 -> return (ratio * Short.MAX_VALUE).toInt()
                        14 -> return (ratio * Short.MAX_VALUE).toInt()
                        10 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        11 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        8 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        12 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        13 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        9 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        17 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                        16 -> return ((-ratio) * Short.MAX_VALUE).toInt()
                    }
                }

                9 -> {
                    when (axisType) {
                        1 -> return ((ratio * Byte.MAX_VALUE) + 128).toInt()
                        2 -> return ((ratio * Byte.MAX_VALUE) + 128).toInt()
                        3 -> return (ratio * Short.MAX_VALUE).toInt()
                        4 -> return (-ratio * Short.MAX_VALUE).toInt()
                        5 -> return (ratio * Short.MAX_VALUE).toInt()
                        6 -> return (-ratio * Short.MAX_VALUE).toInt()
                        7 -> return ((-ratio * Byte.MAX_VALUE) + 128).toInt()
                        8 -> return ((-ratio * Byte.MAX_VALUE) + 128).toInt()
                        9 -> return (-ratio * Short.MAX_VALUE).toInt()
                        10 -> return (ratio * Short.MAX_VALUE).toInt()
                        11 -> return (-ratio * Short.MAX_VALUE).toInt()
                        12 -> return (ratio * Short.MAX_VALUE).toInt()
                    }
                }

                else -> return 0
            }
            // Reached when the device is known but the axis type is not, in which case the result
            // is 0.
            return 0
        }
    }


    /**
     * Compose snapshot state, so UI reading these values recomposes when they change. Together
     * with the two below, they are the only fields equals and hashCode look at.
     */
    var mx by mutableFloatStateOf(0f)
    var my by mutableFloatStateOf(0f)
    var mWidth: Float by mutableFloatStateOf(0f)
    var mHeight: Float by mutableFloatStateOf(0f)

    /**
     * Not part of equality. Two components at the same place and size compare equal whatever this
     * list holds.
     */
    val pointerList = mutableListOf<MotionPointer>()

    /**
     * Equality depends only on position and size, so the subclass type and the rest of the
     * component state do not affect it.
     */
    override fun equals(other: Any?): Boolean {
        // 检查是否是相同类型
        if (other !is MComponent) return false

        return other.mx == this.mx &&
                other.my == this.my &&
                other.mWidth == this.mWidth &&
                other.mHeight == this.mHeight
    }

    /**
     * Compares two lists in order, element by element, using each Input's own equals. Lists of
     * different length are never equal.
     */
    fun isInputListEqual(inputs0: List<Input>, inputs1: List<Input>): Boolean {
        if (inputs0.size != inputs1.size)
            return false

        for (i in 0 until inputs0.size) {
            if (inputs0[i] != inputs1[i])
                return false
        }
        return true
    }

    // 重写 hashCode 方法
    override fun hashCode(): Int {
        // Combines the same four fields that equals compares, in the usual 31-multiplier pattern.
        var result = mx.hashCode()
        result = 31 * result + my.hashCode()
        result = 31 * result + mWidth.hashCode()
        result = 31 * result + mHeight.hashCode()
        return result
    }

    /**
     * Does nothing by default. Subclasses that react to touch override it.
     */
    open fun onMotionEvent(context: Context, event: MotionEvent) {
    }

    /**
     * Does nothing by default. Overrides write the component's XML through the given serializer
     * and may throw.
     */
    @Throws(Exception::class)
    open fun serialize(
        savePath: File,
        xmlSerializer: XmlSerializer
    ) {
    }
}
