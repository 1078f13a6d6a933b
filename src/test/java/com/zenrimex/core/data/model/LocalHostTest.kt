package com.zenrimex.core.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalHostTest {
    /** 05, secure type, name length, UTF-16LE name, version code (big-endian), 32-byte hardware id. */
    private fun discoveryReply(name: String, versionCode: Int?, hardwareId: String?): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_16LE)
        var reply = byteArrayOf(5, 1, nameBytes.size.toByte()) + nameBytes
        if (versionCode != null) reply += java.nio.ByteBuffer.allocate(4).putInt(versionCode).array()
        if (hardwareId != null) reply += hardwareId.toByteArray(Charsets.US_ASCII)
        return reply
    }

    @Test
    fun discoveryReplyGivesTheHost() {
        val host = LocalHost.fromStream(discoveryReply("Desk", 48, "H".repeat(32)), "10.28.51.1")!!
        assertEquals("Desk", host.name)
        assertEquals("10.28.51.1", host.address)
        assertEquals(1, host.secureType)
        assertEquals(48, host.versionCode)
        assertEquals("H".repeat(32), host.id)
    }

    @Test
    fun olderAndBrokenReplies() {
        val older = LocalHost.fromStream(discoveryReply("Desk", null, null), "10.28.51.1")!!
        assertEquals(0, older.versionCode)
        assertEquals("", older.id)
        assertNull(LocalHost.fromStream(byteArrayOf(6, 1, 0), "10.28.51.1"))
        assertNull(LocalHost.fromStream(discoveryReply("Desk", null, null).copyOf(6), "10.28.51.1"))
    }
}
