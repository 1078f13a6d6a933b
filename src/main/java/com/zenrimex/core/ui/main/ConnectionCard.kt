/*
 * Renders the main-screen card that shows the remote-host connection and lets the user open a
 * scan, cancel a pending connection or confirm a disconnect. ConnectionCard reads the connected
 * and connecting hosts from MoApplication through rememberConnectionUiState, which folds them into
 * one ConnectionUiState of state, transport, label and status text. ConnectionCardContent draws
 * that value, and StatusIcon picks the icon, tint and pulse for it. Dialog visibility comes from
 * the view model's uiFlags flow. The preview functions pass fixed states straight to
 * ConnectionCardContent and bypass the application state.
 */
package com.zenrimex.core.ui.main

import android.content.Intent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.graphics.res.animatedVectorResource
import androidx.compose.animation.graphics.res.rememberAnimatedVectorPainter
import androidx.compose.animation.graphics.vector.AnimatedImageVector
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.BannerAdView
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.ui.theme.PCRemoteAndroidPreviewTheme
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import kotlinx.coroutines.launch

/**
 * Connects the stateless card to live data: host state from MoApplication, dialog flags from the
 * view model, and navigation or cancel actions that need a Context. The backgroundColor default is
 * read from the theme at each composition.
 */
@Composable
fun ConnectionCard(
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    modifier: Modifier = Modifier,
    viewModel: ConnectionCardViewModel = viewModel()
) {
    val context = LocalContext.current
    // Scope tied to this composition, so suspend work such as cancelConnection can run from a
    // click callback.
    val scope = rememberCoroutineScope()
    // collectAsState recomposes the card whenever the flags change; only showDisconnectDialog is
    // read here.
    val connectionCardUiState by viewModel.uiFlags.collectAsState()
    // Rebuilt on each recomposition from the hosts held on MoApplication, so it reflects whatever
    // those fields hold at that moment.
    val uiState = rememberConnectionUiState(backgroundColor)

    // The password dialog has no flag of its own. It is composed exactly while the derived state
    // counts as connecting, and leaves when the state moves on.
    if (uiState.connectState.isConnectingState()) {
        PasswordInputDialog()
    }

    // Premium decides between a compact alert and a full-screen dialog with a banner. Both get the
    // same dismiss callback, so closing either clears the view-model flag.
    if (connectionCardUiState.showDisconnectDialog) {
        if (Config.isPremium()) {
            DisconnectConfirmDialog(viewModel::dismissDisconnectDialog)
        } else {
            DisconnectConfirmDialogWithAds(viewModel::dismissDisconnectDialog)
        }
    }

    // offset is applied after padding. It shifts the drawn card sideways by
    // MoApplication.connectionCardOffsetX, read in dp, without changing its measured width.
    ConnectionCardContent(
        modifier = modifier
            .fillMaxWidth()
            .padding(dimensionResource(id = R.dimen.standard_padding))
            .offset(x = MoApplication.connectionCardOffsetX.value.dp),
        uiState = uiState,
        onConnect = {
            context.startActivity(Intent(context, HostScanActivity::class.java))
        },
        onCancelConnecting = {
            scope.launch {
                // Runs in the composition scope. Nothing here handles a failure from
                // cancelConnection.
                cancelConnection(context)
            }
        },
    )
}

/**
 * Derives what the card shows. An authenticated connected host wins, then an authenticated
 * connecting host; otherwise a connecting host supplies its own state, and with neither the result
 * is Disconnected. Example: connectedHost present but unauthenticated and hostToConnect null gives
 * Disconnected with a null label.
 */
@Composable
private fun rememberConnectionUiState(backgroundColor: Color): ConnectionUiState {
    // Both hosts are read once into locals, so every branch below sees the same pair and Kotlin
    // can smart-cast them.
    val connectedHost = MoApplication.connectedHost
    val hostToConnect = MoApplication.connectingHost
    val connectState = when {
        connectedHost?.isAuthenticated() == true -> ConnectState.Connected
        hostToConnect?.isAuthenticated() == true -> ConnectState.Connected
        // An unauthenticated host in progress reports its own connectState, which may be a
        // connecting or an error state.
        hostToConnect != null -> hostToConnect.connectState
        else -> ConnectState.Disconnected
    }
    val transport = resolveConnectionTransport(connectedHost, hostToConnect)
    // Label precedence differs slightly from the state logic. An authenticated connecting host
    // yields Connected above, but its label comes from the second branch here. A blank
    // connected-host name falls back to the id only when the host is a RemoteHost, otherwise null.
    val clientName = when {
        connectedHost?.isAuthenticated() == true -> connectedHost.name.ifBlank {
            (connectedHost as? RemoteHost)?.id
        }
        hostToConnect != null -> hostToConnect.name
        else -> null
    }
    // Connected uses the success message text instead of the per-state string from
    // ConnectState.toStringId.
    val baseStatusText = if (connectState == ConnectState.Connected) {
        stringResource(R.string.main_connect_toast_success)
    } else {
        stringResource(ConnectState.toStringId(connectState))
    }
    // The host name is appended only while connecting and only when non-blank. Example: connecting
    // to "Desk-PC" fills connection_status_with_host with the connecting text and "Desk-PC".
    // Connected or error states show the base text alone.
    val statusText = if (isConnectingState(connectState) && !clientName.isNullOrBlank()) {
        stringResource(R.string.connection_status_with_host, baseStatusText, clientName)
    } else {
        baseStatusText
    }
    return ConnectionUiState(
        connectState = connectState,
        transport = transport,
        hostLabel = clientName,
        backgroundColor = backgroundColor,
        statusText = statusText,
    )
}

/**
 * Stateless body of the card. All input arrives through uiState and the two callbacks, which is
 * why the previews can drive it directly.
 */
@Composable
internal fun ConnectionCardContent(
    uiState: ConnectionUiState,
    modifier: Modifier = Modifier,
    onConnect: () -> Unit,
    onCancelConnecting: () -> Unit
) {
    // Accent colour for the current state; it tints the backdrop, glow, border, status dot,
    // connecting icon and search icon.
    val connectColor = connectionAccentColor(uiState.connectState, MaterialTheme.colorScheme)
    // The outer clip uses 28dp corners, while the glow and border below are drawn with 24dp
    // corners inside it.
    val cardShape = RoundedCornerShape(28.dp)
    val isConnectedState = uiState.connectState == ConnectState.Connected
    val colorScheme = MaterialTheme.colorScheme
    // The infinite transition exists only while connected, because it is created inside this
    // branch. Leaving Connected drops it and the glow goes to 0 at once; re-entering restarts it
    // at 0.04. The alpha swings between 0.04 and 0.14, taking 2400 ms each way.
    val connectedPulseGlow = if (isConnectedState) {
        val infiniteTransition = rememberInfiniteTransition(label = "connectionCardPulse")
        infiniteTransition.animateFloat(
            initialValue = 0.04f,
            targetValue = 0.14f,
            animationSpec = infiniteRepeatable(
                animation = tween(2400, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "connectionCardPulseGlow",
        ).value
    } else {
        // Zero makes drawBehind skip both the glow fill and the per-step border boost.
        0f
    }
    // The border alpha animates between 0 and 0.35 over 500 ms. On disconnect the border fades out
    // even though the glow has already stopped.
    val connectedBorderAlpha by animateFloatAsState(
        targetValue = if (isConnectedState) 0.35f else 0f,
        animationSpec = tween(500),
        label = "connectionCardBorderGlow",
    )

    // Transparent, with no elevation. The Surface only clips and supplies content colour; the
    // visible background comes from the Column's brush.
    Surface(
        modifier = modifier.clip(cardShape),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // Modifier order matters: the brush is painted first, drawBehind then draws over it, and
        // padding comes last so both cover the full card area.
        Column(
            modifier = Modifier
                .background(premiumBackdropBrush(uiState.backgroundColor, connectColor))
                .drawBehind {
                    // Converted with the draw scope's density, so the radius follows screen
                    // density.
                    val cornerRadius = 24.dp.toPx()
                    // Fills the whole card with a faint accent wash whose alpha follows the pulse.
                    if (connectedPulseGlow > 0f) {
                        drawRoundRect(
                            color = connectColor.copy(alpha = connectedPulseGlow),
                            cornerRadius = CornerRadius(cornerRadius),
                        )
                    }
                    if (connectedBorderAlpha > 0f) {
                        // borderSteps runs from 0.7 to 0.95 as the glow runs from 0.04 to 0.14. At
                        // full border alpha 0.35 the three gradient stops get alphas 0.245–0.3325,
                        // 0.0875 and 0.196–0.266. coerceAtMost keeps each alpha at or below 1 if
                        // the constants grow. During the fade-out the glow is 0, so borderSteps is
                        // 0.6.
                        val borderSteps = 2.5f * connectedPulseGlow + 0.6f
                        // Draws a 1dp stroke with a diagonal gradient from the top-left to the
                        // bottom-right corner, bright at both ends and dim in the middle.
                        drawRoundRect(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    connectColor.copy(
                                        alpha = (connectedBorderAlpha * borderSteps).coerceAtMost(
                                            1f
                                        )
                                    ),
                                    connectColor.copy(
                                        alpha = (connectedBorderAlpha * 0.25f).coerceAtMost(
                                            1f
                                        )
                                    ),
                                    connectColor.copy(
                                        alpha = (connectedBorderAlpha * borderSteps * 0.8f).coerceAtMost(
                                            1f
                                        )
                                    ),
                                ),
                                start = Offset.Zero,
                                end = Offset(size.width, size.height),
                            ),
                            cornerRadius = CornerRadius(cornerRadius),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    }
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The whole row is clickable and opens the host scan, even when already connected.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onConnect),
            ) {
                // When connected the content is centred as icon plus name and status. Every other
                // state aligns to the start and adds a trailing action button.
                if (isConnectedState) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StatusIcon(
                            connectState = uiState.connectState,
                            transport = uiState.transport,
                            accent = connectColor,
                            size = 22.dp,
                        )

                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // A null or blank label is skipped, leaving only the status line
                            // beside the icon.
                            uiState.hostLabel?.takeIf { it.isNotBlank() }?.let { hostLabel ->
                                Text(
                                    text = hostLabel,
                                    style = MaterialTheme.typography.titleMedium.copy(
                                        fontWeight = FontWeight.SemiBold,
                                    ),
                                    color = colorScheme.onSurface,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // 6dp dot in the accent colour that marks the connection state
                                // next to the status text.
                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .clip(CircleShape)
                                        .background(connectColor),
                                )
                                // Limited to one line with the default clip overflow, unlike the
                                // ellipsized text in the other layout.
                                Text(
                                    text = uiState.statusText,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = colorScheme.onSurface.copy(alpha = 0.72f),
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.align(Alignment.CenterStart),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StatusIcon(
                            connectState = uiState.connectState,
                            transport = uiState.transport,
                            accent = connectColor,
                            size = 22.dp,
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        // weight(1f) gives the status text the remaining row width, and long text
                        // ends in an ellipsis.
                        Text(
                            text = uiState.statusText,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            color = colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    // While connecting, the trailing button cancels. In every other state it shows
                    // a search icon that runs the same onConnect as the row.
                    if (uiState.connectState.isConnectingState()) {
                        IconButton(
                            onClick = onCancelConnecting,
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_clear_white_36px),
                                contentDescription = stringResource(R.string.cancel),
                                tint = colorScheme.onSurface.copy(alpha = 0.78f),
                            )
                        }
                    } else {
                        IconButton(
                            onClick = onConnect,
                            modifier = Modifier.align(Alignment.CenterEnd),
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_search_white_36px),
                                contentDescription = stringResource(R.string.main_button_connect),
                                tint = connectColor,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Chooses the painter, tint and scale for the leading icon. When connected it plays the animated
 * check; otherwise it shows a static Bluetooth or Wi-Fi icon tinted by state.
 */
@Composable
private fun StatusIcon(
    connectState: ConnectState,
    transport: ConnectionTransport,
    accent: Color,
    size: Dp,
) {
    // The pulse runs only while connecting or connected. It cycles 0.72–1 every 850 ms when
    // connecting and every 2400 ms when connected, reversing at each end.
    val pulseScale = if (isConnectingState(connectState) || connectState == ConnectState.Connected) {
        val infiniteTransition = rememberInfiniteTransition(label = "statusIcon")
        val pulse = infiniteTransition.animateFloat(
            initialValue = 0.72f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(if (isConnectingState(connectState)) 850 else 2400),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "statusPulse",
        )
        pulse.value
    } else {
        // A steady 1 means no pulse when idle or in error.
        1f
    }

    // Branch order sets priority: connected, then connecting, then error, then 70 % onSurface. The
    // colour crossfades over 200 ms. When connected the result is not applied, because iconTint
    // becomes Unspecified.
    val tint by animateColorAsState(
        targetValue = when {
            connectState == ConnectState.Connected -> MaterialTheme.colorScheme.onSurface
            isConnectingState(connectState) -> accent
            isErrorState(connectState) -> MaterialTheme.colorScheme.error

            else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
        },
        animationSpec = tween(200),
        label = "statusIconTint",
    )

    // Only the connected state scales: 0.96 + 0.05 × pulse gives 0.996 to 1.01. Every other state,
    // connecting included, stays at 1.
    val scale = when (connectState) {
        ConnectState.Connected -> 0.96f + 0.05f * pulseScale
        else -> 1f
    }

    val animatedVector = AnimatedImageVector.animatedVectorResource(
        id = R.drawable.connected_check_anim
    )
    // atEnd starts false and is flipped only from the effect, after the first composition. The
    // check therefore animates from start to end instead of appearing already finished. The key is
    // the boolean, so the effect reruns only when connected status changes.
    val animatedPainterState = remember { mutableStateOf(false) }
    LaunchedEffect(connectState == ConnectState.Connected) {
        animatedPainterState.value = connectState == ConnectState.Connected
    }
    val animatedPainter =
        rememberAnimatedVectorPainter(animatedVector, animatedPainterState.value)

    // Bluetooth transport gets the Bluetooth icon; any other transport falls back to the Wi-Fi
    // icon.
    val fallbackIcon = when (transport) {
        ConnectionTransport.Bluetooth -> R.drawable.ic_bluetooth_white_36px
        else -> R.drawable.ic_wifi_white_36px
    }
    // The animated check is drawn larger: 22dp becomes 39.16dp.
    val iconSize = if (connectState == ConnectState.Connected) size * 1.78f else size
    val iconPainter = if (connectState == ConnectState.Connected) {
        animatedPainter
    } else {
        painterResource(id = fallbackIcon)
    }
    // Unspecified leaves the animated vector's own colours untouched.
    val iconTint = if (connectState == ConnectState.Connected) Color.Unspecified else tint

    // No content description; the adjacent status text carries the state for accessibility.
    Icon(
        painter = iconPainter,
        contentDescription = null,
        tint = iconTint,
        modifier = Modifier
            .size(iconSize)
            .graphicsLayer {
                // graphicsLayer scaling happens at draw time around the centre and does not change
                // the layout size.
                scaleX = scale
                scaleY = scale
            },
    )
}

/**
 * Plain alert for confirming a disconnect. OK launches disconnectAll and calls onClose right away
 * without waiting for it. Cancel, back and tapping outside all just call onClose.
 */
@Composable
fun DisconnectConfirmDialog(
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // onDismissRequest shares onClose with Cancel, so every way out clears the caller's flag.
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(stringResource(R.string.disconnect))
        },
        text = {
            Text(stringResource(R.string.disconnect_confirm))
        },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    disconnectAll(context)
                }
                onClose()
            }) {
                Text(stringResource(R.string.ok))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onClose
            ) {
                Text(stringResource(R.string.cancel))
            }
        }
    )
}

/**
 * Full-screen variant with the same OK and Cancel behaviour, using disconnectAllWithAds and adding
 * a banner at the bottom.
 */
@Composable
fun DisconnectConfirmDialogWithAds(
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of the platform's
    // narrow default width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Box lets the banner overlay the bottom of the text column rather than sit below
            // it in a separate layout slot.
            Box(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(dimensionResource(id = R.dimen.standard_padding)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.disconnect),
                        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = stringResource(R.string.disconnect_confirm),
                        modifier = Modifier.padding(
                            bottom = dimensionResource(id = R.dimen.standard_padding)
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextButton(onClick = {
                            scope.launch {
                                // Launched in the dialog's scope; onClose follows immediately
                                // after the launch.
                                disconnectAllWithAds(context)
                            }
                            onClose()
                        }) {
                            Text(stringResource(R.string.ok))
                        }

                        TextButton(
                            onClick = onClose
                        ) {
                            Text(stringResource(R.string.cancel))
                        }
                    }
                }
                // Aligned to the bottom centre of the full-screen Box, on top of the column
                // content.
                BannerAdView(modifier = Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * Each preview passes a hand-made ConnectionUiState to ConnectionCardContent. Light and dark
 * variants are selected by the boolean given to PCRemoteAndroidPreviewTheme.
 */
@Preview
@Composable
private fun ConnectionCardDisconnectedLightPreview() {
    PCRemoteAndroidPreviewTheme(false) {
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Disconnected,
                transport = ConnectionTransport.Wifi,
                hostLabel = null,
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText = stringResource(R.string.main_connect_status_disconnect),
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

@Preview
@Composable
private fun ConnectionCardDisconnectedDarkPreview() {
    PCRemoteAndroidPreviewTheme(true) {
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Disconnected,
                transport = ConnectionTransport.Wifi,
                hostLabel = null,
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText = stringResource(R.string.main_connect_status_disconnect),
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

@Preview
@Composable
private fun ConnectionCardConnectingLightPreview() {
    PCRemoteAndroidPreviewTheme(false) {
        // The status text is concatenated by hand here, not built through the
        // connection_status_with_host resource used at runtime, so the preview wording may differ.
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Connecting,
                transport = ConnectionTransport.Wifi,
                hostLabel = "192.168.1.42",
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText =
                    stringResource(R.string.main_connect_status_connecting) +
                        " - " +
                        "192.168.1.42",
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

@Preview
@Composable
private fun ConnectionCardConnectingDarkPreview() {
    PCRemoteAndroidPreviewTheme(true) {
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Connecting,
                transport = ConnectionTransport.Wifi,
                hostLabel = "192.168.1.42",
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText =
                    stringResource(R.string.main_connect_status_connecting) +
                        " - " +
                        "192.168.1.42",
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

@Preview
@Composable
private fun ConnectionCardConnectedWifiLightPreview() {
    PCRemoteAndroidPreviewTheme(false) {
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Connected,
                transport = ConnectionTransport.Wifi,
                hostLabel = "Desk-PC",
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText = stringResource(R.string.main_connect_toast_success),
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

@Preview
@Composable
private fun ConnectionCardConnectedBluetoothDarkPreview() {
    PCRemoteAndroidPreviewTheme(true) {
        // Pairs Connected with Bluetooth transport. The animated check replaces the transport
        // icon, so the transport difference is not visible in this state.
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Connected,
                transport = ConnectionTransport.Bluetooth,
                hostLabel = "Desk-PC",
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText = stringResource(R.string.main_connect_toast_success),
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

@Preview
@Composable
private fun ConnectionCardErrorLightPreview() {
    PCRemoteAndroidPreviewTheme(false) {
        // Shows an error state; StatusIcon tints the Wi-Fi icon with the theme's error colour.
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.NetworkError,
                transport = ConnectionTransport.Wifi,
                hostLabel = null,
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText = stringResource(R.string.main_connect_status_network_error),
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}

/**
 * Public preview that uses the app theme PCRemoteAndroidTheme with a background, rather than the
 * preview theme used above.
 */
@Preview(showBackground = true)
@Composable
fun ConnectionCardPreview() {
    PCRemoteAndroidTheme {
        ConnectionCardContent(
            uiState = ConnectionUiState(
                connectState = ConnectState.Connected,
                transport = ConnectionTransport.Bluetooth,
                hostLabel = "Desk-PC",
                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                statusText = stringResource(R.string.main_connect_toast_success),
            ),
            onConnect = {},
            onCancelConnecting = {},
        )
    }
}
