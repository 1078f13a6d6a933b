package com.zenrimex.core.ui.projector

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.main.VideoProjectorActivity
import com.zenrimex.testing.FakeMediaStore
import com.zenrimex.testing.LocalService
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import java.io.File
import java.nio.ByteBuffer
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The video projector: the PC fetches the video over the phone's FTP server and plays it. */
@RunWith(RobolectricTestRunner::class)
class VideoProjectorTest {
    private val host = PcHostRule(extraSettings = mapOf("heartbeats" to "3"))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() {
        if (VideoProjectorService.isProjecting) service.destroy()
        runBlocking { MoApplication.cleanUp(context) }
    }

    private lateinit var service: LocalService<VideoProjectorService>

    /** An MP4 of [seconds]: ftyp, a movie header with its duration, and media bytes. */
    private fun video(seconds: Int): File {
        val mvhd = ByteBuffer.allocate(108).putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0)
            .putInt(1000).putInt(seconds * 1000).array()
        val moov = ByteBuffer.allocate(116).putInt(116).put("moov".toByteArray()).put(mvhd).array()
        val ftyp = ByteBuffer.allocate(16).putInt(16).put("ftypisom".toByteArray()).putInt(0).array()
        val mdat = ByteBuffer.allocate(200_008).putInt(200_008).put("mdat".toByteArray()).put(Random.nextBytes(200_000)).array()
        return File(context.getExternalFilesDir(null), "Movies/clip.mp4").apply {
            parentFile!!.mkdirs()
            writeBytes(ftyp + moov + mdat)
        }
    }

    private fun connect() {
        connectDeskPc(context)
    }

    @Test
    fun playsPausesSeeksAndQuitsAVideoFromTheMediaGrid() {
        val clip = video(30)
        FakeMediaStore.install(context.cacheDir).videos += clip
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(clip.absolutePath), -1, 300, 300,
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))
        connect()
        service = LocalService(VideoProjectorService::class.java)
        LocalService(ScreenProjectorService::class.java)
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val projector = ActivityScenario.launch(ProjectorActivity::class.java)
        compose.onNodeWithContentDescription("Video").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[0].performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("the tile starts the projector service") { service.deliverStarts() }
        var started: android.content.Intent? = null
        projector.onActivity { started = shadowOf(it).nextStartedActivity }
        ActivityScenario.launch<VideoProjectorActivity>(started!!)

        host.awaitLog("video fetched over FTP: ${clip.length()} bytes, duration 30 s")
        host.awaitLog("heartbeat answered")
        compose.waitUntil(10_000) { compose.onAllNodes(slider).fetchSemanticsNodes().isNotEmpty() &&
            compose.onAllNodesWithText("0:30").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("play pause").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("the PC pauses") { host.log().any { it.contains("video projector paused") } }
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(15f) }
        waitUntil("the PC seeks") { host.log().any { it.contains("video projector seek to 50%") } }
        compose.onNodeWithContentDescription("stop").performSemanticsAction(SemanticsActions.OnClick)
        waitUntil("the screen stops the service") { shadowOf(context).nextStoppedService != null }
        service.destroy()
        host.awaitLog("video projector quit")
    }

    @Test
    fun aLostHeartbeatEndsTheProjection() {
        connect()
        VideoProjectorService.setVideoFilePath(video(60).absolutePath)
        service = LocalService(VideoProjectorService::class.java)
        MoApplication.udp!!.sendSurely(byteArrayOf(24, 0))
        context.startService(android.content.Intent(context, VideoProjectorService::class.java))
        service.deliverStarts()
        host.awaitLog("heartbeat no longer answered")
        waitUntil("the phone notices the lost PC", 15_000) { ShadowToast.showedToast("Lostconnection") }
        assertTrue(shadowOf(service.service).isForegroundStopped)
    }
}
