package com.zenrimex.network

import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

/** The handshake's and the signalling's resends, and a PC that refuses the phone. */
@RunWith(RobolectricTestRunner::class)
class SignallingRulesTest {
    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private fun pc() = LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = 40 }

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    @Test
    fun lostHandshakesAndOffersAreResentUntilAnswered() {
        val host = PcHostRule(extraSettings = mapOf("ignoreHandshakes" to "2", "ignoreOffers" to "1"))
        runHost(host) {
            MoApplication.connectLocalHost(pc(), {}, context)
            waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
            val log = host.log()
            assertEquals(3, log.count { it.contains("handshake (v2)") })
            assertEquals(1, log.count { it.contains("offer dropped") })
            assertEquals(1, log.count { it.contains("offer received") })
        }
    }

    @Test
    fun aRefusalEndsTheConnection() {
        val host = PcHostRule(extraSettings = mapOf("reject" to "true"))
        runHost(host) {
            val target = pc()
            val states = mutableListOf<ConnectState>()
            MoApplication.connectLocalHost(target, { states.add(it) }, context)
            waitUntil("the refusal arrives") { ConnectState.Rejected in states }
            waitUntil("the connection is torn down") { MoApplication.peerConnectionClient == null }
            assertNull(MoApplication.connectingHost)
            assertNull(MoApplication.udp)
            host.awaitLog("mbus closed")
        }
    }

    @Test
    fun aPcThatNeverAnswersTheHandshakeFailsTheConnection() {
        val states = mutableListOf<ConnectState>()
        MoApplication.connectLocalHost(pc(), { states.add(it) }, context)
        waitUntil("the failure is reported") { ConnectState.Failed in states }
        assertNull(MoApplication.connectingHost)
    }

    /** Runs block while the stand-in PC host of these settings is up. */
    private fun runHost(host: PcHostRule, block: () -> Unit) {
        host.apply(object : Statement() { override fun evaluate() = block() }, Description.EMPTY).evaluate()
    }
}
