package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The touchpad's gesture rules, as the PC receives them. */
@RunWith(RobolectricTestRunner::class)
class MCTouchPadTest {
    private val host = PcHostRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private lateinit var pad: MCTouchPad

    @Before
    fun showThePad() {
        pad = MCTouchPad(context).apply { mx = 0f; my = 0f; mWidth = 1f; mHeight = 1f }
        compose.setContent { MCRatioView(Modifier.fillMaxSize(), listOf(pad)) }
        connectDeskPc(context)
    }

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    @Test
    fun onlyAQuickStillTapClicksAndTwoFingersClickRight() {
        // Held past CLICK_TRIGGER_DURATION_MS, or moved a step over MOVE_GESTURE_DETECTED_DISTANCE_DP: no click.
        compose.onRoot().performTouchInput { down(center) }
        Thread.sleep(400)
        compose.onRoot().performTouchInput { up() }
        compose.onRoot().performTouchInput { down(center); moveBy(Offset(10f, 0f)); up() }
        host.awaitLog("mouse move")
        compose.onRoot().performTouchInput { down(0, center); down(1, center + Offset(50f, 0f)); up(1); up(0) }
        host.awaitLog("mouse right up")
        // Steps under the distance still make a tap.
        compose.onRoot().performTouchInput { down(center); moveBy(Offset(3f, 0f)); up() }
        host.awaitLog("mouse left up")
        assertEquals(1, host.log().count { it.contains("mouse left down") })
    }

    @Test
    fun gesturesTurnedOffInTheSettingsSendNothing() {
        // As restored from the preference touchpad_gesture: one-finger click and two-finger scroll off.
        pad.setupGestures(pad.mTouchPadGestureDetector.gesturesValue and (0x01 or 0x08).inv())
        compose.onRoot().performTouchInput {
            down(0, center); down(1, center + Offset(50f, 0f))
            repeat(3) { updatePointerBy(0, Offset(0f, -20f)); updatePointerBy(1, Offset(0f, -20f)); move() }
            up(1); up(0)
        }
        compose.onRoot().performTouchInput { down(center); up() }
        compose.onRoot().performTouchInput { down(center); moveBy(Offset(20f, 0f)); up() }
        host.awaitLog("mouse move")
        Thread.sleep(300)
        assertFalse(host.log().any { it.contains("mouse wheel") || it.contains("mouse left down") })
    }
}
