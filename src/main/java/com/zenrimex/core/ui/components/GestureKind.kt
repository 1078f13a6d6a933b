/*
 * Five named gesture kinds, visible only inside this module.
 */
package com.zenrimex.core.ui.components

internal enum class GestureKind { Idle, Tap, Cursor, Scroll, Drag }
