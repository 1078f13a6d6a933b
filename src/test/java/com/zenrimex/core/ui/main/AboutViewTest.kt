package com.zenrimex.core.ui.main

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenrimex.cnportable.BuildConfig
import com.zenrimex.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** About, opened from settings: the version of the build and the links, each opening its intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp") // about's links all in view: a click after scrolling there misses
class AboutViewTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComMainActivity>()

    private val activity get() = compose.activity

    /** Clicks the clickable row or button that holds [what]. */
    private fun click(what: SemanticsMatcher) {
        val node = compose.onNode(hasClickAction() and (what or hasAnyDescendant(what)))
        compose.waitUntil(5_000) { node.fetchSemanticsNode().size.height > 0 } // placed
        node.performClick()
    }

    private fun opened(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun aboutShowsTheVersionAndItsLinksOpenTheirIntents() {
        compose.onNode(hasContentDescription(activity.getString(R.string.account_connections))).performClick()
        compose.clickTopBarButton()
        compose.onNodeWithText(activity.getString(R.string.about_zenrimex)).performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("v" + BuildConfig.VERSION_NAME)).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(1_000) // the slide from settings ends

        click(hasText(activity.getString(R.string.official_website)))
        assertEquals(Intent.ACTION_VIEW to com.zenrimex.core.Config.domain, opened().let { it.action to it.dataString })
        click(hasContentDescription(activity.getString(R.string.about_social_email_cd)))
        assertEquals(Intent.ACTION_SENDTO, opened().action)

        // Fewer than four stars ask for feedback by mail instead of a store rating.
        click(hasText(activity.getString(R.string.about_rate_us)))
        compose.onNodeWithContentDescription("2 star").performClick()
        compose.onNodeWithText(activity.getString(R.string.ok)).performClick()
        assertTrue(opened().dataString!!.startsWith("mailto:"))
    }
}
