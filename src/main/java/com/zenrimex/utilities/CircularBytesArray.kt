package com.zenrimex.utilities

import java.nio.ByteBuffer

/**
 * A FIFO of byte blocks kept in a ring of reusable slots. It starts with [initialSlots] slots of
 * [slotSize] bytes and grows up to [maxSlots]; when that many blocks wait, the oldest is dropped.
 * A slot grows when a block is larger than it.
 */
class CircularBytesArray(initialSlots: Int, private val slotSize: Int, private val maxSlots: Int) {
    private var slots = Array(initialSlots.coerceAtLeast(1)) { ByteArray(slotSize) }
    private var lengths = IntArray(slots.size)
    private var head = 0

    var size = 0
        private set

    fun pushBack(data: ByteArray, offset: Int, length: Int) {
        if (size == slots.size) {
            if (slots.size < maxSlots) grow() else popFront()
        }
        val index = (head + size) % slots.size
        if (slots[index].size < length) slots[index] = ByteArray(maxOf(length, slotSize))
        System.arraycopy(data, offset, slots[index], 0, length)
        lengths[index] = length
        size++
    }

    /** The oldest block, as a buffer of its own, or null when none waits. */
    fun popFront(): ByteBuffer? {
        if (size == 0) return null
        val block = slots[head].copyOf(lengths[head])
        head = (head + 1) % slots.size
        size--
        return ByteBuffer.wrap(block)
    }

    private fun grow() {
        val count = minOf(maxOf(slots.size * 2, 1), maxSlots)
        val newSlots = Array(count) { i -> if (i < size) slots[(head + i) % slots.size] else ByteArray(slotSize) }
        val newLengths = IntArray(count) { i -> if (i < size) lengths[(head + i) % slots.size] else 0 }
        slots = newSlots
        lengths = newLengths
        head = 0
    }
}
