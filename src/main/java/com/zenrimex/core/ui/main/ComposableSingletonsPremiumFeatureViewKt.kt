package com.zenrimex.core.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

object ComposableSingletonsPremiumFeatureViewKt {

  /**
   * remember keeps one no-op onClose across recompositions within each lambda.
   */
  val premiumFeatureLambda_1: @Composable () -> Unit = {
PremiumFeatureView(onClose = remember { fun() { } })
  }

  val premiumFeatureLambda_2: @Composable () -> Unit = {
PremiumFeatureView(onClose = remember { fun() { } })
  }
}
