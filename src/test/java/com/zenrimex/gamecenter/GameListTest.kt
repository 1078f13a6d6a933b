package com.zenrimex.gamecenter

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.ui.main.ComMainActivity
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Games tab with hosts older than the game center: the game list over TCP 28459 (version 20) or the data channel (27). */
abstract class OlderHostGames(private val versionCode: Int) {
    protected val host = PcHostRule(extraSettings = mapOf("versionCode" to "$versionCode"))
    private val compose = createAndroidComposeRule<ComMainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(compose.activity) }

    /** Lists the devices and their games, launches one; returns the host's launch log line. */
    protected fun listAndLaunch(): String {
        File("stubs/pchost/disk/AppData").copyRecursively(File(host.folder, "AppData"))
        MoApplication.connectLocalHost(LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = this@OlderHostGames.versionCode }, {}, compose.activity)
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        compose.onNodeWithContentDescription("Games").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("cave_run.rom")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Retro 8-bit").assertExists()
        compose.onNodeWithText("block_drop.rom").assertExists()
        compose.onNodeWithText("cave_run.rom").performClick()
        val line = host.awaitLog("launch game retro8 / cave_run.rom")
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Game launch success")).fetchSemanticsNodes().isNotEmpty() }
        return line
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameListTest : OlderHostGames(versionCode = 20) {
    @Test
    fun olderHostListsAndLaunchesGamesOverTcp() {
        listAndLaunch()
        host.awaitLog("game list of 2 devices over TCP")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameListOverDataChannelTest : OlderHostGames(versionCode = 27) {
    @Test
    fun hostOfVersion27ListsAndLaunchesGamesOverTheDataChannel() {
        listAndLaunch()
        host.awaitLog("mbus GAMES/launch")
    }
}
