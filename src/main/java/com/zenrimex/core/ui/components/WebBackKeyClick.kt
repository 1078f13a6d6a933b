/*
 * On each invoke, hands onInput a press and a release ConsumerDeviceInput together.
 */
package com.zenrimex.core.ui.components

import com.zenrimex.devices.ConsumerDeviceInput
import com.zenrimex.devices.Input

class WebBackKeyClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = ConsumerDeviceInput(0, 128)
    // Keeps the press's first argument, with 128 replaced by 0.
    val releaseInput = ConsumerDeviceInput(0, 0)
    this.onInput(pressInput, releaseInput)
  }
}
