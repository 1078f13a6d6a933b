/*
 * Holds Compose content lambdas as fields of a singleton object, so each is built once when the
 * object initializes and can then be passed to screen slots such as top bar titles, icons, button
 * bodies, a bottom bar and a bottom-sheet body. Most are pure UI built from string resources and
 * MaterialTheme colors. A few touch MoApplication: bannerBottomBar reads the connected host and
 * premium status to decide whether to show bannerAd, and premiumFeatureView clears the premium
 * dialog flag when its callback fires. The last two build ManageCameraScreen with a
 * ManageCameraViewModel obtained through viewModel().
 */
package com.zenrimex.core.ui.main.vcamera

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.BannerAdView
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.PremiumFeatureView
import com.zenrimex.core.ui.theme.techGlassPanel

/**
 * Shared composable lambdas used by the virtual camera screens.
 */
object ComposableSingletonsVirtualCameraActivityKt {
    /**
     * Title text for the screen, drawn in onSurface with the headlineSmall style.
     */
    internal val virtualCameraTitleText: @Composable () -> Unit = {
      Text(stringResource(R.string.virtual_camera), color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.headlineSmall)
    }

    /**
     * The content description comes from a string resource, so accessibility services announce the
     * back action.
     */
    internal val backIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back),
        tint = MaterialTheme.colorScheme.onSurface)
    }

    internal val aboutIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.HelpOutline, stringResource(R.string.about_title),
        tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * The AnimatedVisibilityScope receiver matches AnimatedVisibility's content parameter, so
     * bannerBottomBar can pass this lambda directly.
     */
    internal val bannerAd: @Composable AnimatedVisibilityScope.() -> Unit = {
      BannerAdView()
    }

    /**
     * connectedHost is copied into a local so the null check and the isAuthenticated read use one
     * value and Kotlin can smart-cast it; a null host, an unauthenticated host or a premium user
     * all hide the banner, with animation.
     */
    internal val bannerBottomBar: @Composable () -> Unit = {
      val connectedHost = MoApplication.connectedHost
      // Banner is shown only to authenticated non-premium users
      AnimatedVisibility(visible = connectedHost != null && connectedHost.isAuthenticated
          && !MoApplication.user.isPremium, content = bannerAd)
    }

    internal val premiumFeatureView: @Composable (() -> Unit) = ({
      // The callback passed to PremiumFeatureView only sets showPremiumFeatureDialog to false;
      // nothing in this object sets it back to true.
      PremiumFeatureView { MoApplication.showPremiumFeatureDialog = false }
    })

    /**
     * Uses a RowScope receiver so it can fill a row-based slot; the icon and the text share the
     * onErrorContainer tint, with a 16dp icon and an 8dp gap.
     */
    internal val officialWebsiteContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.AutoMirrored.Filled.OpenInNew,
        stringResource(R.string.official_website), modifier = Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onErrorContainer)
      Spacer(Modifier.width(8.dp))
      Text(stringResource(R.string.official_website), color = MaterialTheme.colorScheme.onErrorContainer)
    }

    /**
     * Same icon, gap and text layout as officialWebsiteContent, but with the default content
     * color.
     */
    internal val editCameraInfoContent: @Composable RowScope.() -> Unit = {
      Icon(Icons.Default.Edit, stringResource(R.string.edit), modifier = Modifier.size(16.dp))
      Spacer(Modifier.width(8.dp))
      Text(stringResource(R.string.edit_camera_info))
    }

    internal val cameraIcon: @Composable (() -> Unit) = ({
      // A null content description marks the camera icon as decorative.
      Icon(Icons.Default.CameraAlt, null)
    })

    /**
     * Builds a header row, then two glass panels stacked with 14dp between sections, inset 20dp on
     * each side and 32dp at the bottom.
     */
    internal val aboutSheetContent: @Composable ColumnScope.() -> Unit = {
      Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          // The corner radius is half the 3dp width (1.5dp), so the accent bar has fully rounded
          // ends.
          Box(modifier = Modifier.size(width = 3.dp, height = 22.dp).clip(RoundedCornerShape
              (1.5.dp)).background(MaterialTheme.colorScheme.primary))
          Spacer(Modifier.width(10.dp))
          Text(stringResource(R.string.about_title), color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge, letterSpacing = 0.2.sp)
        }
        // The padding comes after techGlassPanel, so the 16dp inset applies to the content inside
        // the panel.
        Column(modifier = Modifier.fillMaxWidth().techGlassPanel(18.dp, 0.22f, 0.20f).padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp)) {
          Text(stringResource(R.string.virtual_camera_about), color =
              MaterialTheme.colorScheme.onSurfaceVariant, style =
              MaterialTheme.typography.bodyMedium, lineHeight = 22.sp)
          // At 40% alpha the outlineVariant divider lightly separates the description from the
          // feature rows below it.
          HorizontalDivider(color =
              MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
          // Each feature row pairs an icon with one string resource: streaming, resolution, then
          // compatibility.
          AboutFeatureRow(Icons.Default.CameraAlt, stringResource(R.string.vcamera_about_feature_stream))
          AboutFeatureRow(Icons.Default.Tune, stringResource(R.string.vcamera_about_feature_resolution))
          AboutFeatureRow(Icons.Default.CheckCircle, stringResource(R.string.vcamera_about_feature_compatibility))
        }
        // The requirements panel uses the same styling but a tighter 8dp spacing between its
        // header and detail text.
        Column(modifier = Modifier.fillMaxWidth().techGlassPanel(18.dp, 0.22f, 0.20f).padding(16.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically) {
            // The Info icon has no content description because the label text beside it carries
            // the meaning.
            Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(18.dp),
              tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.vcamera_about_requirements), color =
                MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.labelLarge)
          }
          Text(stringResource(R.string.vcamera_about_requirements_detail), color =
              MaterialTheme.colorScheme.onSurfaceVariant, style =
              MaterialTheme.typography.bodySmall, lineHeight = 18.sp)
        }
      }
    }

    internal val nameLabelText: @Composable (() -> Unit) = ({
      Text(stringResource(R.string.name))
    })

    /**
     * Uses a RowScope receiver like getPremiumText and shows the same text, but is kept as a
     * separate field.
     */
    internal val dialogGetPremiumText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.get_premium))
    }

    internal val premiumUpgradeHintText: @Composable (() -> Unit) = ({
      // Drawn in the error color with the bodySmall style.
      Text(stringResource(R.string.premium_upgrade_hint_dropdown),
        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    })

    internal val getPremiumText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.get_premium))
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.save))
    }

    internal val manageCameraScreenPreview: @Composable (() -> Unit) = ({
      // viewModel() returns the ManageCameraViewModel held by the current ViewModelStoreOwner and
      // creates it on the first call.
      ManageCameraScreen(viewModel = viewModel<ManageCameraViewModel>())
    })

    internal val otherManageCameraScreenPreview: @Composable (() -> Unit) = ({
      // Builds the same screen the same way as manageCameraScreenPreview.
      ManageCameraScreen(viewModel = viewModel<ManageCameraViewModel>())
    })
}
