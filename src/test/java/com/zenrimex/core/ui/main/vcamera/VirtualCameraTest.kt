package com.zenrimex.core.ui.main.vcamera

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.camera.CameraH264Service
import com.zenrimex.testing.LocalService
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone as the PC's webcam, for a user without premium, against the stand-in PC host. */
@RunWith(RobolectricTestRunner::class)
class VirtualCameraTest {
    private val host = PcHostRule(extraSettings = mapOf("cameraUseSeconds" to "1"))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    @Test
    fun enableStartPauseDisableWithThePremiumLimits() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        connectDeskPc(context)
        val service = LocalService(CameraH264Service::class.java)
        val scenario = ActivityScenario.launch(VirtualCameraActivity::class.java)
        lateinit var viewModel: ManageCameraViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[ManageCameraViewModel::class.java] }

        compose.onNodeWithText("Edit camera info").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Office cam")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Premium only")).fetchSemanticsNodes().isNotEmpty() }
        viewModel.updateCameraResolution(context, 1920, 1080)
        assertEquals(640 to 480, viewModel.camera.value.let { it.width to it.height })
        assertFalse(viewModel.camera.value.name == "Office cam")

        compose.onNodeWithText("Enable").performClick()
        val enabled = host.awaitLog("virtual camera enabled")
        assertTrue(enabled, enabled.contains("\"width\":480,\"height\":640"))
        val handle = enabled.substringAfterLast("handle ").trim().toULong()
        waitUntil("the phone keeps the host's handle") { viewModel.camera.value.handle == handle && viewModel.camera.value.isEnabled }
        waitUntil("the host's start reaches the camera service") {
            service.deliverStarts()
            service.actions.contains(CameraH264Service.ACTION_START_CAPTURE)
        }
        host.awaitLog("virtual camera closed by the application")
        waitUntil("the host's pause reaches the camera service") {
            service.deliverStarts()
            service.actions.contains(CameraH264Service.ACTION_PAUSE_CAPTURE)
        }

        compose.onNodeWithText("Disable").performClick()
        host.awaitLog("virtual camera disabled: handle $handle")
        waitUntil("the camera is disabled and its service stopped") {
            service.deliverStarts()
            !viewModel.camera.value.isEnabled && service.actions.contains(CameraH264Service.ACTION_STOP_CAPTURE)
        }
        // Without premium a larger camera is enabled at 640x480 all the same.
        viewModel.enableCamera(context, "Big", 1920, 1080)
        waitUntil("the second camera is enabled") { host.log().count { it.contains("virtual camera enabled") } == 2 }
        assertTrue(host.log().last { it.contains("virtual camera enabled") }.contains("\"width\":480,\"height\":640"))
    }

    @Test
    fun aLandscapeCameraIsEnabledAtItsLandscapeSize() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        connectDeskPc(context)
        val scenario = ActivityScenario.launch(VirtualCameraActivity::class.java)
        lateinit var viewModel: ManageCameraViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[ManageCameraViewModel::class.java] }
        viewModel.setPortrait(context, false)
        viewModel.enableCamera(context, "Desk cam", 640, 480)
        assertTrue(host.awaitLog("virtual camera enabled").contains("\"width\":640,\"height\":480"))
    }
}
