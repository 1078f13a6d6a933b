/*
 * Orders strings in reverse natural order by swapping the arguments passed to compareValues.
 */
package com.zenrimex.core.ui.mycomputer

import kotlin.comparisons.compareValues

internal class DescendingStringComparator<T> : kotlin.Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(b, a)
    }
}
