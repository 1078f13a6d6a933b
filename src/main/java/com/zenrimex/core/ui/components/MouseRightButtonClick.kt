package com.zenrimex.core.ui.components

import com.zenrimex.devices.Input
import com.zenrimex.devices.TrackPadInput

class MouseRightButtonClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = TrackPadInput(0, 0, 2)
    // The middle argument goes from 0 to 1, while the third stays 2.
    val releaseInput = TrackPadInput(0, 1, 2)
    this.onInput(pressInput, releaseInput)
  }
}
