package com.zenrimex.network

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.ui.main.ConnectViewModel
import com.zenrimex.core.ui.main.HostScanActivity
import com.zenrimex.core.ui.main.HostScanViewModel
import com.zenrimex.core.ui.main.disconnectAll
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The LAN jobs from the host scan screen, against the stand-in PC host in zpc. */
@RunWith(RobolectricTestRunner::class)
class ConnectToPcTest {
    private val host = PcHostRule(name = "Desk PC")
    private val compose = createAndroidComposeRule<HostScanActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = compose.activity

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun scannedHost(): LocalHost {
        val scan = ViewModelProvider(compose.activity)[HostScanViewModel::class.java]
        waitUntil("the scan lists the PC") { scan.localHostList.any { it.name == "Desk PC" } }
        return scan.localHostList.first { it.name == "Desk PC" && it.address == "10.28.51.1" }
    }

    private fun connect(target: LocalHost) {
        ViewModelProvider(compose.activity)[ConnectViewModel::class.java].connectHostExclusive(target, {}, context)
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
    }

    @Test
    fun scanListsThePcWithItsName() {
        scannedHost()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Desk PC")).fetchSemanticsNodes().isNotEmpty() }
        host.awaitLog("discovery from /10.28.51.2")
    }

    @Test
    fun connectOpensTheChannelAndAuthenticates() {
        val target = scannedHost()
        connect(target)
        assertEquals(ConnectState.Authenticated, target.connectState)
        host.awaitLog("mbus open")
        host.awaitLog("phone")
        host.awaitLog("mbus FILE/known folders")
        waitUntil("the known folders arrive") { MoApplication.knownFoldersInHost?.size == 2 }
    }

    @Test
    fun disconnectClosesTheChannelAndClearsTheState() {
        connect(scannedHost())
        runBlocking { disconnectAll(context) }
        host.awaitLog("mbus closed")
        assertNull(MoApplication.connectedHost)
        assertNull(MoApplication.peerConnectionClient)
        assertNull(MoApplication.udp)
    }

    @Test
    fun theLastHostReconnectsFromThePreferences() {
        connect(scannedHost())
        runBlocking { MoApplication.cleanUp(context) }
        val saved = LocalHost.fromPreference(PreferenceManager.getDefaultSharedPreferences(context))!!
        assertEquals("Desk PC", saved.name)
        MoApplication.connectLocalHost(saved, {}, context)
        waitUntil("the saved PC is connected again") { MoApplication.connectedHost?.isAuthenticated() == true }
        assertEquals("10.28.51.1", (MoApplication.connectedHost as LocalHost).address)
    }
}
