/*
 * Holds shared Text lambdas that read dialog labels from string resources, two without a receiver
 * and two with a RowScope receiver.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.R

object ComposableSingletonsPasswordInputDialogKt {

  val requirePswLambda: @Composable () -> Unit = {
Text(text = stringResource(id = R.string.require_psw))
  }

  /**
   * The RowScope receiver matches the type of a Material3 button's content slot, so this lambda
   * can be passed to a button directly.
   */
  val sendLambda: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.send))
  }

  val disconnectLambda: @Composable RowScope.() -> Unit = {
Text(text = stringResource(id = R.string.disconnect))
  }

  val promptPasswordLambda: @Composable () -> Unit = {
Text(text = stringResource(id = R.string.prompt_password))
  }
}
