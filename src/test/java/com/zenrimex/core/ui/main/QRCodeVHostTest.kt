package com.zenrimex.core.ui.main

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.projector.ProjectorActivity
import com.zenrimex.core.ui.projector.ScreenProjectorService
import com.zenrimex.testing.BackendRule
import com.zenrimex.testing.LocalService
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Connecting the projector to a vhost by QR code: the stand-in PC host in zpc in vhost mode, registered on the
 * stand-in signalling server's /vhost route. ML Kit's decoder and a camera cannot run here, so the scanner's
 * answer is the one its decode callback gives for a valid code: RESULT_OK with the code's text as "result".
 */
@RunWith(RobolectricTestRunner::class)
class QRCodeVHostTest {
    private val backend = BackendRule()
    private val vhost = PcHostRule(
        name = "Meeting room",
        extraSettings = mapOf("vhost" to "4711", "vhostServer" to "10.28.51.1:8443", "trustStore" to File("stubs/backend/tls/trust.p12").absolutePath),
    )
    private val compose = createEmptyComposeRule()
    private lateinit var service: LocalService<ScreenProjectorService>

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(vhost).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking {
        MoApplication.cleanUpVHostConnection(context)
        MoApplication.cleanUp(context)
    }

    /** Opens the projector (with its screen projector service, which it binds) and scans code there. */
    private fun scanInTheProjector(code: String): ActivityScenario<ProjectorActivity> {
        service = LocalService(ScreenProjectorService::class.java)
        val scenario = ActivityScenario.launch(ProjectorActivity::class.java)
        // The app bar's buttons carry no text; the bar comes after the content, scan after back.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        scenario.onActivity { activity: Activity ->
            // (a permission request of the projector screen comes first)
            val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .first { it.intent.component?.className == QRCodeScanActivity::class.java.name }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("result", code))
        }
        return scenario
    }

    @Test
    fun aScannedVHostConnectsAndTakesTheScreenProjection() {
        vhost.awaitLog("registered with the signalling server")
        val scenario = scanInTheProjector("""{"type":"vhost","host_id":"4711","sync_server":"10.28.51.1:8443"}""")
        compose.onNodeWithText("Zenrimex projector").assertExists()
        waitUntil("the vhost is connected") { MoApplication.isConnectedToVhost }
        vhost.awaitLog("remote offer from session")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Disconnect")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Zenrimex projector").assertDoesNotExist()

        compose.onNodeWithText("Start").performClick()
        scenario.onActivity { activity: Activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        }
        waitUntil("the projector service starts") { service.deliverStarts() }
        vhost.awaitLog("projector launched")

        compose.onNodeWithText("Disconnect").performClick()
        compose.onNodeWithText("OK").performClick()
        waitUntil("the vhost is let go") { !MoApplication.isConnectedToVhost && MoApplication.vhostPeerConnectionClient == null }
        vhost.awaitLog("mbus closed")
        waitUntil("the scan screen opens") { shadowOf(context).nextStartedActivity?.component?.className == HostScanActivity::class.java.name }
    }

    @Test
    fun aVHostThatIsNotRegisteredIsNotFoundAndOkClosesTheDialog() {
        scanInTheProjector("""{"type":"vhost","host_id":"999","sync_server":"10.28.51.1:8443"}""")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Target host not found")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Button ok").performClick()
        compose.onNodeWithText("Zenrimex projector").assertDoesNotExist()
        waitUntil("the attempt is let go") { MoApplication.connectingHost == null && MoApplication.vhostPeerConnectionClient == null }
        assertFalse(MoApplication.isConnectedToVhost)
    }
}
