/*
 * Holds four composable lambdas for the settings screen, each built once and reused through
 * composableLambdaInstance. Two fill row content slots and ignore their RowScope, one composes the
 * whole SettingsView, and one draws a sized check icon.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.R

// Cached composable lambdas used by the settings screen.
internal object ComposableSingletonsSettingsViewKt {
  /**
   * This is a separate instance from the QR scan screen's okText, with its own key, even though it
   * shows the same string.
   */
  internal val okText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(849340726, false, @Composable { _: RowScope ->
      Text(
          text = stringResource(R.string.button_ok)
      )
  }) as Function3<RowScope, Composer, Int, Unit>


  /**
   * Shows the cancel string.
   */
  internal val cancelText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1275895224, false, @Composable { _: RowScope ->
      Text(
          text = stringResource(R.string.cancel)
      )
  }) as Function3<RowScope, Composer, Int, Unit>


  /**
   * Composes the full SettingsView and passes only onAboutClick.
   */
  internal val settingsViewPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(721106116,
      false, @Composable {
      // Opening About does nothing when this lambda is shown, because onAboutClick is left empty.
      SettingsView(
          onAboutClick = {
          }
      )
  }) as Function2<Composer, Int, Unit>


  /**
   * contentDescription is null, so accessibility services treat the icon as decorative;
   * SwitchDefaults.IconSize matches the size Material 3 uses for switch thumb icons.
   */
  internal val switchCheckIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(1738152260,
      false, @Composable {
      Icon(
          imageVector = Icons.Filled.Check,
          contentDescription = null,
          modifier = Modifier.Companion.size(SwitchDefaults.IconSize)
      )
  }) as Function2<Composer, Int, Unit>

}
