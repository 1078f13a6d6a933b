package com.zenrimex.core.ui.main

import android.app.AppOpsManager
import android.content.ComponentName
import android.os.Environment
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenrimex.core.MoApplication
import com.zenrimex.testing.PcHostRule
import com.zenrimex.testing.connectDeskPc
import com.zenrimex.testing.waitUntil
import com.zenrimex.utilitytools.FTPServerService
import java.io.File
import java.net.ConnectException
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * The data cable: the phone's FTP server on 28456 serves its storage (EXTERNAL_STORAGE, set for the test JVM by
 * the pom) and the stand-in PC host lists and fetches it. Robolectric records startService and stopService; the
 * test runs the service as Android would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DataCableTest {
    private val host = PcHostRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val context get() = ApplicationProvider.getApplicationContext<MoApplication>()
    private val storage = File(System.getenv("EXTERNAL_STORAGE")!!)

    @After
    fun cleanUp() = runBlocking { MoApplication.cleanUp(context) }

    private fun connectAndOpen() {
        // The device's storage, as Android reports it, is the one EXTERNAL_STORAGE names.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.absolutePath)
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED)
        connectDeskPc(context)
        ActivityScenario.launch(DataCableActivity::class.java)
    }

    /** The user's "All files access" setting for the app. */
    private fun allFilesAccess(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.packageManager.getPackageUid(context.packageName, 0), context.packageName, mode)

    @Test
    fun switchingOnServesThePhonesStorageToThePcAndOffStopsIt() {
        storage.mkdirs()
        File(storage, "hello.txt").writeText("hello from the phone")
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        connectAndOpen()
        shadowOf(context).clearStartedServices()
        compose.onNodeWithContentDescription("Start").performClick()
        val started = shadowOf(context).nextStartedService
        assertEquals(ComponentName(context, FTPServerService::class.java), started.component)
        val service = Robolectric.buildService(FTPServerService::class.java, started).create().startCommand(0, 1)

        host.awaitLog("open on PC ftp://10.28.51.2:28456${storage.absolutePath}")
        host.awaitLog("ftp fetched hello.txt (20 bytes): hello from the phone")

        compose.onNodeWithContentDescription("Stop").performClick()
        assertEquals(ComponentName(context, FTPServerService::class.java), shadowOf(context).nextStoppedService.component)
        service.destroy()
        assertFalse(FTPServerService.isRunning)
        assertThrows(ConnectException::class.java) { Socket("10.28.51.2", 28456).close() }
    }

    @Test
    fun withoutAllFilesAccessItAsksForItAndStartsNothing() {
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        connectAndOpen()
        shadowOf(context).clearStartedServices()
        compose.onNodeWithContentDescription("Start").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Need storage permission to take screenshot")).fetchSemanticsNodes().isNotEmpty() }
        assertNull(shadowOf(context).nextStartedService)
    }
}
