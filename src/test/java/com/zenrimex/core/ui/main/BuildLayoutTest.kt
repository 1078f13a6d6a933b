package com.zenrimex.core.ui.main

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.components.MCJoyStick
import com.zenrimex.core.ui.components.MCPhysicalButton
import com.zenrimex.core.ui.components.MCSensor
import com.zenrimex.core.ui.components.MCSlider
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.devices.DeviceManagement
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.devices.X360ControllerInput
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.testing.joystickEvent
import com.zenrimex.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Building a new layout in LayoutActivity's build mode, as the Layouts tab's "edit landscape" opens it. */
@RunWith(RobolectricTestRunner::class)
class BuildLayoutTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: LayoutActivity
    private val components get() = ViewModelProvider(activity)[MCRatioViewContainerViewModel::class.java].pageList[0].controlList

    private val closePanel = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)

    @Before
    fun forgetCachedLists() {
        LayoutWorker.localLayoutSha1List = null
    }

    /** The builder's own window (menus and pickers open in windows of their own). */
    private fun builder() = compose.onNode(isRoot() and hasAnyDescendant(hasText("page")))

    /** A point of the editing area (below the page tabs) in root coordinates, from its ratios. */
    private fun area(rx: Float, ry: Float): Offset {
        val root = builder().fetchSemanticsNode().boundsInRoot
        val top = compose.onNodeWithText("page").fetchSemanticsNode().boundsInRoot.bottom
        return Offset(root.width * rx, top + (root.bottom - top) * ry)
    }

    private fun center(c: MComponent) = area(c.mx + c.mWidth / 2, c.my + c.mHeight / 2)

    private fun drag(from: Offset, to: Offset) = builder().performTouchInput { swipe(from, to, 400) }

    private fun tap(at: Offset) = builder().performTouchInput { click(at) }

    private fun add(item: String, toRx: Float, toRy: Float): MComponent {
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
        drag(area(0.5f, 0.5f), area(toRx, toRy))
        return components.last()
    }

    private fun build() = ActivityScenario.launch<LayoutActivity>(Intent(context, LayoutActivity::class.java)
        .putExtra("isBuildMode", true).putExtra("orientation", "landscape")).onActivity { activity = it }

    /** Adds [label] to the open button's inputs from the Qwerty keyboard in picker mode. */
    private fun pickKey(label: String) {
        compose.onNode(hasText("Add") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Qwerty kb").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        val keyboard = Robolectric.buildActivity(QwertyKeysActivity::class.java, request.intent).setup()
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(200)
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performTouchInput { up() }
        compose.waitForIdle()
        waitUntil("the keyboard returns its key") { keyboard.get().isFinishing }
        shadowOf(activity).receiveResult(request.intent, shadowOf(keyboard.get()).resultCode, shadowOf(keyboard.get()).resultIntent)
        keyboard.destroy()
        compose.waitForIdle()
    }

    @Test
    fun keysPickedFromTheKeyboardShowByNameInTheButtonsPanel() {
        build()
        val button = add("Add button", 0.2f, 0.2f)
        tap(center(button))
        pickKey("Ctrl")
        pickKey("C")
        compose.onNodeWithText("Keyboard Left Ctrl Down / Keyboard Left Ctrl Up").assertExists()
        compose.onNodeWithText("Keyboard C Down / Keyboard C Up").assertExists()
    }

    @Test
    fun aBuiltLayoutIsSavedAndReadsBackTheSame() {
        build()

        val button = add("Add button", 0.2f, 0.2f) as MCButton
        val joystick = add("Add joystick", 0.8f, 0.2f) as MCJoyStick
        val slider = add("Add slider", 0.2f, 0.8f) as MCSlider
        val sensor = add("Add sensor", 0.8f, 0.8f) as MCSensor
        assertTrue("moved: ${button.mx} ${button.my}", button.mx < 0.2f && button.my < 0.2f)
        assertTrue("moved: ${sensor.mx} ${sensor.my}", sensor.mx > 0.6f && sensor.my > 0.6f)
        assertTrue(joystick.mx > 0.6f && slider.my > 0.6f)

        // the corner handle resizes
        val width = button.mWidth
        val corner = area(button.mx + button.mWidth, button.my + button.mHeight)
        drag(corner - Offset(8f, 8f), corner + Offset(60f, 60f))
        assertTrue("resized: $width -> ${button.mWidth}", button.mWidth > width)

        // the button's inputs: the X360 A button from the picker, and Q from the keyboard in picker mode
        tap(center(button))
        compose.onNode(hasText("Add") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("X360 controller").performClick()
        compose.onNode(hasText("A") and hasClickAction()).performScrollTo().performClick()
        pickKey("Q")
        assertEquals(listOf(X360ControllerInput(0, 0, 12), KeyboardInput(0, 20)), button.downInputs.toList())
        assertEquals(listOf(X360ControllerInput(0, 1, 12), KeyboardInput(1, 20)), button.upInputs.toList())
        compose.onNode(closePanel).performClick()

        // the slider's axis: the left trigger
        tap(center(slider))
        compose.onNode(hasText("LEFT JOYSTICK_X", substring = true)).performScrollTo().performClick()
        compose.onNode(hasText("Xbox 360 LEFT TRIGGER", substring = true)).performClick()
        assertEquals(9 to 1, slider.axisDevice.intValue to slider.axisType.intValue)
        compose.onNode(closePanel).performClick()

        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        val saved = LayoutParser.getAllLayouts(context, false).single()
        assertEquals("New landscape layout", saved.name)
        val pages = LayoutParser.getMCPageList(context, LayoutParser.getLayoutFolderPath(context) + saved.sha1, DeviceManagement())
        assertEquals(components.toList(), pages.single().controlList.toList())
    }

    @Test
    fun aControllerAxisIsCapturedForAPhysicalButton() {
        val scenario = build()
        compose.onNodeWithContentDescription("Edit").performClick()
        compose.onNodeWithText("Physical buttons setup").performScrollTo().performClick()
        compose.onNodeWithText("Physical buttons add").performScrollTo().performClick()
        compose.waitForIdle()
        // in build mode the activity hands a moved axis to the open setup as a broadcast
        scenario.onActivity { it.dispatchGenericMotionEvent(joystickEvent(MotionEvent.AXIS_Z, -0.7f)) }
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNode(hasText("Save") and hasClickAction()).performScrollTo().performClick()
        val physical = components.filterIsInstance<MCPhysicalButton>().single()
        assertEquals(MotionEvent.AXIS_Z to -0.7f, physical.motionAxis to physical.motionAxisTriggerValue)

        // An edit that captures another axis and is cancelled leaves the button as saved.
        compose.onAllNodesWithContentDescription("Edit").onLast().performScrollTo().performClick()
        compose.waitForIdle()
        scenario.onActivity { it.dispatchGenericMotionEvent(joystickEvent(MotionEvent.AXIS_RZ, 0.9f)) }
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNode(hasText("Cancel") and hasClickAction()).performScrollTo().performClick()
        val kept = components.filterIsInstance<MCPhysicalButton>().single()
        assertEquals(MotionEvent.AXIS_Z to -0.7f, kept.motionAxis to kept.motionAxisTriggerValue)
    }
}
