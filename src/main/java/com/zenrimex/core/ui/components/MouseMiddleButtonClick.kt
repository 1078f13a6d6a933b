package com.zenrimex.core.ui.components

import com.zenrimex.devices.Input
import com.zenrimex.devices.TrackPadInput

class MouseMiddleButtonClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 0, TrackPadInput.KEY_VALUE_MID)
    // Release keeps the press's button and changes only the middle argument.
    val releaseInput = TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 1, TrackPadInput.KEY_VALUE_MID)
    this.onInput(pressInput, releaseInput)
  }
}
