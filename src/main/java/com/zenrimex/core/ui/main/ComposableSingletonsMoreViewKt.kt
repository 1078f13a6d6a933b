/*
 * Holds one shared composable lambda that renders MoreView without arguments.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.Composable

object ComposableSingletonsMoreViewKt {

  val moreViewLambda: @Composable () -> Unit = {
MoreView()
  }
}
