package com.zenrimex.core.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sound component in a layout: it shows the PC's volume and changes it. */
@RunWith(RobolectricTestRunner::class)
class MCSoundTest {
    private val host = PcHostRule(extraSettings = mapOf("volume" to "0.25"))
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsThePcVolumeAndStepsItFromThere() {
        connectDeskPc(context)
        val sound = MCSound().apply { mx = 0f; my = 0f; mWidth = 1f; mHeight = 1f }
        compose.setContent { MCRatioView(Modifier.fillMaxSize(), listOf(sound)) }
        shows("25%")
        compose.runOnUiThread { sound.increaseSound() }
        host.awaitLog("volume set to 35%")
        shows("35%")
        compose.runOnUiThread { repeat(5) { sound.decreaseSound() } }
        host.awaitLog("volume set to 0%")
        shows("0%")
    }
}
