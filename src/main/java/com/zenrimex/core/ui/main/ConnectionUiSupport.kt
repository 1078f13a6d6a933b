/*
 * Helpers turn connection data into display choices: which transport a host implies, which scheme
 * color marks a state, and a translucent gradient over a base color. The classifiers
 * isConnectingState and isErrorState sort ConnectState values into in-progress and failure groups,
 * and connectionAccentColor builds on them. Each classifier also exists as a plain function with
 * its own JVM name, because the extension and the plain form would otherwise compile to the same
 * static signature.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.ConnectState

/**
 * Only a connected BluetoothHost yields Bluetooth; any other connected object counts as Wifi, and
 * so does any non-null connecting host while nothing is connected.
 */
internal fun resolveConnectionTransport(connectedHost: Any?, connectingHost: Any?): ConnectionTransport {
    return when {
        connectedHost is BluetoothHost -> ConnectionTransport.Bluetooth
        connectedHost != null -> ConnectionTransport.Wifi
        connectingHost != null -> ConnectionTransport.Wifi
        else -> ConnectionTransport.Unknown
    }
}

/**
 * Connected gets tertiary; for example RequirePsw is a connecting state and gets primary, WrongPsw
 * gets error, and any state in neither group gets secondary.
 */
internal fun connectionAccentColor(connectState: ConnectState, colors: ColorScheme): Color {
    return when {
        connectState == ConnectState.Connected -> colors.tertiary
        connectState.isConnectingState() -> colors.primary
        connectState.isErrorState() -> colors.error
        else -> colors.secondary
    }
}

/**
 * The accent appears only at 0.10 alpha as the third of four stops, so the base color dominates
 * with a faint tint.
 */
internal fun premiumBackdropBrush(base: Color, accent: Color): Brush {
    return Brush.linearGradient(
        colors = listOf(
            base.copy(alpha = 0.92f),
            base.copy(alpha = 0.78f),
            accent.copy(alpha = 0.10f),
            base.copy(alpha = 0.90f),
        ),
    )
}

/**
 * Authenticated still counts as connecting here; only these seven states return true.
 */
internal fun ConnectState.isConnectingState(): Boolean {
    return when (this) {
        ConnectState.Connecting,
        ConnectState.Authenticating,
        ConnectState.Authenticated,
        ConnectState.RequirePsw,
        ConnectState.WaitForConfirm,
        ConnectState.ApplyCredential,
        ConnectState.SendCredential -> true
        else -> false
    }
}

/** The same tests in the call form isConnectingState(state) / isErrorState(state). */
@JvmName("isConnectingStateOf")
internal fun isConnectingState(state: ConnectState) = state.isConnectingState()

@JvmName("isErrorStateOf")
internal fun isErrorState(state: ConnectState) = state.isErrorState()

/**
 * These eleven failure states return true; every other state, Connected among them, returns false.
 */
internal fun ConnectState.isErrorState(): Boolean {
    return when (this) {
        ConnectState.Failed,
        ConnectState.NetworkError,
        ConnectState.Rejected,
        ConnectState.WrongPsw,
        ConnectState.WrongCredential,
        ConnectState.CredentialExpired,
        ConnectState.ApplyCredentialFailed,
        ConnectState.CredentialNotAllow,
        ConnectState.RejectRemote,
        ConnectState.NeedUpgradeHost,
        ConnectState.TargetHostNotFound -> true
        else -> false
    }
}
