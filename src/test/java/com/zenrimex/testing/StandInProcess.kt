package com.zenrimex.testing

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * A stand-in program (stubs/java) run in the network namespace zpc for one test class or test: what it
 * logs is collected, and [awaitLog] waits for a line. [what] names it in the failure message.
 */
abstract class StandInProcess(private val what: String) : ExternalResource() {
    private lateinit var process: Process
    private val lines = mutableListOf<String>()

    /** Starts [mainClass] with its settings file and waits until it has logged [ready]. */
    protected fun start(mainClass: String, settings: File, ready: String, vararg jvmOptions: String) {
        val classpath = "target/classes:" + File("target/pchost.classpath").readText().trim()
        val java = System.getProperty("java.home") + "/bin/java"
        process = ProcessBuilder(listOf("ip", "netns", "exec", "zpc", java) + jvmOptions + listOf("-cp", classpath, mainClass, settings.absolutePath))
            .redirectErrorStream(true).start()
        Thread {
            runCatching { process.inputStream.bufferedReader().forEachLine { line -> synchronized(lines) { lines.add(line) } } }
        }.apply { isDaemon = true }.start()
        awaitLog(ready)
    }

    protected fun stop() {
        process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }

    fun log(): List<String> = synchronized(lines) { lines.toList() }

    /** Waits until the program has logged a line containing text, and returns that line. */
    fun awaitLog(text: String, timeoutMillis: Long = 20_000): String {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            log().firstOrNull { it.contains(text) }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("$what never logged \"$text\"; it logged:\n" + log().joinToString("\n"))
    }
}
