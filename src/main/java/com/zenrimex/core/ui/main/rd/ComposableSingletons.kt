/*
 * Holds the remote desktop screen's Compose lambdas as single shared values, so each is created
 * once and reused wherever it is passed. desktopSurface fills the screen with a themed Surface and
 * runs desktopScaffold inside it. desktopScaffold puts bannerBottomBar in the bottom slot and a
 * snackbar host in the snackbar slot, then lays out DesktopView within the scaffold's inner
 * padding. The remaining values are text labels, progress overlays, a close icon and two preview
 * layouts built from the screen's background, overlay and card composables.
 */
package com.zenrimex.core.ui.main.rd

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.ConnectionRequiredCard
import com.zenrimex.core.ui.main.DesktopView

/// Composable lambdas of the remote desktop screen that capture nothing,
/// kept as shared singleton instances.
@Suppress("ClassName")
public object ComposableSingletons {
  /**
   * The banner shows only when a connected host exists, reports isAuthenticated() and the user is
   * not premium. A null host makes the comparison with true false, so the banner stays hidden.
   */
  internal val bannerBottomBar: @Composable () -> Unit = {
    val connectedHost = MoApplication.connectedHost
    AnimatedVisibility(connectedHost?.isAuthenticated() == true && !MoApplication.user.isPremium) {
      // An alpha of 1.0f keeps the black backing fully opaque behind the ad.
      Box(modifier = Modifier.background(color = Color.Black.copy(alpha = 1.0f))) {
        BannerAdView()
      }
    }
  }

  /**
   * The remember call keeps one SnackbarHostState across recompositions. That same instance goes
   * to both SnackbarHost and DesktopView, so they work on one state; a state created anew on each
   * pass would drop snackbars that are showing.
   */
  internal val desktopScaffold: @Composable () -> Unit = {
    val snackbarHostState = remember { SnackbarHostState() }
    Scaffold(
      bottomBar = {
        ComposableSingletons.bannerBottomBar()
      },
      snackbarHost = @Composable {
        SnackbarHost(hostState = snackbarHostState)
      },
    ) { innerPadding ->
      DesktopView(modifier = Modifier.fillMaxSize().padding(innerPadding), snackbarHostState)
    }
  }

  /**
   * This is the outermost of the three nested layout lambdas and supplies the theme's background
   * colour under the scaffold.
   */
  internal val desktopSurface: @Composable () -> Unit = {
    Surface(modifier = Modifier.fillMaxSize(), color =
        MaterialTheme.colorScheme.background) {
      ComposableSingletons.desktopScaffold()
    }
  }

  /**
   * okText, cancelText and quitText take a RowScope receiver, so they fit content slots that
   * expect row content, such as button bodies. The other text values are plain composables.
   */
  internal val okText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.button_ok))
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.cancel))
  }

  internal val exitText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.exit))
  }

  internal val exitConfirmText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.exit_confirm))
  }

  internal val quitText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.mc_title_quit))
  }

  internal val rdRunningText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.rd_running))
  }

  internal val rdRunningDetailText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.rd_running_detail))
  }

  /**
   * The AnimatedVisibilityScope receiver lets this value be passed directly as AnimatedVisibility
   * content. disconnectingOverlay has the same shape.
   */
  internal val connectingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
    RemoteDesktopProgressOverlay(title = stringResource(id = R.string.rd_connecting), subtitle =
        stringResource(id = R.string.rd_connecting_subtitle))
  }

  internal val disconnectingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
    RemoteDesktopProgressOverlay(title = stringResource(id = R.string.rd_disconnecting), subtitle =
        stringResource(id = R.string.rd_disconnecting_subtitle))
  }

  internal val closeIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "close", modifier =
        Modifier.size(16.dp))
  }

  /**
   * Children of a Box draw in order, so the centered overlay paints above the background. The
   * background uses matchParentSize to cover the whole Box without affecting its size.
   */
  internal val connectingPreview: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize()) {
      RemoteDesktopBackground(modifier = Modifier.matchParentSize(), hasStream = false)
      RemoteDesktopProgressOverlay(modifier = Modifier.align(Alignment.Center), title =
          stringResource(id = R.string.rd_connecting), subtitle =
          stringResource(id = R.string.rd_connecting_subtitle))
    }
  }

  internal val connectionRequiredPreview: @Composable () -> Unit = {
    Box(modifier = Modifier.fillMaxSize()) {
      RemoteDesktopBackground(modifier = Modifier.matchParentSize(), hasStream = false)
      val onConnect : () -> Unit = {
      }
      // A zIndex of 1.0f draws the card above the background, whose zIndex stays at the default of
      // 0.
      ConnectionRequiredCard(modifier = Modifier.align(Alignment.Center).zIndex(1.0f), title = "Connect to PC", detail = "Select a host to begin secure streaming.", onAction = onConnect)
    }
  }
}
