/*
 * Holds composable lambdas as values of one object, so the same lambda instance can be passed
 * wherever a slot needs it instead of being rebuilt on every call. The values cover icons for back
 * navigation and settings, a shortcuts label for a row, the connection card and banner ad as
 * animated content, the premium feature panel, and the app root drawn with or without a
 * full-window themed surface.
 */
package com.zenrimex.core.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R

internal object ComposableSingletonsComMainActivity {
  /**
   * Draws nothing, for a composable slot that must be filled but should stay blank.
   */
  val emptyContent: @Composable () -> Unit = { }

  val backIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(id = R.string.back))
  }

  /**
   * The RowScope receiver means this only fits a row slot. The icon is fixed at 18 dp, and a 6 dp
   * spacer separates it from the text.
   */
  val shortcutsLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.Shortcut,
        contentDescription = null,
        modifier = Modifier.size(size = 18.dp))

    Spacer(modifier = Modifier.size(size = 6.dp))

    Text(text = stringResource(id = R.string.shortcuts))
  }

  val settingsIcon: @Composable () -> Unit = @Composable {
    Icon(painter = painterResource(id = R.drawable.ic_settings_white_24dp),
        contentDescription = stringResource(id = R.string.ms_title_settings))
  }

  /**
   * The AnimatedVisibilityScope receiver makes this usable only as the content of an
   * AnimatedVisibility block.
   */
  val connectionCard: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    ConnectionCard()
  }

  val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    BannerAdView()
  }

  val premiumFeatureView: @Composable ColumnScope.() -> Unit = @Composable {
    // Closing only sets the shared MoApplication.showPremiumFeatureDialog field to false. The
    // panel keeps no visibility state of its own.
    PremiumFeatureView(onClose = {
      MoApplication.showPremiumFeatureDialog = false
    })
  }

  val zenrimexApp: @Composable () -> Unit = @Composable {
    ZenrimexApp()
  }

  val zenrimexAppOnSurface: @Composable () -> Unit = @Composable {
    // Unlike zenrimexApp, this fills the whole window with the theme background before drawing
    // ZenrimexApp.
    Surface(modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        content = {
          ZenrimexApp()
        })
  }

  /**
   * Draws the same content as zenrimexApp.
   */
  val otherZenrimexApp: @Composable () -> Unit = @Composable {
    ZenrimexApp()
  }

  val otherZenrimexAppOnSurface: @Composable () -> Unit = @Composable {
    Surface(modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        content = {
          ZenrimexApp()
        })
  }
}
