/*
 * Holds four composable lambdas that are built once, when the object is first accessed, and then
 * reused, so the same instances can be passed as slot content instead of new lambdas on each
 * recomposition. Each is wrapped by composableLambdaInstance with its own integer key. Each is
 * then cast to the function shape the Compose runtime calls: a Composer plus an Int, with a
 * RowScope first for row content.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.R

// Cached composable lambdas used by the QR code scan screen.
internal object ComposableSingletonsQRCodeScanActivityKt {
  /**
   * The string is read inside the lambda, so it resolves when the lambda is composed, not when the
   * object initializes.
   */
  internal val qrcodeScanText: Function2<Composer, Int, Unit> = composableLambdaInstance(-2025915733,
      false, @Composable {
      Text(
          text = stringResource(R.string.qrcode_scan)
      )
  }) as Function2<Composer, Int, Unit>


  /**
   * Shows the permission request string.
   */
  internal val permissionRequestText: Function2<Composer, Int, Unit> = composableLambdaInstance(2027354250,
      false, @Composable {
      Text(
          text = stringResource(R.string.qrcode_scan_permission_request)
      )
  }) as Function2<Composer, Int, Unit>


  /**
   * The RowScope argument is ignored; the three-argument shape fits content slots that run inside
   * a row, such as button content.
   */
  internal val okText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(120915474, false, @Composable { _: RowScope ->
      Text(
          text = stringResource(R.string.button_ok)
      )
  }) as Function3<RowScope, Composer, Int, Unit>


  /**
   * The auto-mirrored arrow flips in right-to-left layouts; the modifier draws a circle in the
   * theme background colour behind it.
   */
  internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(2025209530,
      false, @Composable {
      Icon(
          imageVector = Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = stringResource(R.string.back),
          modifier = Modifier.background(MaterialTheme.colorScheme.background, CircleShape)
      )
  }) as Function2<Composer, Int, Unit>

}
