package com.zenrimex.utilitytools

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NaluWrapper's packets and NaluPacketParser's reassembly of them. */
@RunWith(RobolectricTestRunner::class)
class NaluWrapperTest {
    private fun unit(size: Int) = ByteArray(size) { (it * 7 + 0x65).toByte() }

    private fun packets(vararg units: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        val wrapper = NaluWrapper(object : NaluWrapper.NaluEvent {
            override fun onGotNaluPacket(nalu: ByteArray, length: Int): Int {
                out += nalu.copyOf(length)
                return 0
            }
        })
        units.forEach { assertEquals(0, wrapper.feed(it)) }
        return out
    }

    private fun NaluPacketParser.parse(packet: ByteArray) =
        insertPacket(packet, 0, packet.size)?.let { ByteArray(it.remaining()).also { bytes -> it.get(bytes) } }

    @Test
    fun largeUnitsAreFragmentedWithFirstAndLastFlagsAndSmallOnesSentWhole() {
        val large = unit(40_000)
        val sent = packets(unit(100), large)
        assertEquals(listOf(103, 16372, 16372, 7268), sent.map { it.size })
        assertEquals(listOf(0, 1, 2, 3), sent.map { (it[0].toInt() shl 8) or (it[1].toInt() and 0xff) })
        assertEquals(0, sent[0][2].toInt())
        sent.drop(1).forEach { assertEquals(0x1C, it[2].toInt() and 0x1F) }
        assertEquals(listOf(0x80, 0x00, 0x40), sent.drop(1).map { it[3].toInt() and 0xC0 })
        assertEquals(large[0].toInt() and 0x1F, sent[1][3].toInt() and 0x1F)
    }

    @Test
    fun theParserRebuildsUnitsAndDropsOneWithAMissingFragment() {
        val units = listOf(unit(100), unit(40_000), unit(16_370))
        val parser = NaluPacketParser(null, null)
        val rebuilt = packets(*units.toTypedArray()).mapNotNull { parser.parse(it) }
        assertEquals(units.size, rebuilt.size)
        units.indices.forEach { assertArrayEquals(units[it], rebuilt[it]) }

        val broken = packets(unit(40_000))
        assertNull(parser.parse(broken[0]))
        assertNull(parser.parse(broken[2]))
    }
}
