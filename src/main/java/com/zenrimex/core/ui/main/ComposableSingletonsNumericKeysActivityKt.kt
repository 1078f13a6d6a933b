/*
 * Holds shared composable lambdas where surfaceLambda fills the available space with the theme's
 * background colour and draws numericKeysViewLambda, which renders NumericKeysView, as its
 * content.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsNumericKeysActivityKt {

  val numericKeysViewLambda: @Composable () -> Unit = {
NumericKeysView()
  }

  val surfaceLambda: @Composable () -> Unit = {
Surface(
    modifier = Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.background,
    content = numericKeysViewLambda
)
  }
}
