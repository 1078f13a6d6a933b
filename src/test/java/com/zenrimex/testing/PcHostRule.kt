package com.zenrimex.testing

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * Runs the stand-in PC host (stubs/java/pchost) in the network namespace zpc for one test class or
 * test, with its own settings and served folder, and collects what it logs.
 */
class PcHostRule(
    private val password: String = "",
    private val name: String = "Desk PC",
    private val extraSettings: Map<String, String> = emptyMap(),
) : ExternalResource() {
    lateinit var folder: File
        private set
    private lateinit var process: Process
    private val lines = mutableListOf<String>()

    override fun before() {
        folder = Files.createTempDirectory("pchost").toFile()
        listOf("Desktop", "Documents").forEach { File(folder, it).mkdirs() }
        val settings = File(folder, "pchost.properties")
        settings.writeText(
            (mapOf("name" to name, "versionCode" to "40", "password" to password, "folder" to folder.absolutePath) + extraSettings)
                .entries.joinToString("\n") { "${it.key}=${it.value}" }
        )
        val classpath = "target/classes:" + File("target/pchost.classpath").readText().trim()
        val java = System.getProperty("java.home") + "/bin/java"
        process = ProcessBuilder("ip", "netns", "exec", "zpc", java, "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", classpath, "pchost.PcHost", settings.absolutePath)
            .redirectErrorStream(true).start()
        Thread {
            runCatching { process.inputStream.bufferedReader().forEachLine { line -> synchronized(lines) { lines.add(line) } } }
        }.apply { isDaemon = true }.start()
        awaitLog("listening on UDP")
    }

    override fun after() {
        process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
        folder.deleteRecursively()
    }

    fun log(): List<String> = synchronized(lines) { lines.toList() }

    /** Waits until the host has logged a line containing text, and returns that line. */
    fun awaitLog(text: String, timeoutMillis: Long = 20_000): String {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            log().firstOrNull { it.contains(text) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the PC host never logged \"$text\"; it logged:\n" + log().joinToString("\n"))
    }
}
