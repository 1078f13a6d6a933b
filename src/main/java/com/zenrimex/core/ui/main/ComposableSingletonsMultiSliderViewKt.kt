/*
 * Holds two composable lambdas that each render a 200 dp wide MultiSliderView with remembered
 * float states for the minimum and maximum and a fixed value of 0.3f, so the slider's value does
 * not change between recompositions.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsMultiSliderViewKt {

  /**
   * Remembered states keep 0.1 and 0.9 across recompositions, and the value 0.3f is passed as given.
   */
  val multiSliderViewLambda_1: @Composable () -> Unit = {
val firstVal =  remember { mutableFloatStateOf(0.1f) }
val secondVal =  remember { mutableFloatStateOf(0.9f) }
MultiSliderView(
    modifier = Modifier.width(200.dp),
    minValue = firstVal,
    maxValue = secondVal,
    value = 0.3f
)
  }

  /**
   * Same setup as the first lambda, but its remember calls create their own states, so it shares
   * none with multiSliderViewLambda_1.
   */
  val multiSliderViewLambda_2: @Composable () -> Unit = {
val firstVal =  remember { mutableFloatStateOf(0.1f) }
val secondVal =  remember { mutableFloatStateOf(0.9f) }
MultiSliderView(
    modifier = Modifier.width(200.dp),
    minValue = firstVal,
    maxValue = secondVal,
    value = 0.3f
)
  }
}
