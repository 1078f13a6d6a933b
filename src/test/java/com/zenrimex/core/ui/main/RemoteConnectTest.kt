package com.zenrimex.core.ui.main

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.testing.BackendRule
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Connecting over the Internet: the stand-in PC host in zpc in remote mode, bound to Ada's account
 * and registered with the stand-in signalling server; plus this device's name on the backend.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConnectTest {
    private val backend = BackendRule()
    private val host = PcHostRule(
        password = "desk-pw",
        extraSettings = mapOf(
            "backend" to "http://10.28.51.1:8080", "account" to "ada@example.com", "accountPassword" to "analytical-engine",
            "trustStore" to File("stubs/backend/tls/trust.p12").absolutePath,
        ),
    )
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @Before
    fun hostRegistered() {
        host.awaitLog("registered with the signalling server")
    }

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun awaitText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun showTheScanScreen() = compose.setContent { PCRemoteAndroidTheme { HostScanRoute(HostScanViewModel()) {} } }

    private fun connectById(id: String) {
        compose.onNode(hasText("Connect by id")).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(id)
        compose.onNode(hasText("Go")).performClick()
    }

    @Test
    fun aPcBoundToTheAccountIsListedAndConnectsThroughTheSignallingServer() {
        MoApplication.httpClient.login(context, "ada@example.com", "analytical-engine")
        showTheScanScreen()
        awaitText("Desk PC")
        // the PCs bound to the account come after the ones on this LAN
        compose.onAllNodes(hasText("Desk PC")).onLast().performClick()
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        assertTrue(MoApplication.connectedHost is RemoteHost)
        host.awaitLog("remote offer from session")
        backend.awaitLog(": success")
        host.awaitLog("authenticated")
    }

    @Test
    fun connectingByHostIdAsksForThePcsPassword() {
        val id = host.awaitLog("as host ").substringAfter("as host ")
        showTheScanScreen()
        connectById(id)
        waitUntil("the PC asks for its password") { MoApplication.connectingWithIDHost?.connectState == ConnectState.RequirePsw }
        compose.onNode(hasSetTextAction() and !hasText(id)).performTextReplacement("desk-pw")
        compose.onNode(hasText("Send")).performClick()
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        assertEquals(id, MoApplication.connectedHost?.id)
    }

    @Test
    fun anUnknownHostIdShowsTheError() {
        showTheScanScreen()
        connectById("123456789")
        awaitText("Host id not found")
    }

    @Test
    fun aLoginTheBackendNoLongerTakesShowsLoginExpiredOnTheScan() {
        MoApplication.user.accessTokenExpirationTime = System.currentTimeMillis() + 60_000
        MoApplication.user.saveTokens(context, "never-issued")
        showTheScanScreen()
        waitUntil("the scan says the login expired") { ShadowToast.getTextOfLatestToast() == "Login expired" }
    }

    @Test
    fun renamingThisDeviceRenamesItsHostAndAnInvalidNameIsNotStored() {
        MoApplication.httpClient.login(context, "ada@example.com", "analytical-engine")
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        compose.setContent { PCRemoteAndroidTheme { SettingsView {} } }
        compose.onNode(hasText("Host name")).performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ada's phone")
        compose.onNode(hasText("OK")).performClick()
        backend.awaitLog("renamed to Ada's phone")
        waitUntil("the name is stored") { prefs.getString("mydevice_name", null) == "Ada's phone" }
        val refused = assertThrows(IOException::class.java) { runBlocking { saveDeviceName("x".repeat(33), prefs) } }
        assertEquals("The alias may not be greater than 32 characters.", refused.message)
        assertEquals("Ada's phone", prefs.getString("mydevice_name", null))
    }
}
