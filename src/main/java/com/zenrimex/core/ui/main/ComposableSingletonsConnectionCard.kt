/*
 * Holds composable lambdas stored as top-level @JvmField values, so each is created once and can
 * be passed to any matching composable slot. Most of them build ConnectionCardContent from a fixed
 * ConnectionUiState for one ConnectState and transport. Each of those uses the surfaceVariant
 * background and no-op connect and cancel callbacks. The state is built inside the lambda because
 * MaterialTheme.colorScheme and stringResource may only be read during composition. The remaining
 * values render single Text labels from string resources or call ConnectionCard with its defaults.
 */
package com.zenrimex.core.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource

import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState

/**
 * Failed over Wifi uses the plain state string without the host. The connect and cancel callbacks are
 * empty, so taps do nothing.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardFailedPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Failed,
                        transport = ConnectionTransport.Wifi,
                        hostLabel = "My PC",
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(ConnectState.toStringId(ConnectState.Failed)),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * Connected over Wifi. statusText is the bare state string from ConnectState.toStringId, while "My
 * PC" goes only into hostLabel, unlike the Connecting values, which also put the host into
 * statusText.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardConnectedPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Connected,
                        transport = ConnectionTransport.Wifi,
                        hostLabel = "My PC",
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(ConnectState.toStringId(ConnectState.Connected)),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * Matches connectionCardConnectedPreview field for field except transport, which is Bluetooth, so
 * any difference between the two cards comes from transport alone.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardBluetoothPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Connected,
                        transport = ConnectionTransport.Bluetooth,
                        hostLabel = "My PC",
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(ConnectState.toStringId(ConnectState.Connected)),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * Disconnected with Unknown transport and a null hostLabel, the only combination here with no host
 * at all, so it exercises the card's null-host path.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardDisconnectedPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Disconnected,
                        transport = ConnectionTransport.Unknown,
                        hostLabel = null,
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(ConnectState.toStringId(ConnectState.Disconnected)),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * Repeats connectionCardDisconnectedPreview exactly, but as a separate value, so editing one
 * leaves the other unchanged.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardOtherDisconnectedPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Disconnected,
                        transport = ConnectionTransport.Unknown,
                        hostLabel = null,
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(ConnectState.toStringId(ConnectState.Disconnected)),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * Connecting is the one state whose statusText is formatted through connection_status_with_host,
 * with the state string as the first argument and the host as the second. For example, it receives
 * the Connecting string and "My PC". The host literal appears both here and in hostLabel, so both
 * must change together to stay consistent.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardConnectingPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Connecting,
                        transport = ConnectionTransport.Wifi,
                        hostLabel = "My PC",
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(R.string.connection_status_with_host, stringResource(ConnectState.toStringId(ConnectState.Connecting)), "My PC"),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * Same state as connectionCardConnectingPreview. It builds a fresh ConnectionUiState each time it
 * composes and shares nothing with that value.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardOtherConnectingPreview: @Composable () -> Unit = { ConnectionCardContent(
                    uiState = ConnectionUiState(
                        connectState = ConnectState.Connecting,
                        transport = ConnectionTransport.Wifi,
                        hostLabel = "My PC",
                        backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                        statusText = stringResource(R.string.connection_status_with_host, stringResource(ConnectState.toStringId(ConnectState.Connecting)), "My PC"),
                    ),
                    onConnect = {},
                    onCancelConnecting = {},
                ) }

/**
 * The RowScope receiver lets this lambda fill a slot typed RowScope.() -> Unit, such as a
 * Material3 button's content, where a plain () -> Unit would not fit.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardOkText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.button_ok)) }

/**
 * Cancel label for a RowScope content slot, read from R.string.cancel at composition time.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardCancelText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.cancel)) }

/**
 * Disconnect confirmation message. The standard_padding dimension adds space below the text,
 * separating it from whatever the enclosing layout places after it.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val disconnectConfirmText: @Composable () -> Unit = { Text(text = stringResource(R.string.disconnect_confirm), modifier = Modifier
                .padding(bottom = dimensionResource(R.dimen.standard_padding))) }

/**
 * Same content as connectionCardOkText, kept as its own lambda value.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardOtherOkText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.button_ok)) }

/**
 * Plain disconnect label with no receiver, so it fits a () -> Unit slot rather than a RowScope
 * one.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val disconnectText: @Composable () -> Unit = { Text(text = stringResource(R.string.disconnect)) }

/**
 * Same content as connectionCardCancelText, kept as its own lambda value.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardOtherCancelText: @Composable (RowScope.() -> Unit) = { Text(text = stringResource(R.string.cancel)) }

/**
 * Calls ConnectionCard with no arguments, so this compiles only while every ConnectionCard
 * parameter keeps a default value.
 */
@Suppress("checkstyle:MaxLineLength")
@JvmField
val connectionCardPreview: @Composable () -> Unit = { ConnectionCard() }
