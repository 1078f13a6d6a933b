package com.zenrimex.network

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.ui.main.ConnectionCard
import com.zenrimex.core.ui.main.HostScanRoute
import com.zenrimex.core.ui.main.HostScanViewModel
import com.zenrimex.core.ui.main.cancelConnection
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A PC with a connection password: the password dialog asks, a wrong one is refused. */
@RunWith(RobolectricTestRunner::class)
class ConnectionPasswordTest {
    private val host = PcHostRule(password = "secret")
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private val pc = LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = 40 }

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun sendPassword(password: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(password)
        compose.onNodeWithText("Send").performClick()
    }

    @Test
    fun theConnectionCardAsksForThePasswordAndShowsTheConnection() {
        compose.setContent { PCRemoteAndroidTheme { ConnectionCard() } }
        MoApplication.connectLocalHost(pc, {}, context)
        waitUntil("the PC asks for its password") { pc.connectState == ConnectState.RequirePsw }
        sendPassword("secret")
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Main connect toast success")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theScanScreenRefusesAWrongPasswordAndConnectsWithTheRightOne() {
        compose.setContent { PCRemoteAndroidTheme { HostScanRoute(HostScanViewModel()) {} } }
        MoApplication.connectLocalHost(pc, {}, context)
        waitUntil("the PC asks for its password") { pc.connectState == ConnectState.RequirePsw }
        sendPassword("wrong")
        host.awaitLog("wrong password")
        waitUntil("the wrong password is refused") { pc.connectState == ConnectState.WrongPsw }
        sendPassword("secret")
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        host.awaitLog("authenticated")
    }

    @Test
    fun cancellingAWaitingConnectionClosesItAndClearsTheState() {
        MoApplication.connectLocalHost(pc, {}, context)
        waitUntil("the PC asks for its password") { pc.connectState == ConnectState.RequirePsw }
        runBlocking { cancelConnection(context) }
        host.awaitLog("mbus closed")
        assertNull(MoApplication.connectingHost)
        assertNull(MoApplication.peerConnectionClient)
    }
}
