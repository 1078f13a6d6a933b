/*
 * Click action for previews that does nothing when invoked.
 */
package com.zenrimex.core.ui.main

internal object PreviewNoOpAction : () -> Unit {
    override fun invoke() {}
}
