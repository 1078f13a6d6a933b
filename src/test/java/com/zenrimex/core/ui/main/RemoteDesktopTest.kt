package com.zenrimex.core.ui.main

import android.graphics.SurfaceTexture
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The remote desktop from RemoteDesktopActivity against the stand-in PC host (two monitors). The phone's
 * H.264 decoder is Robolectric's MediaCodec shadow, which hands each queued input buffer to [units].
 * TextureView gets its SurfaceTexture only from hardware-accelerated drawing, which Robolectric does not
 * do: [open] hands the view's listener one, as the framework would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
class RemoteDesktopTest {
    private val host = PcHostRule(extraSettings = mapOf("monitors" to "1920x1080,1280x1024"))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private val units = CopyOnWriteArrayList<ByteArray>()
    private lateinit var scenario: ActivityScenario<RemoteDesktopActivity>
    private lateinit var viewModel: DesktopViewModel

    @Before
    fun connect() {
        val decoder = "test.avc.decoder"
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(decoder).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160))
                    .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.AVCProfileHigh
                        level = CodecProfileLevel.AVCLevel52
                    })).build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(decoder, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, _ ->
            units += ByteArray(input.remaining()).also { input.get(it) }
        })
        MoApplication.connectLocalHost(LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = 40 }, {}, context)
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
    }

    @After
    fun cleanUp() {
        if (::scenario.isInitialized) scenario.close()
        runBlocking { MoApplication.cleanUp(context) }
    }

    /** Opens the remote desktop and waits for the stream's first units. */
    private fun open() {
        scenario = ActivityScenario.launch(RemoteDesktopActivity::class.java)
        scenario.onActivity { activity ->
            viewModel = ViewModelProvider(activity)[DesktopViewModel::class.java]
            viewModel.videoTextureViewWeakReference.get()!!.surfaceTextureListener!!
                .onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        }
        host.awaitLog("desktop start: monitor 0, 1280x720")
        waitUntil("the first units reach the decoder") { units.size >= 3 }
    }

    @Test
    fun theScreenStreamsIntactTheCursorFollowsAndMonitorsSwitch() {
        open()
        // every unit the host sent reaches the decoder whole and in order (the first, an IDR frame, in fragments)
        val sent = host.log().mapNotNull { Regex("screen unit \\d+: (\\d+) bytes, crc32 (\\w+)").find(it) }
        assertTrue(sent[0].groupValues[1].toInt() > 16370)
        units.take(3).forEachIndexed { i, unit ->
            assertEquals(sent[i].groupValues[2], "%08x".format(CRC32().apply { update(unit) }.value))
        }
        assertEquals(listOf(0, 0, 0, 1, 9), units[0].take(5).map { it.toInt() })   // an access unit delimiter first
        // the host's cursor (its shape and the middle of monitor 1)
        waitUntil("the cursor arrives") { viewModel.cursorImage != null }
        assertEquals(viewModel.videoViewWidth / 2, viewModel.cursorPosX, 1f)
        // the virtual monitors sheet lists both monitors; a tap on the second switches to it
        waitUntil("the monitors arrive") { viewModel.monitorMetaList.size == 2 }
        compose.onNodeWithContentDescription("virtual_screen").performClick()
        compose.onNodeWithText("2").performClick()
        host.awaitLog("monitor switched to 1")
        waitUntil("the phone shows monitor 2") { viewModel.monitorIndex.intValue == 1 }
        assertNotNull(viewModel.cursorImage)
    }

    /** A stylus event at (x, y) of the activity's window. */
    private fun pen(action: Int, x: Float, y: Float) = scenario.onActivity { activity ->
        val properties = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_STYLUS }
        val coords = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 0.5f }
        val event = MotionEvent.obtain(0, 0, action, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_STYLUS, 0)
        activity.window.decorView.dispatchTouchEvent(event)
    }

    @Test
    fun fingersPenAndGamepadReachThePcAsItsInputReports() {
        val gamepad = InputDeviceBuilder.newBuilder().setId(7).setName("Gamepad")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(gamepad)
        open()
        // trackpad: a drag moves the PC's mouse, and the cursor the phone shows follows the host
        waitUntil("the cursor arrives") { viewModel.cursorPosX > 0 }
        val cursorX = viewModel.cursorPosX
        compose.onRoot().performTouchInput { swipe(Offset(200f, 300f), Offset(300f, 300f), 400) }
        waitUntil("the cursor follows the mouse to the right") { viewModel.cursorPosX > cursorX }
        // multitouch: one 16-byte struct per finger, at its place in the video (800x450 at y 15)
        compose.onNodeWithContentDescription("cursor").performClick()
        compose.onRoot().performTouchInput { down(Offset(200f, 240f)); up() }
        host.awaitLog("touch: 1 contact(s) [id 0 flags 0x10006 at 0.250,0.500]")
        // a stylus switches to pen mode: 36-byte pen structs
        pen(MotionEvent.ACTION_DOWN, 400f, 255f)
        pen(MotionEvent.ACTION_UP, 400f, 255f)
        host.awaitLog("pen: flags 0x12006 at 0.500,0.533, pen flags 0x0, mask 0xf, pressure 0.50")
        host.awaitLog("pen: flags 0x42000 at 0.500,0.533")
        // the gamepad counted at the start: button A and the left stick go out as X360 reports (one report may carry both)
        scenario.onActivity { activity ->
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0))
            val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_X, 0.5f); setAxisValue(MotionEvent.AXIS_Y, -1f) }
            val properties = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
            activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(properties),
                arrayOf(coords), 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))
        }
        host.awaitLog("X360: player 0, buttons 0x1000, triggers 0 0, left 16383,32767")
    }

    @Test
    fun virtualMonitorsAreAddedAndRemovedOnThePc() {
        open()
        compose.onNodeWithContentDescription("virtual_screen").performClick()
        compose.onNodeWithText("Add virtual monitor").performClick()
        host.awaitLog("virtual monitor 2 added")
        // the phone switches to the new monitor, and back to the first once it is removed
        host.awaitLog("monitor switched to 2")
        waitUntil("the phone lists three monitors and shows the new one") {
            viewModel.monitorMetaList.size == 3 && viewModel.monitorIndex.intValue == 2
        }
        compose.onNodeWithContentDescription("remove virtual monitor").performClick()
        host.awaitLog("virtual monitor 2 removed")
        host.awaitLog("monitor switched to 0")
        waitUntil("the phone shows the first monitor") { viewModel.monitorMetaList.size == 2 && viewModel.monitorIndex.intValue == 0 }
    }

    @Test
    fun drawOnScreenSendsPenEraserAndClearToThePc() {
        open()
        compose.onNodeWithContentDescription("draw").performClick()
        host.awaitLog("draw on screen: blackboard launched")
        compose.onRoot().performTouchInput { swipe(Offset(200f, 240f), Offset(400f, 240f), 200) }
        // red pen, 10 px of the 800 px video
        host.awaitLog("draw: pen #ffff0000 size 0.0125 at 0.250,0.500")
        host.awaitLog("draw: to 0.500,0.500")
        compose.onAllNodesWithContentDescription("Button")[2].performClick()   // eraser
        compose.onRoot().performTouchInput { down(Offset(400f, 240f)); up() }
        host.awaitLog("draw: eraser #ffff0000 size 0.0375 at 0.500,0.500")
        compose.onAllNodesWithContentDescription("Button")[3].performClick()   // clear, then confirm
        compose.onNodeWithText("Confirm").performClick()
        host.awaitLog("draw: clear")
        compose.onAllNodesWithContentDescription("Button")[0].performClick()   // close
        host.awaitLog("draw on screen: stopped")
    }
}
