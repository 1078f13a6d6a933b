package com.zenrimex.core.ui.components

import com.zenrimex.devices.Input
import com.zenrimex.devices.TrackPadInput

class MouseLeftButtonClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = TrackPadInput(0, 0, 0)
    val releaseInput = TrackPadInput(0, 1, 0)
    // onInput always gets press first, then release, in this argument order.
    this.onInput(pressInput, releaseInput)
  }
}
