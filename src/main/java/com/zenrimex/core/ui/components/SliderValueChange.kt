/*
 * Slider callback that writes each new slider position into the shared float state.
 */
package com.zenrimex.core.ui.components

import androidx.compose.runtime.MutableFloatState

private class SliderValueChange(private val value: MutableFloatState) : (Float) -> Unit {
    override operator fun invoke(it: Float) {
        setFloatValue(value, it)
    }
}
