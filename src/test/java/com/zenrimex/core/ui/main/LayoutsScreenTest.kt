package com.zenrimex.core.ui.main

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.testing.waitUntil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Layouts tab: a layout file opened from elsewhere is imported, listed, shared and removed. */
@RunWith(RobolectricTestRunner::class)
class LayoutsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun forgetCachedLists() {
        // the worker's caches outlive one test's files in this JVM
        LayoutWorker.localLayoutSha1List = null
        LayoutWorker.buildInLayoutSha1List = null
        LayoutWorker.cloudLayoutList = null
    }

    /** A .mlo file as another app hands it over: made with the layout writer, then moved out of the layouts folder. */
    private fun layoutFileElsewhere(name: String): File {
        val page = MCRatioLayoutPage().apply { controlList.add(MCButton().apply { mx = 0.1f; my = 0.1f; mWidth = 0.2f; mHeight = 0.2f }) }
        val written = LayoutParser.serialize(context, false, listOf(page), "portrait", name, null, "me", "", "", 0f, 0f, "true")
        return File(context.cacheDir, written.name).also { assertTrue(written.renameTo(it)) }
    }

    /** Opens the file with the app, as a file manager's view intent does. */
    private fun open(file: File) {
        Robolectric.buildActivity(LayoutActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context, LayoutActivity::class.java))
            .setup().pause().stop().destroy()
    }

    private fun showLayouts(): LayoutsScreenViewModel {
        lateinit var model: LayoutsScreenViewModel
        compose.setContent {
            model = viewModel()
            PCRemoteAndroidTheme { LayoutsScreen(snackBarHostState = SnackbarHostState(), viewModel = model) }
        }
        compose.waitForIdle()
        return model
    }

    /** The grid's card of the layout named [name] (cards show only their state badge). */
    private fun card(model: LayoutsScreenViewModel, name: String) =
        compose.onAllNodes(hasClickAction() and hasText("Local"))[model.layoutWorker.layoutList.indexOfFirst { it.name == name }]

    @Test
    fun anImportedLayoutIsListedSharedAndRemoved() {
        val file = layoutFileElsewhere("Race pad")
        open(file)
        assertEquals(context.getString(com.zenrimex.core.R.string.layout_file_install_succeed), ShadowToast.getTextOfLatestToast())

        val model = showLayouts()
        waitUntil("the layout is listed") { model.layoutWorker.layoutList.any { it.name == "Race pad" } }
        card(model, "Race pad").performClick()
        compose.onNodeWithText("Race pad").assertExists()

        compose.onNodeWithText("Share short").performScrollTo().performClick()
        val chooser = shadowOf(context).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.zenrimex.cnportable.fileProvider", uri.authority)
        assertArrayEquals(file.readBytes(), context.contentResolver.openInputStream(uri)!!.readBytes())

        compose.onNode(hasText("Delete") and hasClickAction() and !hasContentDescription("remove")).performScrollTo().performClick()
        compose.onNodeWithText("OK").performClick()
        waitUntil("the layout leaves the list") { model.layoutWorker.layoutList.none { it.name == "Race pad" } }
        waitUntil("its file is removed") { !File(LayoutParser.getLayoutFolderPath(context), "Race pad.mlo").exists() }
        // only the preset layout's folder is left
        assertEquals(LayoutWorker.buildInLayoutSha1List, File(LayoutParser.getLayoutFolderPath(context)).list()!!.toList())
    }

    @Test
    fun thePresetLayoutIsListedAsBuiltIn() {
        val model = showLayouts()
        waitUntil("the preset is listed") { model.layoutWorker.layoutList.any { it.name == "X360 pad" } }
        card(model, "X360 pad").performClick()
        compose.onNodeWithText("X360 pad").assertExists()
        compose.onNodeWithText("Build in").assertExists()
    }

    @Test
    fun importRefusesTheSameLayoutAgainAndFilesThatAreNoLayouts() {
        val file = layoutFileElsewhere("Twice")
        open(file)
        // the same layout again
        open(file)
        assertEquals(context.getString(com.zenrimex.core.R.string.layout_already_exists), ShadowToast.getTextOfLatestToast())
        // a zip without layout.xml
        val broken = File(context.cacheDir, "broken.mlo").apply { writeBytes(byteArrayOf(0x50, 0x4b, 5, 6) + ByteArray(18)) }
        open(broken)
        assertEquals(context.getString(com.zenrimex.core.R.string.layout_file_parse_failed), ShadowToast.getTextOfLatestToast())
        // another suffix
        val text = File(context.cacheDir, "notes.txt").apply { writeText("x") }
        open(text)
        assertEquals(context.getString(com.zenrimex.core.R.string.layout_file_parse_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, LayoutParser.getAllLayouts(context, false).size)
    }
}
