/*
 * Turns the phone into a remote-desktop screen that also forwards physical game controllers to a
 * virtual controller through MComponent.x360Controller. Connected devices are kept in
 * gameControllerList, rebuilt by refreshXboxController on start and whenever the input-device
 * listener reports a device added or removed. A device's position in that list becomes its player
 * id. onGenericMotionEvent forwards stick, trigger and hat values, and onKeyEvent forwards
 * buttons; each stages changes and ends with one sendCmd. onVibration plays motor strengths on the
 * phone's vibrator, scaled.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.main.rd.RemoteDesktopOrientation
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.devices.DeviceManagement
import com.zenrimex.utilitytools.FTPHelper
import com.zenrimex.utilitytools.ProjectorHelper

class RemoteDesktopActivity : ComponentActivity() {
    /**
     * True when the last refresh saw at least two devices that the code treats as Joy-Cons (vendor
     * 1406, product 8198 or 8199). The next refresh uses it to rebuild the old controller count.
     */
    private var is2JoyConDetected = false

    val photoUploader = com.zenrimex.core.ui.main.PhotoUploader()
    val ftpHelper = FTPHelper()
    val projectorHelper = ProjectorHelper()
    private var enableVibration = true

    /**
     * Holds the filtered devices in the order InputDevice.getDeviceIds returned them. That order
     * decides each controller's player id, and each event handler searches this list for the
     * sender's device id.
     */
    private var gameControllerList: List<GameController> = listOf()
    fun reloadOrientation() {
        // The saved preference defaults to 0 when unset. The mapped value is applied at once
        // through requestedOrientation, so calling this again after the preference changes
        // re-orients the activity.
        val orientation = RemoteDesktopOrientation.fromInt(
            PreferenceManager.getDefaultSharedPreferences(this).getInt("remote_desktop_orientation", 0)
        )
        requestedOrientation = when (orientation) {
            RemoteDesktopOrientation.Auto -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
            RemoteDesktopOrientation.Landscape -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            RemoteDesktopOrientation.Portrait -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reloadOrientation()
        photoUploader.registerForActivityResult(this)
        projectorHelper.init(this)
        val inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        // A null handler makes the callbacks run on this thread's looper. Controllers that are
        // already connected are picked up by the refresh below.
        inputManager.registerInputDeviceListener(inputListener, null)
        refreshXboxController()

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Read only here, so a change to the vibration preference takes effect when the activity
        // is next created.
        enableVibration = preferences.getBoolean("enable_controller_vibration", true)

        // Keeps the screen on for as long as this window is shown.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContent {
            PCRemoteAndroidTheme {
                MainScreen()
            }
            // Runs inside the composition, so the bars are hidden again on each recomposition of
            // this content.
            hideSystemUI()
        }
    }

    /**
     * Created with the activity object itself, so it already exists when onCreate registers it.
     * The same instance must be passed to unregister in onDestroy.
     */
    private val inputListener: InputManager.InputDeviceListener =
        object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) {
                refreshXboxController()

            }

            override fun onInputDeviceRemoved(deviceId: Int) {
                refreshXboxController()
            }

            // Changes to an existing device are ignored; only additions and removals rebuild the
            // controller list.
            override fun onInputDeviceChanged(deviceId: Int) {
            }
        }

    override fun onDestroy() {
        super.onDestroy()
        val inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager
        inputManager.unregisterInputDeviceListener(inputListener)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Joy-Cons are only counted up to the controller that sent the event
        var joyconCount = 0
        var is2Joycon_LEFT = false
        var is2Joycon_RIGHT = false
        var thisControllerID = -1
        // Example: with list [left Joy-Con, right Joy-Con, gamepad], an event from the gamepad
        // counts 2 Joy-Cons at index 2 and gets player 1. An event from the right Joy-Con also
        // counts 2, at index 1, and gets player 0. The left Joy-Con counts only 1, at index 0, and
        // gets player 0, so the pair shares a player.
        for (i in gameControllerList.indices) {
            if (gameControllerList[i].inputDevice.vendorId == 1406
                && (gameControllerList[i].inputDevice.productId == 8198 || gameControllerList[i].inputDevice.productId == 8199)
            ) {
                joyconCount += 1
            }
            if (gameControllerList[i].deviceId == event.deviceId) {
                thisControllerID = i

                // Only the sender's product id decides which half of the pair it is; a lone
                // Joy-Con is still routed to the left- or right-stick branch.
                if (gameControllerList[i].inputDevice.vendorId == 1406) {
                    is2Joycon_LEFT = gameControllerList[i].inputDevice.productId == 8198
                    is2Joycon_RIGHT = gameControllerList[i].inputDevice.productId == 8199
                }
                break
            }
        }

        if (thisControllerID != -1) {
            Log.e("ds", "screenreceiver onGenericMotionEvent")
            if (joyconCount == 2)
                MComponent.x360Controller.setPlayerId((thisControllerID - 1).toByte())
            else
                MComponent.x360Controller.setPlayerId((thisControllerID).toByte())

            if (is2Joycon_LEFT) {
                // Android reports stick axes from -1 to 1 with Y growing downward. Y is therefore
                // negated, and multiplying by 32767 fills the signed 16-bit range, for example 0.5
                // becomes 16383.
                val leftStickX =
                    event.getAxisValue(MotionEvent.AXIS_X)
                val leftStickY =
                    -event.getAxisValue(MotionEvent.AXIS_Y)
                MComponent.x360Controller.leftJoystickXChange((leftStickX * Short.MAX_VALUE).toInt().toShort())
                MComponent.x360Controller.leftJoystickYChange((leftStickY * Short.MAX_VALUE).toInt().toShort())
            } else if (is2Joycon_RIGHT) {
                val rightStickX =
                    event.getAxisValue(MotionEvent.AXIS_RX)
                val rightStickY =
                    -event.getAxisValue(MotionEvent.AXIS_RY)
                MComponent.x360Controller.rightJoystickXChange((rightStickX * Short.MAX_VALUE).toInt().toShort())
                MComponent.x360Controller.rightJoystickYChange((rightStickY * Short.MAX_VALUE).toInt().toShort())
            } else {
                val leftStickX =
                    event.getAxisValue(MotionEvent.AXIS_X)
                val leftStickY =
                    -event.getAxisValue(MotionEvent.AXIS_Y)
                // On generic gamepads the right stick comes from AXIS_Z and AXIS_RZ, not from
                // AXIS_RX and AXIS_RY as on the right Joy-Con.
                val rightStickX =
                    event.getAxisValue(MotionEvent.AXIS_Z)
                val rightStickY =
                    -event.getAxisValue(MotionEvent.AXIS_RZ)
                val triggerLeft =
                    event.getAxisValue(MotionEvent.AXIS_BRAKE)
                val triggerRight =
                    event.getAxisValue(MotionEvent.AXIS_GAS)
                val dPadX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
                val dPadY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)


                MComponent.x360Controller.leftJoystickXChange((leftStickX * Short.MAX_VALUE).toInt().toShort())
                MComponent.x360Controller.leftJoystickYChange((leftStickY * Short.MAX_VALUE).toInt().toShort())
                MComponent.x360Controller.rightJoystickXChange((rightStickX * Short.MAX_VALUE).toInt().toShort())
                MComponent.x360Controller.rightJoystickYChange((rightStickY * Short.MAX_VALUE).toInt().toShort())
                // Triggers run from 0 to 1 and are scaled to 0 to 255. Kotlin's toByte keeps the
                // low 8 bits, so 255 is passed as the byte -1 and 0.5 becomes 127.
                MComponent.x360Controller.leftTriggerChange((triggerLeft * 255).toInt().toByte())
                MComponent.x360Controller.rightTriggerChange((triggerRight * 255).toInt().toByte())

                // The hat is compared for exact -1 and 1. Any other value, including 0, releases
                // both directions, so letting go of the pad clears buttons 2 and 3. These are the
                // same indices onKeyEvent uses for DPAD_LEFT and DPAD_RIGHT.
                if (dPadX == -1f) {
                    MComponent.x360Controller.buttonStateChange(2, true)
                    MComponent.x360Controller.buttonStateChange(3, false)

                } else if (dPadX == 1f) {
                    MComponent.x360Controller.buttonStateChange(2, false)
                    MComponent.x360Controller.buttonStateChange(3, true)
                } else {
                    MComponent.x360Controller.buttonStateChange(2, false)
                    MComponent.x360Controller.buttonStateChange(3, false)
                }
                // Hat Y of -1 is up and 1 is down. Both map to buttons 0 and 1, matching DPAD_UP
                // and DPAD_DOWN in onKeyEvent.
                if (dPadY == -1f) {
                    MComponent.x360Controller.buttonStateChange(0, true)
                    MComponent.x360Controller.buttonStateChange(1, false)
                } else if (dPadY == 1f) {
                    MComponent.x360Controller.buttonStateChange(0, false)
                    MComponent.x360Controller.buttonStateChange(1, true)
                } else {
                    MComponent.x360Controller.buttonStateChange(0, false)
                    MComponent.x360Controller.buttonStateChange(1, false)
                }
            }


            // A single send carries every change staged above for this event, and returning true
            // consumes the event.
            MComponent.x360Controller.sendCmd()
            return true
        } else {
            // Motion from devices not in the list, such as a touchscreen or mouse, goes to the
            // default handling.
            return super.onGenericMotionEvent(event)
        }
    }

    fun onVibration(playerId: Int, smallMotor: Int, largeMotor: Int) {
        //currently our app does not use playerId information
        Log.e("ds", "onVibration $playerId, ${smallMotor}, ${largeMotor}")

        if (!enableVibration) {
            return
        }

        // A stop request (both motors 0) plays nothing and does not cancel an effect already
        // running.
        if (smallMotor == 0 && largeMotor == 0) {
            return
        }
        // Motor values are scaled by 1.4 and capped at 255, so 182 gives 254 and anything from
        // 183 up plays at 255.
        val smallAmplitude =
            (smallMotor * 1.4).toInt().coerceAtMost(255)
        val largeAmplitude = (largeMotor * 1.4).toInt().coerceAtMost(255)


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A motor at 0 is skipped here even when the other motor is non-zero. The small motor
            // plays for 30 ms and the large one for 40 ms.
            if (smallAmplitude in 1..255)
                VibrationEffect.createOneShot(30, smallAmplitude).let { vibrationEffect ->
                    if (vibrationEffect != null)
                        MComponent.vibrator?.vibrate(vibrationEffect)
                }

            if (largeAmplitude in 1..255) {
                VibrationEffect.createOneShot(40, largeAmplitude).let { vibrationEffect ->
                    if (vibrationEffect != null)
                        MComponent.vibrator?.vibrate(vibrationEffect)
                }
            }
        } else {
            // Before Android O the amplitude cannot be set, so any non-zero request becomes a
            // fixed 35 ms buzz.
            MComponent.vibrator?.vibrate(35)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Key-down and key-up both go through onKeyEvent, which reads the direction from the
        // event's action instead of from which callback ran.
        if (event != null && onKeyEvent(event)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && onKeyEvent(event)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Uses the same player-id rule and sender lookup as onGenericMotionEvent. It returns false
     * only when the sender is not a listed controller. A known controller's key is consumed even
     * when no mapping matched, so the framework's default handling never sees it.
     */
    private fun onKeyEvent(event: KeyEvent): Boolean {
        // Joy-Cons are only counted up to the controller that sent the event
        var joyconCount = 0
        var is2Joycon = false
        var thisControllerID = -1


        for (i in gameControllerList.indices) {
            if (gameControllerList[i].inputDevice.vendorId == 1406
                && (gameControllerList[i].inputDevice.productId == 8198 || gameControllerList[i].inputDevice.productId == 8199)
            ) {
                joyconCount += 1
            }
            if (gameControllerList[i].deviceId == event.deviceId) {
                thisControllerID = i
                if (gameControllerList[i].inputDevice.vendorId == 1406 && (gameControllerList[i].inputDevice.productId == 8198 || gameControllerList[i].inputDevice.productId == 8199)) {
                    is2Joycon = true
                }
                break
            }
        }

        if (thisControllerID == -1)
            return false

        if (joyconCount == 2)
            MComponent.x360Controller.setPlayerId((thisControllerID - 1).toByte())
        else
            MComponent.x360Controller.setPlayerId((thisControllerID).toByte())


        // Any action other than ACTION_DOWN counts as a release.
        val pressed = event.action == KeyEvent.ACTION_DOWN
        // Each branch returns buttonStateChange's Boolean result. sendCmd runs only when that
        // result is true.
        val handled = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                MComponent.x360Controller.buttonStateChange(2, pressed)
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                MComponent.x360Controller.buttonStateChange(3, pressed)
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                MComponent.x360Controller.buttonStateChange(0, pressed)
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                MComponent.x360Controller.buttonStateChange(1, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_START -> {
                MComponent.x360Controller.buttonStateChange(4, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_SELECT -> {
                MComponent.x360Controller.buttonStateChange(5, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_THUMBL -> {
                MComponent.x360Controller.buttonStateChange(6, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_THUMBR -> {
                MComponent.x360Controller.buttonStateChange(7, pressed)
            }

            // The digital L2 and R2 buttons drive the analog triggers all the way: 255 (the byte
            // -1) when pressed and 0 when released.
            KeyEvent.KEYCODE_BUTTON_L2 -> {
                if (pressed)
                    MComponent.x360Controller.leftTriggerChange(255.toByte())
                else
                    MComponent.x360Controller.leftTriggerChange(0)
                true
            }

            KeyEvent.KEYCODE_BUTTON_R2 -> {
                if (pressed)
                    MComponent.x360Controller.rightTriggerChange(255.toByte())
                else
                    MComponent.x360Controller.rightTriggerChange(0)
                true
            }

            KeyEvent.KEYCODE_BUTTON_L1 -> {
                MComponent.x360Controller.buttonStateChange(8, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_R1 -> {
                MComponent.x360Controller.buttonStateChange(9, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_MODE -> {
                MComponent.x360Controller.buttonStateChange(10, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_A -> {
                MComponent.x360Controller.buttonStateChange(12, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_B -> {
                MComponent.x360Controller.buttonStateChange(13, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_X -> {
                MComponent.x360Controller.buttonStateChange(14, pressed)
            }

            KeyEvent.KEYCODE_BUTTON_Y -> {
                MComponent.x360Controller.buttonStateChange(15, pressed)
            }

            else -> false
        }

        // The scan-code mapping runs after the key-code mapping. For scan codes 544 to 547 the
        // button is set a second time, and their result decides whether sendCmd runs. Any other
        // scan code falls back to the key-code result.
        if (is2Joycon) {
            // Joy-Con buttons are also mapped by scan code
            val handledAlternative = when (event.scanCode) {
                544 -> {
                    MComponent.x360Controller.buttonStateChange(0, pressed)
                }

                545 -> {
                    MComponent.x360Controller.buttonStateChange(1, pressed)
                }

                546 -> {
                    MComponent.x360Controller.buttonStateChange(2, pressed)
                }

                547 -> {
                    MComponent.x360Controller.buttonStateChange(3, pressed)
                }

                else -> handled
            }
            if (handledAlternative)
                MComponent.x360Controller.sendCmd()
        } else {
            if (handled)
                MComponent.x360Controller.sendCmd()
        }


        return true

    }

    /**
     * deviceId is stored next to the device so that list lookups can compare ids directly.
     */
    data class GameController(val deviceId: Int, val inputDevice: InputDevice)


    private fun getGameControllers(): List<GameController> {
        val gameControllers: MutableList<GameController> = ArrayList()
        val deviceIds = InputDevice.getDeviceIds()
        for (deviceId in deviceIds) {
            val dev = InputDevice.getDevice(deviceId)
            if (dev == null) continue
            // Only devices that report the gamepad and joystick sources are kept, and the device
            // named "uinput-fpc" is always skipped. A device that reports only one of the two
            // sources is left out.
            if (dev.name != "uinput-fpc" && dev.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD && dev.sources and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK && dev.sources and InputDevice.SOURCE_CLASS_JOYSTICK == InputDevice.SOURCE_CLASS_JOYSTICK) {
                // Avoids adding the same device id twice.
                var doesntContain = true
                for (simple in gameControllers) {
                    if (simple.deviceId == deviceId) {
                        doesntContain = false
                        break
                    }
                }
                if (doesntContain) gameControllers.add(GameController(deviceId, dev))
            }
        }
        return gameControllers
    }

    fun refreshXboxController() {
        val temp: List<GameController> = getGameControllers()
        var count = temp.size
        var joyconCount = 0
        // Rebuilds the old controller count from the old list size. A Joy-Con pair counted as one
        // last time, so 1 is subtracted if it was seen. Example: an old list of [left Joy-Con,
        // right Joy-Con, gamepad] gives 2.
        val storedCount = gameControllerList.size - (if (is2JoyConDetected) 1 else 0)
        is2JoyConDetected = false
        for (i in temp.indices) {
            if (temp[i].inputDevice.vendorId == 1406 && (temp[i].inputDevice.productId == 8198 || temp[i].inputDevice.productId == 8199))
                joyconCount += 1
        }
        if (joyconCount >= 2) {
            // a pair of Joy-Cons counts as one controller
            count -= 1
            is2JoyConDetected = true
        }

        // Virtual controllers are only added or removed when the count changes; the list always
        // takes the new devices and order.
        if (count < storedCount) {
            //remove x360 controller
            val removeNum = gameControllerList.size - temp.size


            // Device type byte 3 is passed with the number to remove, and the completion callback
            // does nothing.
            DeviceManagement()
                .removePluggedInDevice(
                    arrayOf(
                        Pair(
                            3.toByte(),
                            removeNum.toByte()
                        )
                    )
                ) {
                }
            gameControllerList = temp

        } else if (count > storedCount) {
            //add x360 controller
            val deviceManagement = DeviceManagement()
            // Passes the highest index as count - 1. For example, a second controller appearing
            // passes 1, and the completion callback is empty.
            deviceManagement.addAppliedDevice(
                DeviceManagement.DeviceMeta(
                    3.toByte(),
                    (count - 1).toByte()
                )
            )
            deviceManagement.applyDevices {
            }
            gameControllerList = temp
        }
        // The list is replaced on every refresh, even when the count is unchanged. A reconnect
        // therefore picks up new device ids and order, and player ids can shift.
        gameControllerList = temp


    }


    /////////////////////////////////////////////////////////////////////////////////////////
    // UI
    /////////////////////////////////////////////////////////////////////////////////////////

    private fun hideSystemUI() {
        // The bars stay hidden for the whole session. A swipe from the edge shows them only for a
        // moment before they hide again.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

}
