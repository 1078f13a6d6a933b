package com.zenrimex.core.ui.main

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.VibratorManager
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.components.MCDSUSensor
import com.zenrimex.core.ui.components.MCJoyStick
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MCSensor
import com.zenrimex.core.ui.components.MCSlider
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.devices.DSUController
import com.zenrimex.devices.GamePadInput
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.devices.X360Controller
import com.zenrimex.devices.X360ControllerInput
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.joystickEvent
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Playing a layout in LayoutActivity, connected to the stand-in PC host, which logs what each control sends. */
@RunWith(RobolectricTestRunner::class)
class PlayLayoutTest {
    private val host = PcHostRule(extraSettings = mapOf("rumble" to "100,200"))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun freshPads() {
        // the devices are shared by all components, and this JVM runs other tests first
        MComponent.x360Controller = X360Controller()
        MComponent.dsuController = DSUController(0)
    }

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun <T : MComponent> T.at(x: Float, y: Float, width: Float, height: Float): T = apply { mx = x; my = y; mWidth = width; mHeight = height }

    /** Connects to the PC, writes the controls as a layout file and opens it as the Layouts tab does. */
    private fun play(vararg controls: MComponent): ActivityScenario<LayoutActivity> {
        connectDeskPc(context)
        val page = MCRatioLayoutPage().apply { controlList.addAll(controls) }
        val file = LayoutParser.serialize(context, false, listOf(page), "landscape", "Play", null, "", "", "", 0f, 0f, "true")
        val info = LayoutParser.getLayoutInfo(context, file, null, null, false)!!
        return ActivityScenario.launch<LayoutActivity>(Intent(context, LayoutActivity::class.java)
            .putExtra("orientation", info.orientation)
            .putExtra("layout_cache_path", LayoutParser.getLayoutFolderPath(context) + info.sha1))
    }

    private fun touch(x: Float, y: Float, toX: Float = x, toY: Float = y) {
        compose.onRoot().performTouchInput {
            down(percentOffset(x, y))
            if (toX != x || toY != y) {
                moveTo(percentOffset((x + toX) / 2, (y + toY) / 2))
                moveTo(percentOffset(toX, toY))
            }
        }
        waitUntil("the touch is handled") { true }
    }

    private fun release() = compose.onRoot().performTouchInput { up() }

    @Test
    fun eachControlSendsItsInputsToThePc() {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY).also { shadowOf(sensorManager).addSensor(it) }
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensorManager).addSensor(it) }
        val gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { shadowOf(sensorManager).addSensor(it) }
        val scenario = play(
            MCButton().at(0f, 0f, 0.2f, 0.3f).apply {
                downInputs.addAll(listOf(X360ControllerInput(0, 0, 12), KeyboardInput(0, 4), GamePadInput(GamePadInput.KEY_TYPE_BUTTON, 0, 3)))
                upInputs.addAll(listOf(X360ControllerInput(0, 1, 12), KeyboardInput(1, 4), GamePadInput(GamePadInput.KEY_TYPE_BUTTON, 1, 3)))
            },
            MCJoyStick().at(0.6f, 0f, 0.3f, 0.5f),
            MCSlider().at(0f, 0.6f, 0.4f, 0.2f).apply { axisType.intValue = 1 },
            // x axis on the right stick X, y on the right stick Y of the X360 pad
            MCSensor().at(0.5f, 0.6f, 0.2f, 0.2f).apply {
                isInitialEnable = true; xAxisDevice.intValue = 9; xAxisKeyType.intValue = 5; yAxisKeyType.intValue = 6
            },
            MCDSUSensor().at(0.8f, 0.6f, 0.2f, 0.2f).apply { isInitialEnable = true },
            MCPhysicalButton().apply {
                downInputs.add(X360ControllerInput(0, 0, 13)); upInputs.add(X360ControllerInput(0, 1, 13))
            },
            // a controller's Z axis past +0.5 holds X
            MCPhysicalButton().apply {
                motionAxis = MotionEvent.AXIS_Z; motionAxisTriggerValue = 0.5f
                downInputs.add(X360ControllerInput(0, 0, 14)); upInputs.add(X360ControllerInput(0, 1, 14))
            },
        )
        // playing applies the devices the layout uses
        host.awaitLog("plugged in type 3 player 0")
        host.awaitLog("plugged in type 1 player 0")

        touch(0.1f, 0.15f)
        host.awaitLog("X360 player 0 buttons 1000")
        host.awaitLog("key down A")
        host.awaitLog("DInput player 0 POV 0 buttons 00000008")
        release()
        host.awaitLog("X360 player 0 buttons 0000")

        // the joystick pushed past its right edge gives the full left stick X
        touch(0.75f, 0.25f, 0.99f, 0.25f)
        host.awaitLog("LX 32767 LY 0")
        release()

        // the slider drawn to its right end gives the full left trigger
        touch(0.2f, 0.7f, 0.45f, 0.7f)
        host.awaitLog("LT 255")
        release()

        // gravity along x tips the right stick fully
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(9.81f, 0f, 9.81f)).setTimestamp(1).build(), gravity)
        host.awaitLog("RX 32767")

        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 9.8f, 0f)).setTimestamp(1).build(), accelerometer)
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(floatArrayOf(0f, 0f, 0f)).setTimestamp(2_000_000).build(), gyroscope)
        host.awaitLog("DSU player 0 acc 1.00 -0.00 0.00")

        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)) }
        host.awaitLog("buttons 2000")
        // an axis presses once when it passes the trigger value and releases once when it comes back
        scenario.onActivity { it.dispatchGenericMotionEvent(joystickEvent(MotionEvent.AXIS_Z, 0.8f)) }
        scenario.onActivity { it.dispatchGenericMotionEvent(joystickEvent(MotionEvent.AXIS_Z, 0.9f)) }
        scenario.onActivity { it.dispatchGenericMotionEvent(joystickEvent(MotionEvent.AXIS_Z, 0.2f)) }
        waitUntil("X is pressed and released once") {
            host.log().filter { it.contains("X360 player") }.map { it.substringAfter("buttons ").take(4) }.takeLast(3) == listOf("2000", "6000", "2000")
        }
        scenario.close()
    }

    @Test
    fun aButtonScriptRunsItsCallsInOrder() {
        val scenario = play(
            MCButton().at(0f, 0f, 0.5f, 0.5f).apply { script.value = "down(x360, ljs, 0.5, 0.5); click(x360_lt); up(kb_a)" },
            MCButton().at(0.5f, 0.5f, 0.5f, 0.5f).apply { script.value = "click(kb_b),click(x360_y)" },
        )
        touch(0.25f, 0.25f)
        release()
        // ';' form: device then arguments; a stick ratio maps to +-16383, with Y upwards
        host.awaitLog("LX 16383 LY -16383")
        host.awaitLog("LT 255")
        host.awaitLog("DEVICE/keyboard")
        // ',' form: each call one prefixed argument
        touch(0.75f, 0.75f)
        release()
        host.awaitLog("key down B")
        host.awaitLog("X360 player 0 buttons 8000")
        scenario.close()
    }

    @Test
    fun aLinearAccelerationSensorLeavesTheAbsoluteMouseCentred() {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION).also { shadowOf(sensorManager).addSensor(it) }
        val scenario = play(MCSensor().at(0f, 0f, 0.2f, 0.2f).apply {
            isInitialEnable = true; sensorType.intValue = MCSensor.SENSOR_TYPE_LINEAR_ACCELERATION
            xAxisDevice.intValue = 0; xAxisKeyType.intValue = 14; yAxisDevice.intValue = 6
        })
        compose.waitForIdle()
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(linear).setValues(floatArrayOf(3f, 0f, 0f)).setTimestamp(1).build(), linear)
        // the absolute-mouse report (device 6, buttons 0) with X at the centre, 32767
        host.awaitLog(": 06 01 00 7f ff")
        scenario.close()
    }

    @Test
    fun aButtonRepeatingWithoutEndStopsWhenTheLayoutCloses() {
        val scenario = play(MCButton().at(0f, 0f, 1f, 1f).apply {
            repeatTimes = -1; repeatTimeInterval = 100
            downInputs.add(KeyboardInput(0, 4)); upInputs.add(KeyboardInput(1, 4))
        })
        touch(0.5f, 0.5f)
        release()
        // each round starts on the main thread
        waitUntil("the first round is sent") { host.log().any { it.contains("key up A") } }
        scenario.close()
        val closed = System.currentTimeMillis()
        waitUntil("a round under way has ended") { System.currentTimeMillis() > closed + 300 }
        val presses = host.log().count { it.contains("key down A") }
        waitUntil("ten more rounds' time has passed") { System.currentTimeMillis() > closed + 1300 }
        assertEquals(presses, host.log().count { it.contains("key down A") })
    }

    @Test
    fun aRumbleFromThePcVibratesThePhone() {
        // ComMainActivity sets up the vibrator when the program starts
        MComponent.vibrator = null
        MComponent.setVibrator(context, true)
        val scenario = play(MCButton().at(0f, 0f, 1f, 1f).apply {
            downInputs.add(X360ControllerInput(0, 0, 12)); upInputs.add(X360ControllerInput(0, 1, 12))
        })
        host.awaitLog("plugged in type 3 player 0")
        touch(0.5f, 0.5f)
        release()
        host.awaitLog("rumble player 0")
        val vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        waitUntil("the phone vibrates for the large motor") { shadowOf(vibrator).milliseconds == 40L }
        scenario.close()
    }
}
