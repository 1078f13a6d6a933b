/*
 * Holds singleton composable lambdas for the DSU sensor UI: a close icon with a localized content
 * description, and a preview that renders MCDSUSensorView for a small sample sensor.
 */
package com.zenrimex.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import com.zenrimex.core.R

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsMCDSUSensorKt {
  internal val closeIcon: @Composable () -> Unit =
    @Composable {
      Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close)
      )
    }

  internal val dsuSensorViewPreview: @Composable () -> Unit =
    @Composable {
      // The sensor is created without remember, so every recomposition builds a new instance.
      MCDSUSensorView(
        parentSizePixel = IntSize(2, 2000),
        mcSensor = MCDSUSensor().apply {
          mWidth = .1f
          mHeight = .1f
        },
      )
    }
}
