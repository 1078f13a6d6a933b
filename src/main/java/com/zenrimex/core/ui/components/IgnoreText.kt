/*
 * No-op text-change handler for the read-only axis field that discards every edit.
 */
package com.zenrimex.core.ui.components

internal object IgnoreText : (String) -> Unit {
    override operator fun invoke(it: String) {}
}
