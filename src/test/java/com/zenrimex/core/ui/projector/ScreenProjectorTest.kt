package com.zenrimex.core.ui.projector

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.IInterface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.testing.LocalService
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

/** The screen projector from the projector screen's Screen tab, against the stand-in PC host. */
@RunWith(RobolectricTestRunner::class)
class ScreenProjectorTest {
    private val host = PcHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    /** The system's consent dialog answers with a media projection token; this one answers every call with nothing. */
    private fun consent(): Intent {
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> true
                Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IMediaProjection
        val token = object : Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface = projection
        }
        return Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token)
    }

    @Test
    fun startLaunchesTheProjectionAndStopEndsIt() {
        connectDeskPc(context)
        // The phone's H.264 encoder, as its codec list names it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        val service = LocalService(ScreenProjectorService::class.java)
        val scenario = ActivityScenario.launch(ProjectorActivity::class.java)
        compose.onNodeWithText("Start").performClick()
        scenario.onActivity { activity: Activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent())
        }
        waitUntil("the projector service starts") { service.deliverStarts() }
        waitUntil("the host has the functions") { host.log().any { it.contains("projector functions: 4 3") } }
        waitUntil("the projection runs") { service.service.isProjecting }
        waitUntil("the host accepts the sound stream") { host.log().any { it.contains("audio stream 1") } }
        compose.onNodeWithText("Stop").performClick()
        waitUntil("the projection stops") { host.log().any { it.contains("projector stopped") } }
    }
}
