/*
 * Renders the main screen's connection card, which shows the current host, how it is reached, and
 * buttons to connect, cancel or disconnect. ConnectionInfoSciFiCard reads the connected and
 * connecting hosts from MoApplication through rememberConnectionInfoUiState and reduces them to
 * one ConnectionInfoUiState. It passes that state and three callbacks to the stateless
 * ConnectionInfoSciFiCardContent. The view model only holds the disconnect-dialog flag; the
 * connect state itself is derived from MoApplication each time the card composes. While
 * connecting, a password dialog is shown, and the card, hub icon and transport badge each run
 * their own infinite animation.
 */
package com.zenrimex.core.ui.main

import android.content.Intent
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Router
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.SciFiPanel
import com.zenrimex.core.ui.theme.rememberSciFiPanelBrushes
import com.zenrimex.core.ui.theme.techGlassPanel
import kotlinx.coroutines.launch

/**
 * Stateful wrapper that decides which dialogs to show and turns the content's three callbacks into
 * real actions: opening the scan screen, cancelling in a coroutine, or raising the disconnect
 * dialog flag.
 */
@Composable
fun ConnectionInfoSciFiCard(
    modifier: Modifier = Modifier,
    model: ConnectionInfoSciFiCardViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state, so when the model flips showDisconnectDialog the card recomposes and the
    // dialog appears or disappears without any other trigger.
    val uiFlags by model.uiFlags.collectAsState()

    val state = rememberConnectionInfoUiState()

    // No flag gates this dialog; it stays in composition for the whole connecting phase and leaves
    // as soon as the derived state moves to connected, error or disconnected.
    if (state.connectState.isConnectingState()) {
        PasswordInputDialog()
    }

    if (uiFlags.showDisconnectDialog) {
        // Both variants close through the same model callback, so dismissing works the same
        // whichever one the premium check picks.
        if (Config.isPremium()) {
            DisconnectConfirmDialog(onClose = model::dismissDisconnectDialog)
        } else {
            DisconnectConfirmDialogWithAds(onClose = model::dismissDisconnectDialog)
        }
    }

    val outerPadding = dimensionResource(R.dimen.standard_padding)
    ConnectionInfoSciFiCardContent(
        state = state,
        modifier = modifier
            .fillMaxWidth()
            .padding(outerPadding),
        onConnect = {
            context.startActivity(Intent(context, HostScanActivity::class.java))
        },
        onCancelConnecting = {
            scope.launch {
                // The call is launched in the card's composition scope, so if the card leaves
                // composition while it is still running, the coroutine is cancelled with it.
                cancelConnecting(context)
            }
        },
        onDisconnect = {
            model.requestDisconnectDialog()
        },
    )
}

/**
 * Nothing here is stored with remember: every call reads MoApplication's two host fields again and
 * rebuilds the state, so the result reflects them only as of the latest composition.
 */
@Composable
private fun rememberConnectionInfoUiState(): ConnectionInfoUiState {
    val connectedHost = MoApplication.connectedHost
    val connectingHost = MoApplication.connectingHost

    // Order matters: an authenticated connected host wins, and an authenticated connecting host
    // already counts as Connected. Otherwise a connecting host reports its own state. Example: an
    // unauthenticated connectedHost with a null connectingHost falls through to Disconnected.
    val connectState = when {
        connectedHost?.isAuthenticated() == true -> ConnectState.Connected
        connectingHost?.isAuthenticated() == true -> ConnectState.Connected
        connectingHost != null -> connectingHost.connectState
        else -> ConnectState.Disconnected
    }

    // The transport is resolved from both hosts together, in the same way that the name and ID
    // below fall back from the connected host to the connecting one.
    val transport = resolveConnectionTransport(connectedHost, connectingHost)

    // The connected host's name is preferred only when it is non-blank; otherwise the connecting
    // host's name is used if non-blank. Blank names become null, which the content renders as a
    // dash.
    val hostName: String? = when {
        connectedHost?.name.isNullOrBlank().not() -> connectedHost?.name
        connectingHost != null -> connectingHost.name.takeIf { it.isNullOrBlank().not() }
        else -> null
    }
    // Unlike the name, the connected host's ID is used only once it is authenticated. Hosts that
    // are not RemoteHost give a null ID, so the subtitle falls back to the transport label.
    val hostId: String? = when {
        connectedHost?.isAuthenticated() == true -> (connectedHost as? RemoteHost)?.id
        connectingHost != null -> (connectingHost as? RemoteHost)?.id
        else -> null
    }

    // The status chip text is looked up from the derived state, so it always agrees with the state
    // that picks the hint text below.
    val statusText = stringResource(ConnectState.toStringId(connectState))
    // Connected is checked before the connecting and error groups. Anything left over, including
    // plain Disconnected, gets the lost-connection text.
    val hintText = when {
        connectState == ConnectState.Connected -> stringResource(R.string.main_connect_toast_success)
        connectState.isConnectingState() -> stringResource(R.string.main_progressdlg_content)
        connectState.isErrorState() -> stringResource(R.string.connect_failed)
        else -> stringResource(R.string.lostconnection)
    }

    return ConnectionInfoUiState(
        connectState = connectState,
        transport = transport,
        hostName = hostName,
        hostId = hostId,
        statusText = statusText,
        hintText = hintText,
    )
}

/**
 * Stateless and driven only by its arguments, so it can be composed with a hand-built
 * ConnectionInfoUiState and dummy callbacks.
 */
@Composable
internal fun ConnectionInfoSciFiCardContent(
    state: ConnectionInfoUiState,
    modifier: Modifier = Modifier,
    onConnect: () -> Unit,
    onCancelConnecting: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(28.dp)
    val panelBrushes = rememberSciFiPanelBrushes()

    val isConnecting = state.connectState.isConnectingState()
    // One accent colour, chosen from the state, tints the chip, hub icon, badge ring, button
    // borders and the sweep band, so they all change together.
    val accent = connectionAccentColor(state.connectState, colors)

    // The transition is created only inside the connecting branch, so it is discarded when
    // connecting ends and restarts from zero the next time. The value ramps from 0 to 1 every 1900
    // ms and then jumps back.
    val sweep = if (isConnecting) {
        val transition = rememberInfiniteTransition(label = "sciFiCard")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1900), RepeatMode.Restart),
            label = "sweep",
        ).value
    } else {
        0f
    }

    SciFiPanel(
        modifier = modifier,
        shape = shape,
        backgroundBrush = panelBrushes.background,
        borderBrush = panelBrushes.border,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The Box lets the sweep overlay below use matchParentSize to cover exactly the column's
        // bounds, drawn on top of it.
        Box(contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ConnectionHubIcon(
                        accent = accent,
                        connectState = state.connectState,
                        iconSize = 44.dp,
                    )

                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = stringResource(R.string.connection_hub),
                            color = colors.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Spacer(Modifier.height(6.dp))
                        ConnectionStatusChip(
                            label = state.statusText,
                            accent = accent,
                            isError = state.connectState.isErrorState(),
                        )
                    }
                }

                var statusPanelModifier = Modifier
                    .fillMaxWidth()
                    .techGlassPanel(18.dp, 0.22f, 0.20f)
                // The panel opens the scan screen only when not connecting, so a tap during a
                // connection attempt cannot start a second scan. When connected, it does the same
                // as the Connect button.
                if (!isConnecting) {
                    statusPanelModifier = statusPanelModifier.clickable { onConnect() }
                }
                Column(
                    modifier = statusPanelModifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TransportBadge(
                            transport = state.transport,
                            accent = accent,
                            connectState = state.connectState,
                            iconSize = 42.dp,
                        )

                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A missing host name shows a dash instead of collapsing the line,
                            // which keeps the badge row the same height in every state.
                            Text(
                                text = state.hostName ?: "—",
                                color = colors.onSurface,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // A non-blank host ID takes priority; otherwise the transport name
                            // fills the subtitle, so the line is never empty.
                            Text(
                                text = if (!state.hostId.isNullOrBlank()) {
                                    "ID: ${state.hostId}"
                                } else {
                                    transportLabel(state.transport)
                                },
                                color = colors.onSurface.copy(alpha = 0.7f),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }

                    // Two lines allowed here, since hint strings can run longer than the one-line
                    // titles above.
                    Text(
                        text = state.hintText,
                        color = colors.onSurface.copy(alpha = 0.6f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                when {
                    // The buttons depend on the state: connecting shows only Cancel, Connected
                    // shows Disconnect beside Connect, and every other state, including errors,
                    // shows a single full-width Connect.
                    isConnecting -> {
                        FilledTonalButton(
                            onClick = onCancelConnecting,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.filledTonalButtonColors(
                                containerColor = colors.surface.copy(alpha = 0.35f),
                                contentColor = colors.onSurface,
                            ),
                            border = BorderStroke(1.dp, accent.copy(alpha = 0.25f)),
                        ) {
                            Text(stringResource(R.string.cancel))
                        }
                    }

                    // Connect stays available while connected and opens the same scan screen, so
                    // the user can pick another host without disconnecting first.
                    state.connectState == ConnectState.Connected -> {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // This button only raises the dialog flag through the callback; the
                            // confirmation dialog composed in the wrapper is where the user
                            // confirms it.
                            FilledTonalButton(
                                onClick = onDisconnect,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = colors.surface.copy(alpha = 0.35f),
                                    contentColor = colors.onSurface,
                                ),
                                border = BorderStroke(1.dp, accent.copy(alpha = 0.25f)),
                            ) {
                                Text(stringResource(R.string.disconnect))
                            }

                            Button(
                                onClick = onConnect,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = accent.copy(alpha = 0.22f),
                                    contentColor = colors.onSurface,
                                ),
                                border = BorderStroke(1.dp, accent.copy(alpha = 0.45f)),
                            ) {
                                Text(stringResource(R.string.connect))
                            }
                        }
                    }

                    else -> {
                        Button(
                            onClick = onConnect,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = accent.copy(alpha = 0.22f),
                                contentColor = colors.onSurface,
                            ),
                            border = BorderStroke(1.dp, accent.copy(alpha = 0.45f)),
                        ) {
                            Text(stringResource(R.string.connect))
                        }
                    }
                }
            }

            // Composed after the column, so its drawBehind paints over the content. BlendMode.Plus
            // adds the band's colour and only brightens what is under it.
            if (isConnecting) {
                // Diagonal highlight band sweeping across the card while connecting
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawBehind {
                            // The gradient spans 35% of the width on each side of sweepX, running
                            // diagonally from top to bottom, so the bright stop at 0.5 sits on
                            // sweepX. Example: width 300 px and sweep 0.5 give sweepX 150, with
                            // the gradient running from x 45 to x 255. At sweep 0 the band is
                            // centred on the left edge.
                            val sweepX = size.width * sweep
                            // The accent reaches alpha 0.11 only between the 0.48 and 0.52 stops
                            // and is transparent elsewhere, which makes a thin bright line rather
                            // than a wide wash.
                            drawRect(
                                brush = Brush.linearGradient(
                                    0f to Color.Transparent,
                                    0.48f to accent.copy(alpha = 0f),
                                    0.5f to accent.copy(alpha = 0.11f),
                                    0.52f to accent.copy(alpha = 0f),
                                    1f to Color.Transparent,
                                    start = Offset(sweepX - size.width * 0.35f, 0f),
                                    end = Offset(sweepX + size.width * 0.35f, size.height),
                                ),
                                blendMode = BlendMode.Plus,
                            )
                        },
                )
            }
        }
    }
}

/**
 * Draws a circular icon whose outer ring breathes while connecting. Pulse swings between 0.78 and
 * 1 every 820 ms and back, and scales both the ring's radius and its alpha.
 */
@Composable
private fun ConnectionHubIcon(
    accent: Color,
    connectState: ConnectState,
    iconSize: Dp = 44.dp,
) {
    val colors = MaterialTheme.colorScheme
    val pulse = if (connectState.isConnectingState()) {
        val transition = rememberInfiniteTransition(label = "hubIcon")
        transition.animateFloat(
            initialValue = 0.78f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(820), RepeatMode.Reverse),
            label = "pulse",
        ).value
    } else {
        1f
    }
    Box(
        modifier = Modifier
            .size(iconSize)
            .clip(CircleShape)
            .background(colors.surface.copy(alpha = 0.25f))
            .drawBehind {
                // Example: a 44 dp icon at density 2 is 88 px, so the radius runs from 34.32 px at
                // pulse 0.78 up to 44 px, with alpha 0.156 up to 0.20. At full radius the clip
                // hides the outer half of the stroke.
                drawCircle(
                    color = accent.copy(alpha = 0.20f * pulse),
                    radius = iconSize.toPx() / 2 * pulse,
                    style = Stroke(width = 2.dp.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Hub,
            contentDescription = null,
            modifier = Modifier.size(iconSize * 0.55f),
            tint = accent,
        )
    }
}

/**
 * A 999 dp corner radius turns the surface into a pill whatever its height. Error states get a
 * stronger border alpha, 0.55 instead of 0.35, to stand out.
 */
@Composable
private fun ConnectionStatusChip(
    label: String,
    accent: Color,
    isError: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = colors.surface.copy(alpha = 0.22f),
        contentColor = colors.onSurface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, accent.copy(alpha = if (isError) 0.55f else 0.35f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 6 dp dot in the accent colour that repeats the state colour beside the label.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(accent),
            )
            Text(
                text = label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Pulses like the hub icon, but with its own transition and a fainter ring of alpha 0.16, and it
 * picks both icon and colour from the transport and state.
 */
@Composable
private fun TransportBadge(
    transport: ConnectionTransport,
    accent: Color,
    connectState: ConnectState,
    iconSize: Dp,
) {
    val colors = MaterialTheme.colorScheme
    val pulse = if (connectState.isConnectingState()) {
        val transition = rememberInfiniteTransition(label = "transportBadge")
        transition.animateFloat(
            initialValue = 0.78f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(820), RepeatMode.Reverse),
            label = "pulse",
        ).value
    } else {
        1f
    }

    // This when has no else branch, so a new ConnectionTransport value will not compile until it
    // gets an icon here.
    val icon = when (transport) {
        ConnectionTransport.Bluetooth -> Icons.Default.Bluetooth
        ConnectionTransport.Wifi -> Icons.Default.Router
        ConnectionTransport.Unknown -> Icons.Default.Computer
    }
    val color = when {
        // Connected and connecting are checked before errors and use the accent. Errors use the
        // theme error colour, and the remaining states get a dimmed on-surface colour.
        connectState == ConnectState.Connected || connectState.isConnectingState() -> accent
        connectState.isErrorState() -> colors.error
        else -> colors.onSurface.copy(alpha = 0.75f)
    }

    Box(
        modifier = Modifier
            .size(iconSize)
            .clip(CircleShape)
            .background(colors.surface.copy(alpha = 0.25f))
            .drawBehind {
                drawCircle(
                    color = color.copy(alpha = 0.16f * pulse),
                    radius = iconSize.toPx() / 2 * pulse,
                    style = Stroke(width = 2.dp.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize * 0.55f),
            tint = color,
        )
    }
}

/**
 * Plain literals rather than string resources; Unknown maps to the same dash that stands in for a
 * missing host name.
 */
private fun transportLabel(transport: ConnectionTransport): String {
    return when (transport) {
        ConnectionTransport.Bluetooth -> "Bluetooth"
        ConnectionTransport.Wifi -> "Wi‑Fi"
        ConnectionTransport.Unknown -> "—"
    }
}

@Preview(showBackground = true, widthDp = 380)
@Composable
private fun ConnectionInfoSciFiCardDisconnectedPreview() {
    PCRemoteAndroidPreviewTheme(darkTheme = false) {
    }
}

@Preview(showBackground = true, widthDp = 380)
@Composable
private fun ConnectionInfoSciFiCardConnectingPreview() {
    PCRemoteAndroidPreviewTheme(darkTheme = true) {
    }
}

@Preview(showBackground = true, widthDp = 380)
@Composable
private fun ConnectionInfoSciFiCardConnectedPreview() {
    PCRemoteAndroidPreviewTheme(darkTheme = false) {
    }
}
