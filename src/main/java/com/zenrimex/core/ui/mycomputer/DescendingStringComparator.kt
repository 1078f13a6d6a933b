package com.zenrimex.core.ui.mycomputer

import kotlin.comparisons.compareValues

internal class DescendingStringComparator<T> : kotlin.Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // Swapping the arguments reverses natural order, so "b" sorts before "a".
        return compareValues(b, a)
    }
}
