package com.zenrimex.core.ui.main

import android.Manifest
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.ui.main.vcamera.VirtualCameraActivity
import com.zenrimex.core.ui.projector.ProjectorActivity
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/** The Utilities tab of the main screen: each tile opens its tool, or says why the connection does not allow it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UtilitiesTest {
    private val host = PcHostRule()
    private val compose = createAndroidComposeRule<ComMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = compose.activity

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private val tiles = listOf(
        "Ms title remotedesktop" to RemoteDesktopActivity::class.java,
        "File explorer" to FileExplorerActivity::class.java,
        "Task manager" to TaskManagerActivity::class.java,
        "Ms title datacable" to DataCableActivity::class.java,
        "Remote camera" to CameraActivity::class.java,
        "Virtual camera" to VirtualCameraActivity::class.java,
        "Ms title projector" to ProjectorActivity::class.java,
    )

    private fun connectLocally() {
        connectDeskPc(context)
    }

    /** Taps a tile of the Utilities tab; returns the activity it started, if any. */
    private fun tap(title: String): Class<*>? {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
        compose.waitForIdle()
        return shadowOf(context).nextStartedActivity?.component?.let { Class.forName(it.className) }
    }

    private fun awaitSnackbar(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun eachTileOpensItsTool() {
        connectLocally()
        compose.onNodeWithContentDescription("Utility tools").performClick()
        tiles.forEach { (title, activity) -> assertEquals(title, activity, tap(title)) }
    }

    @Test
    fun overBluetoothNoToolOpens() {
        shadowOf(context.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val pc = BluetoothHost(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"))
        ConnectViewModel().connectBluetoothHost(pc, {}, context)
        waitUntil("the PC is connected over Bluetooth") { MoApplication.connectedHost === pc }
        compose.onNodeWithContentDescription("Utility tools").performClick()
        assertNull(tap("Task manager"))
        awaitSnackbar("Fucntion not support bth")
    }

    @Test
    fun overARemoteConnectionTheProjectorDoesNotOpen() {
        connectLocally()
        // A remote connection is an authenticated one without the LAN link (MoApplication.isRemoteConnection).
        val udp = MoApplication.udp
        MoApplication.udp = null
        try {
            compose.onNodeWithContentDescription("Utility tools").performClick()
            assertNull(tap("Ms title projector"))
            awaitSnackbar("Not available in remote")
            assertEquals(RemoteDesktopActivity::class.java, tap("Ms title remotedesktop"))
        } finally {
            MoApplication.udp = udp
        }
    }
}
