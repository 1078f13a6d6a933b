/*
 * Starts a connection to a remote, local or Bluetooth host and loads a host's saved preview image.
 * Each connect request first runs under a mutex, which cancels any other host's connection that is
 * still mid-handshake and then starts the new one. Attempts are tracked through shared fields on
 * MoApplication: connectingHost marks the attempt in progress, and connectedHost, bth and
 * connectionAnalytics record the outcome. Callers see each state change through the
 * onConnectStateChange callback.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.zenrimex.core.MoApplication
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.ConnectToPCProfile
import com.zenrimex.core.data.model.Host
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.NetworkBTH

import java.io.UnsupportedEncodingException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConnectViewModel : ViewModel() {
    private val connectSwitchMutex = Mutex()

    fun connectHostExclusive(
        host: Host,
        onConnectStateChange: (ConnectState) -> Unit,
        context: Context
    ) {
        // The mutex keeps two taps from interleaving their cancel-and-connect steps. For Bluetooth
        // the lock is released once connectBluetoothHost returns, which happens before its IO
        // coroutine finishes connecting.
        viewModelScope.launch(Dispatchers.Main) {
            connectSwitchMutex.withLock {
                stopPreviousConnectingIfNeeded(host, context)
                when (host) {
                    is RemoteHost -> {
                        MoApplication.connectToRemoteHost(context, host, onConnectStateChange = onConnectStateChange)
                    }
                    is LocalHost -> {
                        MoApplication.connectLocalHost(host, onConnectStateChange, context)
                    }
                    is BluetoothHost -> {
                        connectBluetoothHost(host, onConnectStateChange, context)
                    }
                }
            }
        }
    }

    private suspend fun stopPreviousConnectingIfNeeded(target: Host, context: Context) {
        // connectingHost is checked first, then connectingWithIDHost. If both are null there is
        // nothing to stop.
        val connectingHost = MoApplication.connectingHost ?: MoApplication.connectingWithIDHost ?: return

        // Only a host that is still in its handshake is interrupted. A host that is Authenticated,
        // Failed or in any other state is left alone.
        if (!isConnectingProcedureState(connectingHost.connectState)) {
            return
        }

        // Tapping the host that is already connecting keeps that attempt going instead of
        // restarting it.
        if (isSameHost(connectingHost, target)) {
            return
        }

        MoApplication.cleanUp(context)
    }

    private fun isConnectingProcedureState(state: ConnectState): Boolean {
        return state == ConnectState.Connecting ||
            state == ConnectState.Authenticating ||
            state == ConnectState.ApplyCredential ||
            state == ConnectState.SendCredential ||
            state == ConnectState.WaitForConfirm ||
            state == ConnectState.RequirePsw
    }

    /**
     * Hosts are matched by id when both ids are non-blank. Otherwise LocalHosts are matched by
     * address and BluetoothHosts by device address. For example, two LocalHosts with blank ids and
     * the same address match, while a RemoteHost never matches a LocalHost.
     */
    private fun isSameHost(a: Host, b: Host): Boolean {
        if (a::class != b::class) return false

        if (!a.id.isNullOrBlank() && !b.id.isNullOrBlank()) {
            return a.id == b.id
        }

        if (a is LocalHost && b is LocalHost) {
            return a.address == b.address
        }

        if (a is BluetoothHost && b is BluetoothHost) {
            return a.bluetoothDevice.address == b.bluetoothDevice.address
        }

        // Any other case falls back to object identity.
        return a === b
    }

    /**
     * Looks for <external files dir>/previews/<id>.jpg and returns null when that file is absent.
     */
    fun getPreviewImage(context: Context, host: Host): Bitmap? {
        val previewDir = context.getExternalFilesDir(null).toString() + "/previews/"
        val previewFileName = previewDir + host.id + ".jpg"
        return if (java.io.File(previewFileName).exists()) BitmapFactory.decodeFile(
            previewFileName
        ) else null
    }

    fun connectBluetoothHost(
        host: BluetoothHost,
        onConnectStateChange: (ConnectState) -> Unit,
        context: Context
    ) {
        // connectingHost is set before the coroutine starts, so the identity checks inside it can
        // tell whether a newer attempt has replaced this one.
        MoApplication.connectingHost = host
        MoApplication.onConnectStateChange = onConnectStateChange
        // Either lookup exception falls back to "unknown", so building the profile never fails
        // over the version.
        val versionName = try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "unknown"
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            "unknown"
        }
        val profile = ConnectToPCProfile(
            false,
            host.name,
            ConnectionMaintainService.getAndroidID(context),
            versionName, null, null, host.bluetoothDevice
        )
        host.connectState = ConnectState.Connecting
        MoApplication.currentConnectionType = "bluetooth"
        // Each attempt gets its own NetworkBTH. It is published to MoApplication.bth only on
        // success.
        val bth = NetworkBTH()
        viewModelScope.launch(Dispatchers.IO) {
            val success = bth.connectToServer(context, profile)
            // A later switch replaces or clears connectingHost, so this result no longer applies
            // and its socket is closed.
            if (MoApplication.connectingHost !== host) {
                bth.cleanUp()
                return@launch
            }
            // These lines run on the IO dispatcher, so onConnectStateChange is called off the main
            // thread.
            if (success) {
                MoApplication.bth = bth
                // The bth instance is stored before the service starts.
                ConnectionMaintainService.startService(context)

                host.connectState = ConnectState.Authenticated
                MoApplication.connectedHost = host
                onConnectStateChange(ConnectState.Authenticated)

                MoApplication.showConnectSuccessMsg(context)

                // Track successful BTH connection
                MoApplication.connectionAnalytics?.logConnectionSuccess("bluetooth")
            } else {
                // On failure MoApplication.cleanUp runs after the callback and the analytics call.
                host.connectState = ConnectState.Failed
                onConnectStateChange(ConnectState.Failed)

                // Track failed BTH connection
                MoApplication.connectionAnalytics?.logConnectionFailure("bluetooth")

                // Clean up state on bluetooth connection failure
                MoApplication.cleanUp(context)
            }
            // Cleared on both outcomes, after the result has been recorded, unless a newer attempt
            // has taken over.
            if (MoApplication.connectingHost === host) {
                MoApplication.connectingHost = null
            }
        }
    }
}
