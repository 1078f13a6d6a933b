package com.zenrimex.core.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

object ComposableSingletonsPremiumFeatureViewKt {

  /**
   * remember keeps one no-op onClick across recompositions within each lambda.
   */
  val premiumFeatureLambda_1: @Composable () -> Unit = {
PremiumFeatureView(onClick = remember { fun() { } })
  }

  val premiumFeatureLambda_2: @Composable () -> Unit = {
PremiumFeatureView(onClick = remember { fun() { } })
  }
}
