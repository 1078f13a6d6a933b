package com.zenrimex.core.ui.main

import android.graphics.SurfaceTexture
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.zenrimex.testing.connectDeskPc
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
import com.zenrimex.core.ui.projector.ScreenProjectorService
import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.testing.FakeMediaStore
import com.zenrimex.testing.LocalService
import com.zenrimex.utilitytools.FTPServerService
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowEnvironment
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.tone
import com.zenrimex.testing.zeroCrossings
import java.io.ByteArrayOutputStream
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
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
 * do: [open] gives the view one and hands its listener the same, as the framework would (the codec shadow
 * draws nothing on it, so a screenshot is a blank picture of the view's size).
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
        File(host.folder, "Pictures").mkdirs()
        connectDeskPc(context)
    }

    @After
    fun cleanUp() {
        if (::scenario.isInitialized) scenario.close()
        runBlocking { MoApplication.cleanUp(context) }
        // FileProvider keeps the roots of this test's folders (the camera's photo); the next test has others
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Opens the remote desktop and waits for the stream's first units. */
    private fun open() {
        scenario = ActivityScenario.launch(RemoteDesktopActivity::class.java)
        scenario.onActivity { activity ->
            viewModel = ViewModelProvider(activity)[DesktopViewModel::class.java]
            val view = viewModel.videoTextureViewWeakReference.get()!!
            view.setSurfaceTexture(SurfaceTexture(0).also { view.surfaceTextureListener!!.onSurfaceTextureAvailable(it, 1280, 720) })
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
        host.awaitLog("X360 player 0 buttons 1000 LT 0 RT 0 LX 16383 LY 32767")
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

    @Test
    fun thePcSoundPlaysOnThePhoneAndThePhoneMicrophoneReachesThePc() {
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, format -> if (format.channelCount == 2) synchronized(played) { played.write(data) } }
        // the phone's microphone hears a 500 Hz tone, 20 ms a read
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var frame = 0
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                tone(500.0, 48000, 1, 960, frame).copyInto(audioData, offsetInBytes)
                frame += 960
                return 1920
            }
        })
        shadowOf(context).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val projector = LocalService(ScreenProjectorService::class.java)
        open()
        // the PC's 440 Hz tone, decoded from Opus, reaches the AudioTrack: 0.5 s of it crosses zero 440 times
        waitUntil("0.6 s of the PC's sound plays") { synchronized(played) { played.size() } >= 48000 * 4 * 6 / 10 }
        val sound = synchronized(played) { played.toByteArray() }.copyOfRange(48000 * 4 / 10, 48000 * 4 * 6 / 10)
        assertEquals(440.0, zeroCrossings(sound, 2).toDouble(), 4.0)
        // the toolbar's microphone button: the phone's microphone goes to the PC as Opus, which the PC decodes
        compose.onNodeWithContentDescription("auto_record").performClick()
        waitUntil("the projector service starts") { projector.deliverStarts() }
        waitUntil("the PC decodes 1 s of the phone's microphone") { host.log().any { it.contains("phone audio: 1 s decoded") } }
        host.awaitLog("phone audio stream 1: OPUS, 48000 Hz, 1 channel(s)")
        host.awaitLog("phone audio: 1 s decoded, 500 Hz")
    }

    @Test
    fun theToolbarSavesAScreenshotUploadsAPhotoServesAnFtpSnapshotAndOverlaysALayout() {
        val phone = Files.createTempDirectory("phone").toFile()
        val media = FakeMediaStore.install(phone)
        open()
        // screenshot: a picture of the video view, in Pictures/Screenshots
        compose.onNodeWithContentDescription("screenshot").performClick()
        compose.onNodeWithText("Screenshot savedtoPictures/Screenshots/").assertExists()
        val shot = media.inserted.single()
        assertTrue(shot.path, Regex(".*/Pictures/Screenshots/\\d{4}-\\d\\d-\\d\\d_[\\d:]{8}\\.jpg").matches(shot.path))
        assertEquals(viewModel.videoTextureViewWeakReference.get()!!.width, BitmapFactory.decodeFile(shot.path).width)
        // photo upload: the camera app's photo goes to the PC's Pictures folder, which shows it
        val camera = ComponentName("com.example.camera", "Camera")
        shadowOf(context.packageManager).addActivityIfNotPresent(camera)
        shadowOf(context.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("camera").performClick()
        scenario.onActivity { activity: Activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(output)!!.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        val uploaded = host.awaitLog(" done: JPEG_").substringAfter("done: ")
        host.awaitLog("open on PC: C:\\Pictures\\$uploaded")
        assertEquals(64, javax.imageio.ImageIO.read(File(host.folder, "Pictures/$uploaded")).width)
        // FTP snapshot: the phone's FTP server starts and the PC fetches the phone's files from it
        val storage = File(System.getenv("EXTERNAL_STORAGE")!!).apply { mkdirs() }
        File(storage, "note.txt").writeText("from the phone")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.absolutePath)
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED)
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context.packageManager.getPackageUid(context.packageName, 0), context.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(context).clearStartedServices()
        compose.onNodeWithContentDescription("auto_snapshot").performClick()
        val ftp = Robolectric.buildService(FTPServerService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        host.awaitLog("ftp fetched note.txt (14 bytes): from the phone")
        ftp.destroy()
        // the layout overlay: a layout picked from the toolbar plays over the desktop
        val page = MCRatioLayoutPage().apply {
            controlList.add(MCButton().apply { mx = 0f; my = 0.3f; mWidth = 0.2f; mHeight = 0.3f
                downInputs.add(KeyboardInput(0, 4)); upInputs.add(KeyboardInput(1, 4)) })
        }
        LayoutParser.getLayoutInfo(context, LayoutParser.serialize(context, false, listOf(page), "landscape", "Overlay", null, "", "", "", 0f, 0f, "true"), null, null, false)
        LayoutWorker.localLayoutSha1List = null
        compose.onNodeWithContentDescription("layout").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Local").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Local").performClick()
        compose.onNodeWithText("Overlay").assertExists()
        compose.onNodeWithText("Select").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isRoot()).fetchSemanticsNodes().size == 1 }   // the picker closes
        compose.onRoot().performTouchInput { down(percentOffset(0.1f, 0.45f)); up() }
        host.awaitLog("key down A")
        phone.deleteRecursively()
    }
}
