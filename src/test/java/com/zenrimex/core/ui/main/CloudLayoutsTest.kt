package com.zenrimex.core.ui.main

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.components.MCButton
import com.zenrimex.layout.LayoutWorker
import com.zenrimex.testing.BackendRule
import com.zenrimex.testing.waitUntil
import com.zenrimex.utilities.MFile
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Layouts tab of a signed-in (free) user: layouts in the account backend's cloud. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CloudLayoutsTest {
    private val backend = BackendRule(login = "bob@example.com" to "difference", settings = mapOf("freeLayoutLimit" to "1"))
    private val compose = createAndroidComposeRule<ComMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val activity get() = compose.activity

    @Before
    fun forgetCachedLists() {
        LayoutWorker.localLayoutSha1List = null
        LayoutWorker.buildInLayoutSha1List = null
        LayoutWorker.cloudLayoutList = null
    }

    private fun layout(name: String): LayoutInfo {
        val page = MCRatioLayoutPage().apply { controlList.add(MCButton().apply { mWidth = 0.2f; mHeight = 0.2f; text = name }) }
        val file = LayoutParser.serialize(activity, false, listOf(page), "landscape", name, null, "bob", "", "", 0f, 0f, "true")
        return LayoutParser.getLayoutInfo(activity, file, null, null, false)!!
    }

    /** Opens the tab; its first card is the built-in preset layout, the local ones follow. */
    private fun openLayoutsTab() {
        waitUntil("the stored login is restored") { MoApplication.user.isLoggedIn() }
        compose.onNode(hasContentDescription("Layouts")).performClick()
    }

    private fun shows(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun cloud() = MoApplication.httpClient.getLayouts().map { it.name }

    @Test
    fun aLayoutIsUploadedListedDownloadedAndRemoved() {
        val info = layout("Cloud pad")
        openLayoutsTab()
        compose.onAllNodesWithText("Local")[1].performClick()
        compose.onNode(hasText("Upload") and hasClickAction()).performScrollTo().performClick()
        shows("Synced")
        assertEquals(listOf("Cloud pad"), cloud())

        // on a phone without it, the tab lists it from the cloud
        MFile.removeLayout(activity, info)
        forgetCachedLists()
        compose.onNode(hasContentDescription("Touchpad")).performClick()
        compose.onNode(hasContentDescription("Layouts")).performClick()
        shows("Cloud")
        compose.onNodeWithText("Cloud").performClick()
        compose.onNode(hasText("Download") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Button ok").performClick()
        shows("Synced")
        assertTrue(File(LayoutParser.getLayoutFolderPath(activity), "${info.sha1}/layout.xml").exists())
        assertEquals(info.sha1, LayoutParser.getAllLayouts(activity, false).single().sha1)

        compose.onNode(hasText("Delete") and hasClickAction() and !hasContentDescription("remove")).performScrollTo().performClick()
        compose.onNodeWithText("OK").performClick()
        waitUntil("the layout leaves the cloud") { cloud().isEmpty() }
        assertTrue(LayoutParser.getAllLayouts(activity, false).isEmpty())
    }

    @Test
    fun aFreeUserPastTheLimitIsToldTheLimits() {
        layout("First")
        layout("Second")
        openLayoutsTab()
        compose.onAllNodesWithText("Local")[1].performClick()
        compose.onNode(hasText("Upload") and hasClickAction()).performScrollTo().performClick()
        shows("Synced")
        compose.onNode(hasContentDescription("Close sheet")).performSemanticsAction(SemanticsActions.OnClick)
        compose.onAllNodesWithText("Local")[2].performClick()
        compose.onNode(hasText("Upload") and hasClickAction()).performScrollTo().performClick()
        shows("Upload limit")
        assertEquals(1, cloud().size)
    }
}
