package com.zenrimex.testing

import android.content.Context
import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.LocalHost
import java.io.File
import java.nio.file.Files

/**
 * Runs the stand-in PC host (stubs/java/pchost) in the network namespace zpc for one test class or
 * test, with its own settings and served folder, and collects what it logs.
 */
class PcHostRule(
    private val password: String = "",
    private val name: String = "Desk PC",
    private val extraSettings: Map<String, String> = emptyMap(),
) : StandInProcess("the PC host") {
    lateinit var folder: File
        private set

    override fun before() {
        folder = Files.createTempDirectory("pchost").toFile()
        listOf("Desktop", "Documents").forEach { File(folder, it).mkdirs() }
        val settings = File(folder, "pchost.properties")
        settings.writeText(
            (mapOf("name" to name, "versionCode" to "40", "password" to password, "folder" to folder.absolutePath) + extraSettings)
                .entries.joinToString("\n") { "${it.key}=${it.value}" }
        )
        start("pchost.PcHost", settings, "listening on UDP", "-Djava.library.path=" + System.getProperty("java.library.path"))
    }

    override fun after() {
        stop()
        folder.deleteRecursively()
    }
}

/** Connects the stand-in PC of [PcHostRule] as the app does and waits for it. */
fun connectDeskPc(context: Context) {
    MoApplication.connectLocalHost(LocalHost().apply { name = "Desk PC"; address = "10.28.51.1"; versionCode = 40 }, {}, context)
    waitUntil("the PC is connected") { MoApplication.connectedHost?.isAuthenticated() == true }
}
