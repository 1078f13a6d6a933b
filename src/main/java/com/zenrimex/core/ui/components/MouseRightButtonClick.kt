package com.zenrimex.core.ui.components

import com.zenrimex.devices.Input
import com.zenrimex.devices.TrackPadInput

class MouseRightButtonClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 0, TrackPadInput.KEY_VALUE_RIGHT)
    // The middle argument goes from 0 to 1, while the button stays the same.
    val releaseInput = TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 1, TrackPadInput.KEY_VALUE_RIGHT)
    this.onInput(pressInput, releaseInput)
  }
}
