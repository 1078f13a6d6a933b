/*
 * Wraps a dismiss callback as a function object that only forwards the call.
 */
package com.zenrimex.core.ui.components

private class AxisInputPickerDismiss(private val onDialogDismiss: () -> Unit) : () -> Unit {
    override operator fun invoke() {
        onDialogDismiss()
    }
}
