package com.zenrimex.core.ui.main

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The file explorer's jobs from FileExplorerActivity, against the stand-in PC host's served folder (drive C:). */
@RunWith(RobolectricTestRunner::class)
class FileExplorerTest {
    private val host = PcHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    private val notes get() = File(host.folder, "Documents/notes.txt")

    @Before
    fun connect() {
        // FileProvider keeps its roots in a static cache: drop those of an earlier test's sandbox
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // the screen binds ConnectionMaintainService; Robolectric hands out the binder it is given
        val service = Robolectric.buildService(ConnectionMaintainService::class.java).create().get()
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, ConnectionMaintainService::class.java), service.onBind(Intent())
        )
        notes.writeText("meeting at ten")
        File(host.folder, "Pictures").mkdir()
        connectDeskPc(context)
        waitUntil("the known folders arrive") { MoApplication.knownFoldersInHost != null }
    }

    @After
    fun cleanUp() {
        scenarios.forEach { it.close() }
        runBlocking { MoApplication.cleanUp(context) }
    }

    private fun <A : Activity> launch(activity: Class<A>) = ActivityScenario.launch(activity).also { scenarios.add(it) }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text).onFirst().performClick()   // a tile before the drawer's entry
    }

    /** Opens the explorer and browses C:\Documents. */
    private fun openDocuments(): ActivityScenario<FileExplorerActivity> {
        val explorer = launch(FileExplorerActivity::class.java)
        click("${host.folder.name} (C:)")
        click("Documents")
        waitForText("notes.txt")
        return explorer
    }

    @Test
    fun browseListsTheDriveThenFoldersWithDatesThenFilesWithSizes() {
        launch(FileExplorerActivity::class.java)
        click("${host.folder.name} (C:)")
        compose.onNodeWithContentDescription("Switch to list").performClick()
        val written = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(File(host.folder, "Documents").lastModified()))
        waitForText("Documents")
        waitForText(written)
        click("Documents")
        waitForText("notes.txt")
        waitForText("14.00bytes")
    }

    @Test
    fun renameAndDeleteChangeTheServedDisk() {
        openDocuments()
        click("notes.txt")
        click("Mc contextmenu rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("minutes.txt")
        click("OK")
        waitForText("Toast rename success")
        assertEquals("meeting at ten", File(host.folder, "Documents/minutes.txt").readText())
        click("minutes.txt")
        click("Mc contextmenu del")
        click("OK")
        waitForText("Mc toast delsuccess")
        assertFalse(File(host.folder, "Documents/minutes.txt").exists())
    }

    @Test
    fun aNameWhoseCharacterHasAZeroLowByteIsListedWhole() {
        File(host.folder, "Documents/Q1\u4e00\u6708.txt").writeText("plan")   // 一 is 00 4e in UTF-16LE
        openDocuments()
        waitForText("Q1\u4e00\u6708.txt")
    }

    @Test
    fun renameToAnExistingNameShowsTheHostsFailure() {
        File(host.folder, "Documents/todo.txt").writeText("call back")
        openDocuments()
        click("notes.txt")
        click("Mc contextmenu rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("todo.txt")
        click("OK")
        waitForText("Toast rename failed")
        assertEquals("call back", File(host.folder, "Documents/todo.txt").readText())
        assertTrue(notes.exists())
    }

    @Test
    fun downloadVerifiesTheMd5AndTheHistoryListsSizeAndStatus() {
        File(host.folder, "Documents/report.bin").writeBytes(Random(7).nextBytes(40_000))
        openDocuments()
        click("report.bin")
        click("Mc contextmenu dld")
        host.awaitLog("download 1 C:\\Documents\\report.bin (40000 bytes)")
        // the download is DOWNLOADED only when the MD5 of the bytes written on the phone is the host's
        compose.onNodeWithContentDescription("Transfer list").performClick()
        waitForText("Download complete")
        waitForText("39.1 KB")
        waitForText("C:\\Documents\\report.bin")
    }

    @Test
    fun downloadOverTheFreeSizeLimitShowsTheLimitInstead() {
        RandomAccessFile(File(host.folder, "Documents/movie.mkv"), "rw").use { it.setLength(11L * 1024 * 1024) }
        openDocuments()
        click("movie.mkv")
        click("Mc contextmenu dld")
        waitForText("Premium plan size limit info promotion text")
        assertTrue(host.log().none { it.contains("FILE/download") })
    }

    @Test
    fun uploadLandsInTheFolderIdenticalIsReportedChangedKeepsBoth() {
        val source = File(context.getExternalFilesDir(null), "plan.txt").apply { writeText("first draft") }
        val uri = FileProvider.getUriForFile(context, "com.zenrimex.cnportable.fileProvider", source)
        val explorer = openDocuments()
        fun upload() {
            compose.onNodeWithContentDescription("More").performClick()
            click("Upload file")
            explorer.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        upload()
        waitForText("plan.txt")
        assertEquals("first draft", File(host.folder, "Documents/plan.txt").readText())
        upload()
        host.awaitLog("identical file C:\\Documents\\plan.txt")
        source.writeText("second draft")
        upload()
        waitForText("plan (1).txt")
        assertEquals("second draft", File(host.folder, "Documents/plan (1).txt").readText())
        compose.onNodeWithContentDescription("Transfer list").performClick()
        click("Upload")
        waitForText("C:\\Documents")
    }

    @Test
    fun openOnPcAndAShortcutFromAFileOpenItOnThePc() {
        val explorer = openDocuments()
        click("notes.txt")
        click("Open on pc")
        host.awaitLog("open on PC: C:\\Documents\\notes.txt")
        click("notes.txt")
        click("Create shortcut")
        waitForText("Shortcut created")
        explorer.close()
        launch(ComponentActivity::class.java).onActivity {
            it.setContent { UtilitiesShortcutsSheetHost(true, {}, SnackbarHostState()) }
        }
        click("notes.txt")
        waitUntil("the PC opens the shortcut") { host.log().count { it.contains("open on PC: C:\\Documents\\notes.txt") } == 2 }
    }

    @Test
    fun aTakenPhotoLandsInThePicturesFolderAndOpensOnThePc() {
        shadowOf(context as Application).grantPermissions(android.Manifest.permission.CAMERA)
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        )
        val photo = Random(3).nextBytes(30_000)
        launch(ComMainActivity::class.java).onActivity { main ->
            main.photoUploader.takePhone(main)
            // the camera writes the photo where the intent asks
            val camera = shadowOf(main).nextStartedActivityForResult
            val output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)!!
            main.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
            shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        }
        val opened = host.awaitLog("open on PC: C:\\Pictures\\JPEG_")
        val name = opened.substringAfter("C:\\Pictures\\").trim()
        assertTrue(photo.contentEquals(File(host.folder, "Pictures/$name").readBytes()))
    }
}
