package com.zenrimex.core.ui.main

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.testing.FakeMediaStore
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The PC's camera on the phone: the host streams H.264 units, the phone hands them to its decoder. */
@RunWith(RobolectricTestRunner::class)
class CameraViewTest {
    /** Annex-B units: a 40000-byte one that travels in fragments, then two small ones (no zero bytes inside). */
    private val units = listOf(40_000 to 0x67, 300 to 0x68, 5_000 to 0x65).map { (size, type) ->
        byteArrayOf(0, 0, 0, 1, type.toByte()) + ByteArray(size) { (it % 250 + 1).toByte() }
    }
    private val stream = Files.createTempFile("camera", ".264").toFile().apply { writeBytes(units.reduce { a, b -> a + b }) }
    private val host = PcHostRule(extraSettings = mapOf("cameraFile" to stream.absolutePath))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() {
        runBlocking { MoApplication.cleanUp(context) }
        stream.delete()
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun theStreamReachesTheDecoderIntactAndStops() {
        // The phone's H.264 decoder is Robolectric's codec: it records what it is given to decode.
        val decoded = Collections.synchronizedList(mutableListOf<ByteArray>())
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088).apply {
            setString("size-range", "16x16-1920x1088")
            setString("alignment", "2x2")
            setString("block-size", "16x16")
            setString("block-count-range", "1-8160")
            setString("blocks-per-second-range", "1-489600")
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
                    level = MediaCodecInfo.CodecProfileLevel.AVCLevel41
                }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        val decoder = ShadowMediaCodec.CodecConfig(65_536, 1024) { input, _ -> decoded.add(ByteArray(input.remaining()).also { input.get(it) }) }
        listOf("avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC).forEach { ShadowMediaCodec.addDecoder(it, decoder) }
        val media = FakeMediaStore.install(context.cacheDir)
        connectDeskPc(context)

        val scenario = ActivityScenario.launch(CameraActivity::class.java)
        compose.waitForIdle()
        // The texture view's surface comes from the device's hardware layer, which Robolectric does not draw.
        scenario.onActivity { activity: Activity ->
            val view = find(activity.window.decorView, VideoTextureView::class.java)!!
            val texture = SurfaceTexture(false)
            view.setSurfaceTexture(texture)
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 360)
        }
        host.awaitLog("camera view asked at 1080x720")
        waitUntil("the decoder has the host's units") { decoded.size >= units.size }
        units.forEachIndexed { i, unit -> assertArrayEquals("unit $i", unit, decoded[i]) }

        compose.onNodeWithContentDescription("Photo").performClick()
        waitUntil("the screenshot is in Pictures/Screenshots") { media.inserted.any { it.path.contains("Pictures/Screenshots") && it.length() > 0 } }

        scenario.close()
        waitUntil("the host stops the stream") { host.log().any { it.contains("camera view stopped") } }
    }
}
