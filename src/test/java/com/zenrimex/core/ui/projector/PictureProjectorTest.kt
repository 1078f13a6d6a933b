package com.zenrimex.core.ui.projector

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.testing.FakeMediaStore
import com.zenrimex.testing.LocalService
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The picture projector from the projector screen's media grid, against the stand-in PC host. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PictureProjectorTest {
    private val host = PcHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() {
        runBlocking { MoApplication.cleanUp(context) }
    }

    private fun shown(name: String) = host.log().count { it.contains("showing picture") && it.contains(name) }

    @Test
    fun projectsSwipesAndSavesPictures() {
        listOf("AppData", "Pictures").forEach { File(host.folder, it).mkdirs() }
        val camera = File(context.getExternalFilesDir(null), "DCIM/Camera").apply { mkdirs() }
        val pictures = listOf("a.png" to 40, "b.png" to 60).map { (name, size) ->
            File(camera, name).also { ImageIO.write(BufferedImage(size, size / 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        }
        FakeMediaStore.install(context.cacheDir).images += pictures
        MoApplication.connectLocalHost(LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = 40 }, {}, context)
        waitUntil("the PC and its folders are known") { MoApplication.knownFoldersInHost?.size == 4 }

        LocalService(ScreenProjectorService::class.java)
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val projector = ActivityScenario.launch(ProjectorActivity::class.java)
        compose.onNodeWithContentDescription("Picture").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[0].performSemanticsAction(SemanticsActions.OnClick)
        var started: android.content.Intent? = null
        projector.onActivity { started = shadowOf(it).nextStartedActivity }
        projector.close()
        ActivityScenario.launch<PictureProjectorActivity>(started!!)
        waitUntil("the picture projector is launched") { host.log().any { it.contains("projector functions: 0") } }

        compose.onNodeWithText("Project").performClick()
        waitUntil("the PC shows a.png from its temporary folder") { shown("AppData/temp/a.png (40x20)") == 1 }

        compose.onNode(hasScrollAction()).performTouchInput { swipeLeft() }
        compose.onNodeWithText("Save").performClick()
        waitUntil("the PC shows b.png from its Pictures") { shown("Pictures/b.png (60x30)") == 1 }
        assertArrayEquals(pictures[1].readBytes(), File(host.folder, "Pictures/b.png").readBytes())

        compose.onNode(hasScrollAction()).performTouchInput { swipeRight() }
        waitUntil("swiping back shows a.png again") { shown("AppData/temp/a.png") == 2 }
    }
}
