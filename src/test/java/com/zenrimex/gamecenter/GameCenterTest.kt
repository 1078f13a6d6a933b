package com.zenrimex.gamecenter

import android.content.ComponentName
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.main.ComMainActivity
import com.zenrimex.core.ui.main.HostScanActivity
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Games tab of the main screen against the stand-in PC host, which serves stubs/pchost/disk/AppData/games. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameCenterTest {
    private val host = PcHostRule()
    private val compose = createAndroidComposeRule<ComMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = compose.activity

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun connectAndOpenGames() {
        File("stubs/pchost/disk/AppData").copyRecursively(File(host.folder, "AppData"))
        connectDeskPc(context)
        compose.onNodeWithContentDescription("Games").performClick()
    }

    private fun awaitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun gamesTabListsTheConsolesWithLogosAndLaunchesARom() {
        connectAndOpenGames()
        awaitText("Retro 8-bit")
        awaitText("Arcade cabinet")
        val logo = File(context.getExternalFilesDir(null), "games/retro8.png")
        waitUntil("the console logo is downloaded") { logo.isFile && logo.length() > 0 }
        assertArrayEquals(File(host.folder, "AppData/games/retro8.png").readBytes(), logo.readBytes())

        compose.onNodeWithText("Retro 8-bit").performClick()
        awaitText("Space Trip")
        // The console's name is the top bar's title above its games.
        compose.onNodeWithText("Retro 8-bit").assertExists()
        compose.onNodeWithText("Space Trip").performClick()
        val games = "C:\\AppData\\games"
        host.awaitLog("ShellExecute open | $games\\retro8\\player8.exe | \"$games\\retro8\\roms\\space_trip.rom\" -> 42")
        awaitText("Game launch success")

        // Back to the consoles: the list is loaded anew, not added to the one shown before.
        context.onBackPressedDispatcher.onBackPressed()
        awaitText("Retro 8-bit")
        compose.onNodeWithText("Retro 8-bit").assertExists()
    }

    @Test
    fun aRomThePcCannotStartShowsLaunchFailed() {
        connectAndOpenGames()
        awaitText("Arcade cabinet")
        compose.onNodeWithText("Arcade cabinet").performClick()
        awaitText("Block Drop")
        compose.onNodeWithText("Block Drop").performClick()
        host.awaitLog("arcade.exe | block_drop -> 2")
        awaitText("Launch failed")
    }

    @Test
    fun notConnectedTheTabOffersTheHostScan() {
        compose.onNodeWithContentDescription("Games").performClick()
        compose.onNodeWithText("Connect").performClick()
        assertEquals(
            ComponentName(context, HostScanActivity::class.java),
            shadowOf(context).nextStartedActivity.component
        )
    }
}
