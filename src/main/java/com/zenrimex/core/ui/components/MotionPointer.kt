/*
 * Holds a pointer id and down time, with mutable X and Y.
 */
package com.zenrimex.core.ui.components

data class MotionPointer(
    val id: Int,
    val downTime:Long,
    var preX:Float,
    var preY:Float,
)
