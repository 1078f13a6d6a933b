/*
 * Renders a tappable card for one host, choosing colors, text and animations from the host's
 * subtype, its connect state and, for remote hosts, how recently it synced. HostCard reduces the
 * state to three flags (busy, connected, error) and adds an online flag, and every visual choice
 * reads from those flags: fill gradient, border, status pill, text colors, overlays and the moving
 * sweep. When the card is not busy, a tap calls the caller's onClick and then asks
 * ConnectViewModel to connect. While busy, a disconnect chip launches disconnectFromHost on the
 * main dispatcher. The private chips and pill are stateless pieces fed by HostCard, and each
 * preview wraps HostCard in a theme with its own ViewModelStoreOwner so the default viewModel()
 * argument can resolve.
 */
package com.zenrimex.core.ui.main

import androidx.annotation.DrawableRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.zenrimex.core.R
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.Host
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Picks the caption shown in the meta chip. A local host shows its address unless it is null or
 * blank. A remote host falls back from description to os to a fixed phrase. A Bluetooth host with
 * a null id yields an empty string rather than a fallback. Any other Host subtype gets the generic
 * phrase.
 */
private fun hostSecondaryLine(host: Host): String = when (host) {
  is LocalHost -> host.address?.takeIf { it.isNotBlank() } ?: "Available on local network"
  is BluetoothHost -> host.id ?: ""
  is RemoteHost -> host.description?.takeIf { it.isNotBlank() }
    ?: host.os?.takeIf { it.isNotBlank() }
    ?: "Secure remote connection"

  else -> "Ready to connect"
}

/**
 * Pill-shaped button that HostCard shows only while busy. It just forwards clicks, and the
 * disconnect work lives in the callback HostCard passes in. The 999.dp corner radius is larger
 * than half the chip's height, so both ends come out fully round.
 */
@Composable
private fun DisconnectActionChip(
  onClick: () -> Unit,
  textColor: Color,
) {
  // clip comes before clickable so the press ripple stays inside the rounded shape, and padding
  // comes last so it insets the text inside the border.
  Box(
    modifier = Modifier
      .wrapContentHeight()
      .clip(RoundedCornerShape(999.dp))
      .background(Color.Black.copy(alpha = 0.18f), RoundedCornerShape(999.dp))
      .border(1.dp, textColor.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
      .clickable(onClick = onClick)
      .padding(horizontal = 12.dp, vertical = 5.dp),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = stringResource(R.string.disconnect),
      color = textColor,
      maxLines = 1,
      style = MaterialTheme.typography.labelMedium.copy(
        fontWeight = FontWeight.SemiBold,
      ),
    )
  }
}

/**
 * Status label beside the host name. Text and color use different precedence: text checks
 * connected first, then busy or error (which show the state's own string via
 * ConnectState.toStringId), then online or offline, while color checks error first.
 */
@Composable
private fun HostStatusPill(
  isOnline: Boolean,
  connectState: ConnectState,
  isConnected: Boolean,
  isBusy: Boolean,
  isError: Boolean,
) {
  val colorScheme = MaterialTheme.colorScheme

  // A state in none of the three sets, such as RequirePsw in the previews, falls through to the
  // online or offline string.
  val statusText = when {
    isConnected -> stringResource(R.string.connected)
    isBusy || isError -> stringResource(ConnectState.toStringId(connectState))
    else -> stringResource(if (isOnline) R.string.online else R.string.offline)
  }

  // Error is checked first; with no flag set, the pill uses the muted onSurfaceVariant.
  val statusColor = when {
    isError -> colorScheme.error
    isConnected -> colorScheme.primary
    isBusy -> colorScheme.tertiary
    isOnline -> colorScheme.secondary
    else -> colorScheme.onSurfaceVariant
  }

  // Background and border are the same hue at 18% and 35% alpha, so the pill tints what lies
  // behind it instead of covering it.
  val statusBackground = statusColor.copy(alpha = 0.18f)
  val statusBorder = statusColor.copy(alpha = 0.35f)
  // White text whenever any flag is set; only an offline host in no busy, connected or error state
  // keeps the muted theme color.
  val statusTextColor = if (isOnline || isConnected || isBusy || isError) {
    Color.White
  } else {
    colorScheme.onSurfaceVariant
  }

  Box(
    modifier = Modifier
      .clip(RoundedCornerShape(999.dp))
      .background(statusBackground)
      .border(1.dp, statusBorder, RoundedCornerShape(999.dp))
      .padding(horizontal = 11.dp, vertical = 7.dp),
    contentAlignment = Alignment.Center,
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(7.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // 7 dp status dot, tinted with the text color at 92% alpha rather than with statusColor.
      Box(
        modifier = Modifier
          .size(7.dp)
          .clip(CircleShape)
          .background(statusTextColor.copy(alpha = 0.92f)),
      )

      Text(
        text = statusText,
        color = statusTextColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium.copy(
          fontWeight = FontWeight.SemiBold,
        ),
      )
    }
  }
}

/**
 * Rounded chip with an optional leading icon; a null iconResId draws the text alone with no gap.
 * The caller's modifier is applied before the chip's own clip and padding, so it can size or place
 * the chip from outside.
 */
@Composable
private fun HostMetaChip(
  modifier: Modifier = Modifier,
  text: String,
  textColor: Color,
  backgroundColor: Color,
  borderColor: Color,
  @DrawableRes iconResId: Int?,
) {
  Row(
    modifier = modifier
      .clip(RoundedCornerShape(999.dp))
      .background(backgroundColor)
      .border(1.dp, borderColor, RoundedCornerShape(999.dp))
      .padding(horizontal = 10.dp, vertical = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (iconResId != null) {
      // The 6 dp end padding sits inside the 13 dp size, so the icon is drawn in the remaining 7
      // dp of width and the padding serves as the gap before the text.
      Icon(
        modifier = Modifier
          .size(13.dp)
          .padding(end = 6.dp),
        painter = painterResource(iconResId),
        contentDescription = null,
        tint = textColor,
      )
    }

    Text(
      text = text,
      color = textColor,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}

/**
 * Card for one host. onClick runs on every enabled tap before the connect request, and
 * onConnectStateChange is handed to ConnectViewModel.connectHostExclusive. The default viewModel()
 * resolves from LocalViewModelStoreOwner, so any composition hosting this card must provide an
 * owner, as HostCardPreviewContainer does.
 */
@Composable
fun HostCard(
  host: Host,
  onClick: () -> Unit,
  onConnectStateChange: (ConnectState) -> Unit,
  viewModel: ConnectViewModel = viewModel(),
) {

  val context = LocalContext.current
  // Scope tied to this composition; disconnect coroutines launched in it are cancelled when the
  // card leaves composition.
  val coroutineScope = rememberCoroutineScope()

  // Remote hosts count as online when they synced within the last minute.
  val isOnline = if (host is RemoteHost) {
    // syncedAt is read as UTC wall-clock text in yyyy-MM-dd HH:mm:ss form; parsed in any other
    // zone, the delta would be off by that zone's offset.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }

    // A null syncedAt, a null parse result and a ParseException all count as offline.
    try {
      host.syncedAt?.let {
        format.parse(it)?.let { date ->
          val delta = Date().time - date.time
          // Example: a sync 5 seconds ago gives a delta of about 5000 ms, under 60000, so the host
          // is online; 90 seconds ago gives about 90000 and offline, as in the previews.
          delta < 60_000L
        } ?: false
      } ?: false
    } catch (e: ParseException) {
      e.printStackTrace()
      false
    }
  } else {
    // Local, Bluetooth and any other non-remote hosts are always treated as online.
    true
  }
  val state = host.connectState
  // busy, connected and error are built from disjoint state sets, so at most one is true. States
  // outside all three, such as Disconnected or RequirePsw, leave all three false.
  val isBusy = state in setOf(
    ConnectState.Connecting,
    ConnectState.Authenticating,
    ConnectState.ApplyCredential,
    ConnectState.SendCredential,
    ConnectState.WaitForConfirm,
  )
  val isConnected = state == ConnectState.Connected || state == ConnectState.Authenticated
  val isError = state in setOf(
    ConnectState.Failed,
    ConnectState.Rejected,
    ConnectState.RejectRemote,
    ConnectState.WrongPsw,
    ConnectState.WrongCredential,
    ConnectState.CredentialExpired,
    ConnectState.ApplyCredentialFailed,
    ConnectState.CredentialNotAllow,
    ConnectState.NeedUpgradeHost,
    ConnectState.TargetHostNotFound,
  )

  // Three animation values shared by the fill gradient, the sweep band and the border; all rest at
  // 0 when not busy.
  val sheenProgress: Float
  val sweepProgress: Float
  val borderPulse: Float
  if (isBusy) {
    // The transition exists only while busy, so leaving and re-entering a busy state restarts
    // every animation from 0. sheen runs 0 to 1 and back over 2.4 s each way, sweep restarts from
    // 0 every 1.5 s, and the border pulse eases in and out over 1.2 s each way.
    val transition = rememberInfiniteTransition(label = "hostCardBusy")

    sheenProgress = transition.animateFloat(
      initialValue = 0f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(
        animation = tween(2400, easing = LinearEasing),
        repeatMode = RepeatMode.Reverse,
      ),
      label = "sheen",
    ).value

    sweepProgress = transition.animateFloat(
      initialValue = 0f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(
        animation = tween(1500, easing = LinearEasing),
        repeatMode = RepeatMode.Restart,
      ),
      label = "sweep",
    ).value

    borderPulse = transition.animateFloat(
      initialValue = 0f,
      targetValue = 1f,
      animationSpec = infiniteRepeatable(
        animation = tween(1200, easing = FastOutSlowInEasing),
        repeatMode = RepeatMode.Reverse,
      ),
      label = "borderPulse",
    ).value
  } else {
    sheenProgress = 0f
    sweepProgress = 0f
    borderPulse = 0f
  }

  val colorScheme = MaterialTheme.colorScheme
  // Keyed on host, so the image is fetched again when the card shows a different host and is kept
  // across other recompositions.
  val displayBitmap = remember(host) { viewModel.getPreviewImage(context, host) }
  // A non-null preview image changes more than the image layer: it also forces white text and a
  // darker chip backing, even for offline hosts.
  val hasPreviewImage = displayBitmap != null

  val primaryTextColor = if (isOnline || hasPreviewImage) {
    Color.White
  } else {
    colorScheme.onSurface
  }

  val secondaryTextColor = if (isOnline || hasPreviewImage) {
    Color.White.copy(alpha = 0.86f)
  } else {
    colorScheme.onSurfaceVariant
  }

  // The caption is recomputed only when the host key changes under equals.
  val secondaryLine = remember(host) { hostSecondaryLine(host) }

  // Only a remote host whose os contains windows, ignoring case, gets the icon, and other remote
  // hosts and all Bluetooth hosts get null. Every other subtype, including LocalHost, gets the
  // windows drawable.
  val iconResId = remember(host) {
    when (host) {
      is RemoteHost -> host.os?.trim()
        ?.takeIf { it.contains("windows", ignoreCase = true) }
        ?.let { R.drawable.windows }

      is BluetoothHost -> null
      else -> R.drawable.windows
    }
  }

  val cornerRadius = 30.dp
  // The sweep gradient runs from sweepAnchorX to sweepAnchorX + 500 px. At progress 0 it spans
  // -500 to 0, left of the card's origin, and at progress 1 it spans 1800 to 2300. Restart mode
  // then snaps it back to the left.
  val sweepAnchorX = -500f + (sweepProgress * 2300f)
  // The band is transparent at both ends and peaks at 38% white in the middle, so it has no hard
  // edges.
  val sweepColorStops = arrayOf(
    0f to Color.Transparent,
    0.3f to Color.White.copy(alpha = 0.12f),
    0.5f to Color.White.copy(alpha = 0.38f),
    0.7f to Color.White.copy(alpha = 0.12f),
    1f to Color.Transparent,
  )

  // accent only tints the radial glow over a preview image. Its order of precedence is error, then
  // connected, then busy, then offline, then primary for an online idle host.
  val accent = when {
    isError -> colorScheme.error
    isConnected -> colorScheme.tertiary
    isBusy -> colorScheme.secondary
    !isOnline -> colorScheme.outlineVariant
    else -> colorScheme.primary
  }

  // Offline is checked first, so an offline remote host in a connected or error state still gets
  // the surface gradient. While busy, the two points slide opposite ways with sheenProgress: start
  // moves from (200, 1200) at 0 to (1000, 300) at 1, and end from (1400, 200) to (500, 1100).
  // Otherwise the gradient is fixed from (0, 0) to (1200, 900) px.
  val fillBrush = when {
    !isOnline -> Brush.linearGradient(
      colors = listOf(
        colorScheme.surfaceVariant,
        colorScheme.surface,
      ),
      start = if (isBusy) {
        Offset(200f + sheenProgress * 800f, 1200f - sheenProgress * 900f)
      } else {
        Offset.Zero
      },
      end = if (isBusy) {
        Offset(1400f - sheenProgress * 900f, 200f + sheenProgress * 900f)
      } else {
        Offset(1200f, 900f)
      },
    )

    isConnected -> Brush.linearGradient(
      colors = listOf(
        colorScheme.primary,
        colorScheme.tertiary,
        colorScheme.secondary,
      ),
      start = if (isBusy) {
        Offset(200f + sheenProgress * 800f, 1200f - sheenProgress * 900f)
      } else {
        Offset.Zero
      },
      end = if (isBusy) {
        Offset(1400f - sheenProgress * 900f, 200f + sheenProgress * 900f)
      } else {
        Offset(1200f, 900f)
      },
    )

    else -> Brush.linearGradient(
      colors = listOf(
        colorScheme.secondary,
        colorScheme.primary,
        colorScheme.tertiary,
      ),
      start = if (isBusy) {
        Offset(200f + sheenProgress * 800f, 1200f - sheenProgress * 900f)
      } else {
        Offset.Zero
      },
      end = if (isBusy) {
        Offset(1400f - sheenProgress * 900f, 200f + sheenProgress * 900f)
      } else {
        Offset(1200f, 900f)
      },
    )
  }

  // Glow centered near the top-right at (1160, 80) px with a 920 px radius, fading from 26% accent
  // to transparent.
  val overlayGradient = Brush.radialGradient(
    colors = listOf(
      accent.copy(alpha = 0.26f),
      Color.Transparent,
    ),
    center = Offset(1160f, 80f),
    radius = 920f,
  )

  // Diagonal highlight, brighter at the top-left for online hosts (18% white) than for offline
  // ones (10%), ending in a slight dark tint.
  val sheenBrush = Brush.linearGradient(
    colors = listOf(
      Color.White.copy(alpha = if (isOnline) 0.18f else 0.10f),
      Color.Transparent,
      Color.Black.copy(alpha = 0.12f),
    ),
    start = Offset(-80f, -40f),
    end = Offset(880f, 520f),
  )
  // Darkest at the top edge (68% black), where the title row sits, and clear by the bottom;
  // bottomFadeBrush mirrors it toward the lower edge.
  val topShadeBrush = Brush.verticalGradient(
    colors = listOf(
      Color.Black.copy(alpha = 0.68f),
      Color.Black.copy(alpha = 0.28f),
      Color.Transparent,
    ),
  )
  val bottomFadeBrush = Brush.verticalGradient(
    colors = listOf(
      Color.Transparent,
      Color.Black.copy(alpha = 0.18f),
      Color.Black.copy(alpha = 0.56f),
    ),
  )

  // While busy, the width swings between 1 dp and 2.5 dp with borderPulse; for example, a pulse of
  // 0.5 gives 1.75 dp.
  val animatedBorderWidth = if (isBusy) {
    (1f + (borderPulse * 1.5f)).dp
  } else {
    1.dp
  }
  val baseBorderColor = when {
    isError -> colorScheme.error.copy(alpha = 0.55f)
    // Busy alpha pulses from 0.35 to 0.90 in step with the width.
    isBusy -> colorScheme.primary.copy(alpha = 0.35f + (borderPulse * 0.55f))
    isConnected -> colorScheme.primary.copy(alpha = 0.55f)
    !isOnline -> colorScheme.outlineVariant.copy(alpha = 0.5f)
    else -> colorScheme.outlineVariant.copy(alpha = 0.4f)
  }

  // Smooths jumps between state colors. While busy, the target changes every frame with
  // borderPulse, and the animated color follows it through the default spring.
  val animatedBorderColor = animateColorAsState(
    targetValue = baseBorderColor,
    label = "hostCardBorder",
  )

  // The container color is transparent, so the Box gradient supplies the whole fill while the card
  // provides shape, elevation and click handling. The card is disabled while busy, so taps during
  // a connection attempt reach neither onClick nor the view model.
  ElevatedCard(
    modifier = Modifier
      .fillMaxWidth()
      .wrapContentHeight()
      .padding(dimensionResource(R.dimen.standard_padding)),
    shape = RoundedCornerShape(cornerRadius),
    colors = CardDefaults.elevatedCardColors(
      containerColor = Color.Transparent,
    ),
    elevation = CardDefaults.elevatedCardElevation(
      defaultElevation = 4.dp,
      pressedElevation = 12.dp,
      disabledElevation = 2.dp,
    ),
    onClick = {
      onClick()
      if (!isBusy) {
        // The context and the caller's state callback are passed through with the host.
        viewModel.connectHostExclusive(host, onConnectStateChange, context)
      }
    },
    enabled = !isBusy,
  ) {
    val clipShape = RoundedCornerShape(cornerRadius)

    // Remembered on scope and context so the chip receives the same lambda across recompositions;
    // each launch runs on the main dispatcher inside the card's scope.
    val onDisconnectClick: () -> Unit = remember(coroutineScope, context) {
      {
        coroutineScope.launch(Dispatchers.Main) {
          disconnectFromHost(context)
        }
      }
    }

    // The fill is drawn behind all children. The children stack in order: the optional image and
    // its four overlays, then the busy sweep, then the text column on top.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .clip(clipShape)
        .background(fillBrush)
        .border(
          width = animatedBorderWidth,
          color = animatedBorderColor.value,
          shape = RoundedCornerShape(cornerRadius),
        ),
    ) {
      if (displayBitmap != null) {
        // Saturation 1 keeps the image's colors and 0 turns it gray, so an offline host shows a
        // gray and fainter preview (32% alpha instead of 72%).
        val grayscaleSaturation = if (isOnline) 1f else 0f
        // The matrix is rebuilt only when isOnline flips.
        val saturationMatrix = remember(isOnline) {
          ColorMatrix().apply {
            setToSaturation(grayscaleSaturation)
          }
        }

        // matchParentSize makes the image fill the Box without adding to its size, so the card's
        // height comes from the text column, not the bitmap.
        Image(
          bitmap = displayBitmap.asImageBitmap(),
          contentDescription = "preview image",
          modifier = Modifier
            .matchParentSize()
            .background(Color.Black),
          contentScale = ContentScale.Crop,
          alpha = if (isOnline) 0.72f else 0.32f,
          colorFilter = ColorFilter.colorMatrix(saturationMatrix),
        )

        // Keep the preview visible while backing it with a theme-driven accent glow.
        Box(
          modifier = Modifier
            .matchParentSize()
            .background(overlayGradient),
        )

        Box(
          modifier = Modifier
            .matchParentSize()
            .background(sheenBrush),
        )

        Box(
          modifier = Modifier
            .matchParentSize()
            .background(topShadeBrush),
        )

        Box(
          modifier = Modifier
            .matchParentSize()
            .background(bottomFadeBrush),
        )
      }

      // The sweep layer is composed only while busy and sits above the image layers but below the
      // text.
      if (isBusy) {
        Box(
          modifier = Modifier
            .matchParentSize()
            .background(
              Brush.linearGradient(
                colorStops = sweepColorStops,
                start = Offset(sweepAnchorX, 0f),
                end = Offset(sweepAnchorX + 500f, 500f),
              ),
            ),
        )
      }

      // This padded column sets the card's height. animateContentSize springs that height without
      // bounce when the busy-only disconnect row appears or goes.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 18.dp, vertical = 26.dp)
          .animateContentSize(
            animationSpec = spring(
              dampingRatio = Spring.DampingRatioNoBouncy,
              stiffness = Spring.StiffnessMediumLow,
            ),
          ),
        verticalArrangement = Arrangement.SpaceBetween,
      ) {
        Column {
          Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // weight(1f) lets the name take the remaining width and ellipsize, leaving the status
            // pill at its natural size on the right.
            Text(
              modifier = Modifier.weight(1f),
              text = host.name,
              color = primaryTextColor,
              style = MaterialTheme.typography.titleLarge.copy(
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.2).sp,
              ),
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
            )

            // Bluetooth hosts show no status pill, so their name spans the full row.
            if (host !is BluetoothHost) {
              Spacer(modifier = Modifier.size(10.dp))
              HostStatusPill(
                isOnline = isOnline,
                connectState = state,
                isConnected = isConnected,
                isBusy = isBusy,
                isError = isError,
              )
            }
          }

          Spacer(modifier = Modifier.height(16.dp))

          Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // Over a preview image the chip gets a fixed 20% black backing; otherwise it gets an
            // 8% tint of the primary text color.
            HostMetaChip(
              text = secondaryLine,
              textColor = secondaryTextColor,
              backgroundColor =
                if (hasPreviewImage) Color.Black.copy(alpha = 0.2f) else primaryTextColor.copy(alpha = 0.08f),
              borderColor = primaryTextColor.copy(alpha = 0.14f),
              iconResId = iconResId,
            )
          }

          // The disconnect chip appears only while busy, right-aligned below the caption.
          if (isBusy) {
            Spacer(modifier = Modifier.height(10.dp))
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.End,
              verticalAlignment = Alignment.Top,
            ) {
              DisconnectActionChip(
                onClick = onDisconnectClick,
                textColor = primaryTextColor,
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Wraps previews in the preview theme and supplies a fresh ViewModelStoreOwner, which viewModel()
 * inside HostCard needs in order to resolve. The owner is remembered, so recompositions reuse the
 * same store.
 */
@Composable
private fun HostCardPreviewContainer(
  darkTheme: Boolean,
  content: @Composable () -> Unit,
) {
  PCRemoteAndroidPreviewTheme(darkTheme = darkTheme) {
    val owner = remember {
      object : ViewModelStoreOwner {
        override val viewModelStore: ViewModelStore = ViewModelStore()
      }
    }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
      Column(modifier = Modifier.padding(12.dp)) { content() }
    }
  }
}

/**
 * Builds a Windows remote host whose syncedAt lies secondsAgo before now, in the same UTC format
 * HostCard parses; 5 renders online and 90 renders offline.
 */
private fun previewRemoteHost(
  name: String,
  secondsAgo: Int,
  state: ConnectState,
) = RemoteHost().apply {
  this.name = name
  this.id = name
  this.connectState = state
  this.os = "Windows"
  this.description = "Remote"
  this.syncedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date(Date().time - (secondsAgo * 1000L)))
}

/**
 * Builds a local host with the given address; HostCard always treats it as online.
 */
private fun previewLocalHost(
  name: String,
  address: String,
  state: ConnectState,
) = LocalHost().apply {
  this.name = name
  this.id = name
  this.address = address
  this.connectState = state
}

/**
 * The local previews pair light and dark themes for a connected (Authenticated), a busy
 * (Connecting) and an error (Failed) state.
 */
@Preview(showBackground = false)
@Composable
fun HostCardPreview_Local_Connected_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewLocalHost("Studio Mac", "192.168.1.10", ConnectState.Authenticated),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Local_Connected_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewLocalHost("Studio Mac", "192.168.1.10", ConnectState.Authenticated),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Local_Connecting_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewLocalHost("Studio Mac", "192.168.1.10", ConnectState.Connecting),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Local_Connecting_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewLocalHost("Studio Mac", "192.168.1.10", ConnectState.Connecting),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Local_Failed_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewLocalHost("Studio Mac", "192.168.1.10", ConnectState.Failed),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Local_Failed_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewLocalHost("Studio Mac", "192.168.1.10", ConnectState.Failed),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

/**
 * Synced 5 seconds ago and Connecting, so this card is online and busy, with the sweep, the
 * pulsing border and the disconnect chip.
 */
@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_Connecting_Online_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewRemoteHost("Office PC", 5, ConnectState.Connecting),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_Connecting_Online_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewRemoteHost("Office PC", 5, ConnectState.Connecting),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

/**
 * RequirePsw is in none of the state sets, so this card looks like an idle online host with the
 * online label.
 */
@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_RequirePsw_Online_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewRemoteHost("Office PC", 5, ConnectState.RequirePsw),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_RequirePsw_Online_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewRemoteHost("Office PC", 5, ConnectState.RequirePsw),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_Authenticated_Online_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewRemoteHost("Office PC", 5, ConnectState.Authenticated),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_Authenticated_Online_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewRemoteHost("Office PC", 5, ConnectState.Authenticated),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

/**
 * Synced 90 seconds ago, so the host is offline: surface gradient, muted text and the offline
 * label.
 */
@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_Offline_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewRemoteHost("Home Server", 90, ConnectState.Disconnected),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_Offline_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewRemoteHost("Home Server", 90, ConnectState.Disconnected),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

/**
 * TargetHostNotFound is an error state on an offline host. The fill keeps the offline gradient
 * because offline is checked first, while the pill shows the state's own string and the pill and
 * border use the error color.
 */
@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_NotFound_Offline_Light() {
  HostCardPreviewContainer(darkTheme = false) {
    HostCard(
      host = previewRemoteHost("Home Server", 90, ConnectState.TargetHostNotFound),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}

@Preview(showBackground = false)
@Composable
fun HostCardPreview_Remote_NotFound_Offline_Dark() {
  HostCardPreviewContainer(darkTheme = true) {
    HostCard(
      host = previewRemoteHost("Home Server", 90, ConnectState.TargetHostNotFound),
      onClick = {},
      onConnectStateChange = {},
    )
  }
}
