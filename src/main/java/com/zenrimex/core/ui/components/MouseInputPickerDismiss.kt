/*
 * A Function0 whose invoke only forwards to the stored onDialogDismiss callback.
 */
package com.zenrimex.core.ui.components

class MouseInputPickerDismiss(private val onDialogDismiss: () -> Unit) : Function0<Unit> {
  override fun invoke() {
    this.onDialogDismiss.invoke()
  }
}
