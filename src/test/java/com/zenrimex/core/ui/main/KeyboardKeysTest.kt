package com.zenrimex.core.ui.main

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.devices.KeyboardInput
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The on-screen Qwerty, Numeric and Function keys. */
@RunWith(RobolectricTestRunner::class)
class KeyboardKeysTest {
    private val host = PcHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    /** Keyboard, key label, the key as the PC names it. */
    private val keys = listOf(
        Triple(QwertyKeysActivity::class.java, "A", "A"),
        Triple(NumericKeysActivity::class.java, "5", "Keypad5"),
        Triple(FunctionKeysActivity::class.java, "Print Screen", "PrintScreen"),
    )

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    /** A finger on the key for a while, as a person presses it. */
    private fun press(label: String) {
        compose.onNodeWithText(label).performTouchInput { down(center) }
        compose.waitForIdle()
        compose.onNodeWithText(label).performTouchInput { up() }
        compose.waitForIdle()
    }

    @Test
    fun eachKeyboardSendsKeyPressAndRelease() {
        connectDeskPc(context)
        for ((keyboard, label, key) in keys) {
            ActivityScenario.launch(keyboard).use {
                press(label)
                host.awaitLog("key down $key")
                host.awaitLog("key up $key")
            }
        }
        host.awaitLog("DEVICE/keyboard (10 bytes): 00 01 00 00 04 00 00 00 00 00")
    }

    @Test
    fun aKeyHeldWhileItsLabelChangesIsPressedOnce() {
        connectDeskPc(context)
        ActivityScenario.launch(QwertyKeysActivity::class.java).use { scenario ->
            val label = mutableStateOf("A")
            scenario.onActivity { it.setContent { InputButton(Modifier, KeyboardInput(0, 4), KeyboardInput(1, 4), text = label.value) } }
            compose.onNodeWithText("A").performTouchInput { down(center) }
            compose.waitForIdle()
            label.value = "a"
            compose.waitForIdle()
            compose.onNodeWithText("a").performTouchInput { up() }
            compose.waitForIdle()
            host.awaitLog("key up A")
            assertEquals(1, host.log().count { it.contains("DEVICE/keyboard (10 bytes): 00 01 00 00 04") })
        }
    }

    @Test
    fun inPickerModeEachKeyboardReturnsTheChosenKey() {
        val codes = listOf(4, 93, 70)
        for ((index, entry) in keys.withIndex()) {
            val intent = Intent(context, entry.first).putExtra("forResult", true)
            ActivityScenario.launchActivityForResult<Activity>(intent).use { scenario ->
                press(entry.second)
                val inputs = scenario.result.resultData.getBundleExtra("inputs")!!
                assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
                assertEquals(KeyboardInput(0, codes[index]), inputs.getSerializable("downInput"))
                assertEquals(KeyboardInput(1, codes[index]), inputs.getSerializable("upInput"))
            }
        }
    }
}
