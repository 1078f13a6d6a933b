/*
 * Wraps onDialogDismiss as a () -> Unit that forwards each call.
 */
package com.zenrimex.core.ui.components

internal class CameraInputPickerDismissAction(private val onDialogDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDialogDismiss()
}
