package com.zenrimex.core.ui.main

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenrimex.cnportable.BuildConfig
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Clicks the top bar's button (the settings icon of the More tab has no description). */
fun AndroidComposeTestRule<*, *>.clickTopBarButton() {
    val top = onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.height > 0 }.minBy { it.boundsInRoot.top }
    onNode(SemanticsMatcher("the top bar's button") { it.id == top.id }).performClick()
}

/** The main screen: its five tabs, the connection card, the preset widget, More's settings and about, the volume keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComMainActivityTest {
    private val host = PcHostRule()
    private val compose = createAndroidComposeRule<ComMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val activity get() = compose.activity

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(activity) }

    private fun shows(id: Int) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(activity.getString(id))).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eachTabOpensItsScreenAndMoreLeadsToSettingsAndAbout() {
        mapOf(
            R.string.touchpad to R.string.mouse_left,
            R.string.games to R.string.connect_to_pc,
            R.string.layouts to R.string.controller_manage,
            R.string.utility_tools to R.string.file_explorer,
            R.string.account_connections to R.string.connection_hub,
        ).forEach { (tab, content) ->
            compose.onNode(hasContentDescription(activity.getString(tab))).performClick()
            if (tab == R.string.layouts) {
                compose.onNode(hasContentDescription(activity.getString(content))).assertExists()
            } else {
                shows(content)
            }
        }
        compose.clickTopBarButton()
        shows(R.string.keep_screen_on)
        compose.onNodeWithText(activity.getString(R.string.about_zenrimex)).performScrollTo().performClick()
        compose.onNode(hasText(BuildConfig.VERSION_NAME, substring = true)).assertExists()
    }

    @Test
    fun theConnectionCardShowsTheStateAndItsButtonsConnectAndDisconnect() {
        shows(R.string.disconnected)
        compose.onNode(hasContentDescription(activity.getString(R.string.main_button_connect))).performClick()
        waitUntil("the host scan screen is asked for") {
            org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.component?.className == HostScanActivity::class.java.name
        }
        connectDeskPc(activity)
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(activity.getString(R.string.disconnected))).fetchSemanticsNodes().isEmpty()
        }
        compose.onNode(hasContentDescription(activity.getString(R.string.account_connections))).performClick()
        compose.onNode(hasText(activity.getString(R.string.disconnect)) and hasClickAction()).performClick()
        compose.onNode(hasText(activity.getString(R.string.ok)) and hasClickAction()).performClick()
        host.awaitLog("mbus closed")
    }

    @Test
    fun aFreshInstallShowsThePresetWidgetWhoseButtonsReachThePc() {
        connectDeskPc(activity)
        compose.onNode(hasContentDescription(activity.getString(R.string.touchpad))).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Media keys")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Media keys").performClick()
        compose.onNodeWithText("Play").performClick()
        host.awaitLog("consumer press play/pause")
        compose.onNode(hasContentDescription(activity.getString(R.string.more_widget_title))).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Media keys")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theVolumeKeysSetThePcVolumeAndShowTheOverlay() {
        connectDeskPc(activity)
        fun press(key: Int): Int {
            compose.runOnUiThread { activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)) }
            val shown = compose.onNode(hasText("%", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text]
            return shown.first().text.removeSuffix("%").toInt()
        }
        val up = press(KeyEvent.KEYCODE_VOLUME_UP)
        host.awaitLog("(6 bytes): 02 04")
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN) < up)
        compose.mainClock.advanceTimeBy(2_500)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes().isEmpty() }
    }
}
