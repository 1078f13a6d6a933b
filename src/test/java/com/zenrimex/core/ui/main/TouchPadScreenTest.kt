package com.zenrimex.core.ui.main

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.KeyEvent
import android.view.VelocityTracker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.TouchInjectionScope
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The Touchpad tab of the main screen, connected to the stand-in PC host. */
@RunWith(RobolectricTestRunner::class)
class TouchPadScreenTest {
    private val host = PcHostRule(extraSettings = mapOf("volume" to "0.25"))
    private val compose = createAndroidComposeRule<ComMainActivity>()

    /** Before the screen starts: the phone has a gyroscope, and a "Copy" widget (Ctrl+C) is selected. */
    private val phone = object : ExternalResource() {
        override fun before() {
            // Robolectric's VelocityTracker shadow keeps the samples of a tracker that an earlier test recycled
            // into the framework's pool (of two): take those out, so the drag's speed is its own.
            repeat(2) { VelocityTracker.obtain() }
            val context = ApplicationProvider.getApplicationContext<MoApplication>()
            shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
            val copy = MCButton().apply {
                mx = 0f; my = 0f; mWidth = 1f; mHeight = 1f; text = "Copy"
                downInputs.addAll(listOf(KeyboardInput(0, 224), KeyboardInput(0, 6)))
                upInputs.addAll(listOf(KeyboardInput(1, 6), KeyboardInput(1, 224)))
            }
            val page = MCRatioLayoutPage().apply { controlList.add(copy) }
            val file = LayoutParser.serialize(context, true, listOf(page), "portrait", "Copy keys", null, "", "", "", 0f, 0f, "false")
            val widget = LayoutParser.getLayoutInfo(context, file, null, null, true)!!
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(TouchPadScreenViewModel.PREFERENCE_KEY_SELECTED_WIDGETS_SHA1, JSONArray(listOf(widget.sha1)).toString()).commit()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(phone).around(compose)

    private val context get() = compose.activity

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun connect() {
        connectDeskPc(context)
        compose.waitForIdle()
    }

    private val TouchInjectionScope.pad get() = percentOffset(0.5f, 0.3f)

    @Test
    fun touchpadDragMovesTheCursorTapClicksTwoFingerDragScrolls() {
        connect()
        // The touchpad fills the area under the top bar.
        compose.onRoot().performTouchInput {
            down(pad)
            moveBy(Offset(40f, 0f))
            moveBy(Offset(0f, 30f))
            up()
        }
        host.awaitLog("mouse move 90,0 -> cursor 1050,540")
        compose.onRoot().performTouchInput {
            down(0, pad)
            down(1, pad + Offset(40f, 0f))
            repeat(2) {
                updatePointerBy(0, Offset(0f, -20f))
                updatePointerBy(1, Offset(0f, -20f))
                move()
            }
            up(1)
            up(0)
        }
        host.awaitLog("mouse wheel -1")
        compose.onRoot().performTouchInput { down(pad); up() }
        host.awaitLog("DEVICE/mouse (6 bytes): 00 00 01 00 00 00")
        host.awaitLog("mouse left up")
        // Neither the drag nor the scroll clicked.
        assertEquals(1, host.log().count { it.contains("mouse left down") || it.contains("mouse right down") })
    }

    @Test
    fun airMouseMovesThePcMouseWithTheGyroscope() {
        connect()
        compose.onNodeWithContentDescription("Mouse 3d").performClick()
        val manager = shadowOf(context.getSystemService(SensorManager::class.java))
        val gyroscope = context.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!!
        // Turning about z at -1 rad/s and about x at 0.5 rad/s for 20 ms: 12 right, 6 up.
        for (time in listOf(1_000_000_000L, 1_020_000_000L)) {
            manager.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(floatArrayOf(0.5f, 0f, -1f)).setTimestamp(time).build()
            )
        }
        host.awaitLog("mouse move 12,-6")
        compose.onNodeWithContentDescription("Mouse 3d").performClick()
        assertTrue(manager.listeners.isEmpty())
    }

    @Test
    fun airMouseWithoutAWorkingGyroscopeSaysSo() {
        val manager = shadowOf(context.getSystemService(SensorManager::class.java))
        manager.setForceListenersToFail(true)
        compose.onNodeWithContentDescription("Mouse 3d").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Sensor not available")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aSelectedWidgetShowsOverTheTouchpadAndItsButtonSendsItsKeys() {
        connect()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Copy keys")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Copy keys").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Copy")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Copy").performClick()
        host.awaitLog("key down LeftCtrl")
        host.awaitLog("key down C")
        host.awaitLog("key up C")
        host.awaitLog("key up LeftCtrl")
    }

    @Test
    fun remoteTypingSendsACharacterAsKeysAndLongerTextAsPaste() {
        connect()
        compose.onNodeWithContentDescription("Keyboard").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("a")
        host.awaitLog("DEVICE/keyboard (10 bytes): 00 01 00 00 04 00 00 00 00 00")
        host.awaitLog("key up A")
        compose.onNode(hasSetTextAction()).performTextInput("Hello, PC")
        host.awaitLog("paste text \"Hello, PC\"")
    }

    @Test
    fun remoteTypingEncodesShiftAndKeysOfTheKeyboard() {
        connect()
        compose.onNodeWithContentDescription("Keyboard").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("A")
        host.awaitLog("DEVICE/keyboard (10 bytes): 00 01 02 00 04 00 00 00 00 00")
        host.awaitLog("key up LeftShift")
        compose.onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Backspace) }
        host.awaitLog("key down Backspace")
        host.awaitLog("key up Backspace")
    }

    @Test
    fun volumeKeysSetThePcVolumeAndShowIt() {
        connect()
        context.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        host.awaitLog("volume set to 72%")
        // The overlay asks the PC for its volume and shows the answer.
        compose.waitForIdle()
        host.awaitLog("volume is 72%")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("71%")).fetchSemanticsNodes().isNotEmpty() }
        context.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        host.awaitLog("volume set to 62%")
    }
}
