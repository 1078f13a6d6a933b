package com.zenrimex.core.ui.mycomputer

class DescendingStringComparator : Comparator<String> {
    /**
     * Arguments are swapped, so larger strings sort first; equal strings give 0.
     */
    override fun compare(a: String, b: String): Int = b.compareTo(a)
}
