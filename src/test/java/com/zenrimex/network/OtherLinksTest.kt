package com.zenrimex.network

import android.Manifest
import android.bluetooth.BluetoothSocket
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.ui.main.ConnectViewModel
import com.zenrimex.core.ui.main.HostScanViewModel
import com.zenrimex.devices.ZenrimexMouse
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** USB tethering (the namespaces' rndis0 link) and Bluetooth (Robolectric's Bluetooth shadows). */
@RunWith(RobolectricTestRunner::class)
class OtherLinksTest {
    @get:Rule
    val host = PcHostRule()

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    @Test
    fun usbTetheringFindsAndConnectsThePc() {
        assertTrue(HostScanViewModel().connectFromUSB(context) {})
        waitUntil("the PC is connected over USB") { MoApplication.connectedHost?.isAuthenticated() == true }
        assertEquals("10.28.52.1", (MoApplication.connectedHost as LocalHost).address)
        assertEquals("usb", MoApplication.currentConnectionType)
        host.awaitLog("mbus open")
    }

    @Test
    fun bluetoothCarriesTheMousePacket() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val pc = BluetoothHost(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"))
        ConnectViewModel().connectBluetoothHost(pc, {}, context)
        waitUntil("the PC is connected over Bluetooth") { MoApplication.connectedHost === pc && MoApplication.bth != null }

        ZenrimexMouse().mouseEvent(true, false, false, 5, -3, 0)
        val socket = NetworkBTH::class.java.getDeclaredField("socket").apply { isAccessible = true }
            .get(MoApplication.bth) as BluetoothSocket
        val packet = ByteArray(5)
        shadowOf(socket).outputStreamSink.read(packet)
        assertArrayEquals(byteArrayOf(2, 1, 5, -3, 0), packet)
    }
}
