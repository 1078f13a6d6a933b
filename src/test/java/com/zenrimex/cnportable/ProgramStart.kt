package com.zenrimex.cnportable

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.testing.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start, run by tools/start (not one of the tests: surefire's default includes skip
 * this name). Opens the manifest's launcher as a user would, accepts the privacy consent, then
 * visits the main screen's five tabs, settings and about, and connects to the stand-in PC host
 * through the connection card and the host scan screen, printing what each screen shows (texts
 * and descriptions) and saving a screenshot of each in target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ProgramStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private val shots = File("target/start").apply { mkdirs() }

    @Test
    fun start() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = ActivityScenario.launch<Activity>(launcher)
        splash.onActivity { show("Start: ${it.javaClass.simpleName}", it) }
        compose.onNode(hasText("同意")).performClick()
        val mainScenario = launchNext()
        val main = mainScenario.activity
        splash.close() // it has finished itself; Robolectric leaves the closing to the scenario
        show("Main screen", main)
        listOf("Touchpad", "Games", "Layouts", "Utility tools", "Account connections").forEach { tab ->
            compose.onNode(hasContentDescription(tab)).performClick()
            show("Tab $tab", main)
        }
        // The settings button of the More tab's top bar (an icon without a description).
        val topmost = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.size.height > 0 }.minBy { it.boundsInRoot.top }
        compose.onNode(SemanticsMatcher("the top bar's button") { it.id == topmost.id }).performClick()
        show("Settings", main)
        compose.onNode(hasText("About", substring = true)).performScrollTo().performClick()
        show("About", main)
        repeat(2) { (main as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        compose.onNode(hasContentDescription("Touchpad")).performClick()

        compose.onNode(hasText("Disconnected", substring = true)).performClick()
        val scanScenario = launchNext()
        val scan = scanScenario.activity
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("10.28.51.1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        show("Host scan", scan)
        compose.onNode(hasText("10.28.51.1", substring = true)).performClick()
        waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
        scanScenario.close()
        show("Main screen, connected", main)
        runBlocking { MoApplication.cleanUp(main) }
    }

    /** Starts the activity that the program asked for last, as the system would. */
    private fun launchNext(): ActivityScenario<Activity> {
        val next: Intent = shadowOf(app).nextStartedActivity ?: error("no activity was started")
        return ActivityScenario.launch<Activity>(next).also { compose.waitForIdle() }
    }

    private val ActivityScenario<Activity>.activity: Activity
        get() { lateinit var it: Activity; onActivity { a -> it = a }; return it }

    private fun show(title: String, activity: Activity) {
        compose.waitForIdle()
        println("\n=== $title (${activity.javaClass.simpleName})")
        printViews(activity.window.decorView, "")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = false).forEach { printNode(it, "") }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File(shots, title.replace(Regex("[^A-Za-z0-9]+"), "-") + ".png").outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    private fun printViews(view: View, indent: String) {
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), indent) }
    }

    private fun printNode(node: SemanticsNode, indent: String) {
        val config = node.config
        val words = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "<$it>" }))
            .filter { it.isNotBlank() }
        if (words.isNotEmpty()) println(indent + words.joinToString(" ").take(200))
        node.children.forEach { printNode(it, if (words.isNotEmpty()) "$indent  " else indent) }
    }
}
