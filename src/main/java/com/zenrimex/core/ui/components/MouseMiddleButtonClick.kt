package com.zenrimex.core.ui.components

import com.zenrimex.devices.Input
import com.zenrimex.devices.TrackPadInput

class MouseMiddleButtonClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = TrackPadInput(0, 0, 1)
    // Release keeps the press's third argument 1 and changes only the middle one.
    val releaseInput = TrackPadInput(0, 1, 1)
    this.onInput(pressInput, releaseInput)
  }
}
