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
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A PC with a connection password: the card's password dialog asks, a wrong one is refused. */
@RunWith(RobolectricTestRunner::class)
class ConnectionPasswordTest {
    private val host = PcHostRule(password = "secret")
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    @Test
    fun passwordDialogRefusesAWrongPasswordAndConnectsWithTheRightOne() {
        compose.setContent { PCRemoteAndroidTheme { ConnectionCard() } }
        val target = LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = 40 }
        MoApplication.connectLocalHost(target, {}, context)
        waitUntil("the PC asks for its password") { target.connectState == ConnectState.RequirePsw }

        compose.onNode(hasSetTextAction()).performTextInput("wrong")
        compose.onNodeWithText("Send").performClick()
        host.awaitLog("wrong password")
        waitUntil("the wrong password is refused") { target.connectState == ConnectState.WrongPsw }

        compose.onNode(hasSetTextAction()).performTextReplacement("secret")
        compose.onNodeWithText("Send").performClick()
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        host.awaitLog("authenticated")
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Main connect toast success")).fetchSemanticsNodes().isNotEmpty() }
    }
}
