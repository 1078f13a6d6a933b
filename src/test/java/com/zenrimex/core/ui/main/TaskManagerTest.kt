package com.zenrimex.core.ui.main

import android.text.format.Formatter
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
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

/** The task manager against the stand-in PC host, which lists and ends only the processes it started (notepad, calc). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TaskManagerTest {
    private val host = PcHostRule(extraSettings = mapOf("tasks" to "notepad,calc"))
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun connect() {
        connectDeskPc(context)
    }

    private fun awaitText(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun listsTheHostsProcessesAndEndsOne() {
        connect()
        ActivityScenario.launch(TaskManagerActivity::class.java).onActivity { activity ->
            val tasks = ViewModelProvider(activity)[TaskScreenViewModel::class.java]
            awaitText("notepad")
            awaitText("calc")
            host.awaitLog("task manager opened")
            tasks.processInfoList.forEach {
                assertTrue(it.privateWorkingSet > 0)
                awaitText(Formatter.formatFileSize(activity, it.privateWorkingSet))
            }
            compose.onNodeWithText("notepad").performClick()
            compose.onNodeWithText("End task").performClick()
            host.awaitLog("ended task notepad")
            awaitText("End task success")
            awaitText("notepad", present = false)
            compose.onNodeWithText("calc").assertExists()
        }
    }

    @Test
    fun remoteConnectionShowsTheLocalOnlyPrompt() {
        connect()
        // A remote connection is an authenticated one without the LAN link (MoApplication.isRemoteConnection).
        val udp = MoApplication.udp
        MoApplication.udp = null
        try {
            ActivityScenario.launch(TaskManagerActivity::class.java)
            awaitText("Task manager local connection only")
        } finally {
            MoApplication.udp = udp
        }
        assertTrue(host.log().none { it.contains("task manager opened") })
    }
}
