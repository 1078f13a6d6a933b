package com.zenrimex.core.ui.main

import android.app.Application
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.devices.X360Controller
import com.zenrimex.devices.X360ControllerInput
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Controller management from the Layouts tab's settings sheet, against the stand-in PC host. */
@RunWith(RobolectricTestRunner::class)
class ControllerSettingsTest {
    private val host = PcHostRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun cleanUp() = runBlocking {
        X360Controller.forcePlayerID = 0
        MoApplication.cleanUp(context)
    }

    private val inSheet = hasAnyAncestor(hasAnyDescendant(hasText("Controller manage")))
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun confirm() = compose.onNodeWithText("OK").performClick()

    @Test
    fun padsArePluggedInAndUnpluggedWithTheirPlayerIds() {
        connectDeskPc(context)
        lateinit var model: LayoutsScreenViewModel
        compose.setContent {
            model = viewModel()
            PCRemoteAndroidTheme { LayoutsScreen(snackBarHostState = SnackbarHostState(), viewModel = model) }
        }
        // the tab asks for the unplug profile and the plugged-in pads when it shows
        host.awaitLog("mbus DEVICE/management (4 bytes): 00 05 03 00")
        host.awaitLog("mbus DEVICE/management (3 bytes): 00 05 02")
        compose.onNodeWithContentDescription("Controller manage").performClick()

        val add = compose.onNode(inSheet and isButton and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))
        add.performScrollTo().performClick()
        confirm()
        host.awaitLog("plugged in type 3 player 0")
        waitUntil("the X360 pad is counted") { model.x360ControllerCount == 1 }

        compose.onNodeWithText("Dinput controller").performScrollTo().performClick()
        add.performScrollTo().performClick()
        confirm()
        host.awaitLog("plugged in type 2 player 0")
        compose.onNodeWithText("Dsu controller").performScrollTo().performClick()
        add.performScrollTo().performClick()
        confirm()
        host.awaitLog("plugged in type 4 player 0")
        waitUntil("the DSU pad is counted") { model.dsuControllerCount == 1 && model.dinputControllerCount == 1 }

        compose.onNode(inSheet and isButton and hasContentDescription("Remove")).performScrollTo().performClick()
        confirm()
        host.awaitLog("unplugged type 4 player 0")
        waitUntil("the DSU pad is gone") { model.dsuControllerCount == 0 && model.x360ControllerCount == 1 }

        compose.onNodeWithText("Unplug controllers").performScrollTo().performClick()
        host.awaitLog("unplug profile true true false")

        // X360 tab: force player 2, which the pad's reports then carry
        compose.onNodeWithText("X360 controller").performScrollTo().performClick()
        compose.onNodeWithText("Per defined").performScrollTo().performClick()
        compose.onNodeWithText("Force player 2").performClick()
        MComponent.sendInput(X360ControllerInput(0, 0, 12))
        host.awaitLog("X360 player 1 buttons")
    }
}
