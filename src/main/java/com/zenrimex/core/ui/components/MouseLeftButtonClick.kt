/*
 * On each invoke, builds a press and a release TrackPadInput for the same button and passes both
 * to onInput in one call, press first.
 */
package com.zenrimex.core.ui.components

import com.zenrimex.devices.Input
import com.zenrimex.devices.TrackPadInput

class MouseLeftButtonClick(private val onInput: (Input, Input) -> Unit) : Function0<Unit> {
  override fun invoke() {
    val pressInput = TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 0, TrackPadInput.KEY_VALUE_LEFT)
    // Matches the press except for the middle argument, which is 1 instead of 0.
    val releaseInput = TrackPadInput(TrackPadInput.KEY_TYPE_BUTTON, 1, TrackPadInput.KEY_VALUE_LEFT)
    this.onInput(pressInput, releaseInput)
  }
}
