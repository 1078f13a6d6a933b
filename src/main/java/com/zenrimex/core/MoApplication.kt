/*
 * Keeps process-wide state for connecting to a host and tears it down again. Local hosts are
 * reached over a UDP handshake, and remote hosts and remote virtual hosts through a wss sync
 * server. Each connect function records the pending host in connectingHost, stores the caller's
 * status callback and builds a PeerConnectionClient on an IO coroutine. The client reports back
 * through one of two ConnectionEvent objects, which promote the host to connected or close the
 * client and clear the fields. ConnectionMaintainService is started on authentication and stopped
 * when the other connection is not up.
 */
package com.zenrimex.core

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.Host
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.data.model.LoggedInUser
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.data.model.RemoteVHost
import com.zenrimex.devices.DSUController
import com.zenrimex.devices.ZenrimexGamePad
import com.zenrimex.devices.X360Controller
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.NetworkBTH
import com.zenrimex.network.NetworkUDP
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilities.HttpClient
import com.zenrimex.utilities.StringEx
import com.zenrimex.utilitytools.HostFileExplorer
import java.io.UnsupportedEncodingException
import java.util.Calendar
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Almost everything lives in the companion, so it is reachable without a Context; onCreate fills
 * in the parts that need one.
 */
class MoApplication : Application() {
    companion object {
        /**
         * Created in onCreate. It is asked for the host's known folders on authentication, and its
         * cleanUp runs when the main connection drops.
         */
        var hostFileExplorer :HostFileExplorer? = null
        var isDarkTheme = false
        var peerConnectionClient: PeerConnectionClient? = null
        var vhostPeerConnectionClient: PeerConnectionClient? = null
        /**
         * Filled asynchronously after each authenticated host connection and null until the host
         * answers; the disconnect handling here does not reset it.
         */
        var knownFoldersInHost : java.util.HashMap<HostFileExplorer.KnownFolder, String>? = null;
        /**
         * These four host fields are Compose state, so screens reading them recompose as
         * connections start, complete or drop. connectingHost is shared by the host and virtual
         * host flows, so a newer connect call overwrites whichever attempt was pending.
         */
        var connectedHost :Host? by mutableStateOf(null)
        var connectedVHost :RemoteVHost? by mutableStateOf(null)
        var connectingHost :Host? by mutableStateOf(null)
        var connectingWithIDHost : RemoteHost? by mutableStateOf(null)
        // Track connection analytics
        var connectionAnalytics: ConnectionAnalytics? = null
        var adsManager: IAdsManager? = null
        var currentConnectionType: String? = null  // Track current connection type
        val user = LoggedInUser()
        var isGetUserProfileRunning:Boolean = false
        /**
         * Built once, on first access, under a lock. In a Compose preview a PreviewHttpClient is
         * returned instead; in the running app onCreate is the first to touch it.
         */
        val httpClient: HttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            if (isInComposePreview()) {
                // 在预览模式下返回假实例
               PreviewHttpClient()
            } else {
                HttpClient()
            }
        }
        val isConnectedToVhost: Boolean
            get() = connectedVHost!=null
        /**
         * True only while the main client exists and reports itself authenticated; the virtual
         * host client is not considered.
         */
        val isConnectedToServer: Boolean
            get() = peerConnectionClient?.isAuthenticated()?:false

        /** [isConnectedToServer] called as a function, as many callers do. */
        @JvmName("connectedToServer")
        fun isConnectedToServer() = isConnectedToServer
        /**
         * True when the main client is authenticated and udp is null or not connected; false when
         * no main client exists or it is not authenticated.
         */
        val isRemoteConnection: Boolean
            get() = peerConnectionClient?.let {
                if (!it.isAuthenticated()) false
                else udp==null || !udp!!.isConnected()
            }?:false
        var bth: NetworkBTH? = null
        var udp: NetworkUDP? = null
        /**
         * Horizontal offset of the connection card; shakeConnectionCard drives it and always ends
         * it at 0.
         */
        val connectionCardOffsetX = Animatable(0f)
        /**
         * Over 800 ms the card swings to alternating sides every 80 ms: twice by 25, then by 15
         * and by 6. It reaches 0 at 720 ms and rests there for the last 80 ms.
         */
        private val shakeKeyFrames: AnimationSpec<Float> = keyframes {
            durationMillis = 800
            0f at 0 using FastOutLinearInEasing
            25f at 80 using FastOutLinearInEasing
            -25f at 160 using FastOutLinearInEasing
            25f at 240 using FastOutLinearInEasing
            -25f at 320 using FastOutLinearInEasing
            15f at 400 using FastOutLinearInEasing
            -15f at 480 using FastOutLinearInEasing
            6f at 560 using FastOutLinearInEasing
            -6f at 640 using FastOutLinearInEasing
            0f at 720 using FastOutLinearInEasing
        }
        var rewardPremiumDurationMinutes = 30L // Duration to grant premium access in minutes
        /**
         * Both dialog flags are Compose state. The trigger for each dialog is skipped while the
         * other dialog's flag is set.
         */
        var showPremiumFeatureDialog by mutableStateOf(false)
        var showRateDialog by mutableStateOf(false)

        /**
         * Reports a preview only when the runtime name is present and is not the Android runtime,
         * and the preview annotation class loads. Any throwable, including a missing class, yields
         * false.
         */
        private fun isInComposePreview(): Boolean {
            return try {
                // 检查是否在 Android Runtime 中运行
                val runtime = System.getProperty("java.runtime.name")
                // A missing runtime name is treated like a real device.
                if (runtime == null || runtime.contains("Android Runtime")) {
                    return false
                }
                
                // 尝试加载 Compose preview 相关类
                Class.forName("androidx.compose.ui.tooling.preview.Preview") != null
            } catch (e: Throwable) {
                false
            }
        }

        /**
         * Called after each authenticated connection on either event handler. It first queues an
         * interstitial load on the main thread, only once the SDK is initialized, then paces the
         * premium dialog through default shared preferences.
         */
        fun showConnectSuccessMsg(context: Context) {
            CoroutineScope(Dispatchers.Main).launch {
                // show interstitial ad
                if (Config.isSDKInitialized()) adsManager?.loadInterstitial(context)
            }
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val firstConnectTime = prefs.getLong("first_connect_time", 0)
            val editor = prefs.edit()
            // The very first successful connect only records its time and returns, so the premium
            // dialog cannot appear on that connect.
            if (firstConnectTime == 0L) {
                editor.putLong("first_connect_time", System.currentTimeMillis())
                editor.apply()
                return
            }

            // 720 minutes is twelve hours. Both the first connect and the last automatic premium
            // dialog must be older than that. The user must also not be premium, no profile fetch
            // may be running and the rate dialog must not be up.
            val isMoreThanTwelveHours = isFirstTimeAfterSecond(System.currentTimeMillis(), firstConnectTime, 720)
            val lastAutoShowPremiumDialogTime = prefs.getLong("last_auto_show_premium_dialog_time", 0L)
            val isMoreThanTwelveHoursPremium = isFirstTimeAfterSecond(System.currentTimeMillis(), lastAutoShowPremiumDialogTime, 720)
            if (isMoreThanTwelveHours && isMoreThanTwelveHoursPremium && !user.isPremium && !isGetUserProfileRunning && !showRateDialog) {
                CoroutineScope(Dispatchers.Main).launch {
                    // The flag changes on the main thread, while the timestamp below is saved
                    // right away without waiting for that coroutine.
                    showPremiumFeatureDialog = true
                }
                editor.putLong("last_auto_show_premium_dialog_time", System.currentTimeMillis())
                editor.apply()
            }
        }

        /**
         * True when currentTime is later than checkTime plus after minutes. Example: checkTime 0
         * with after 720 compares against twelve hours past the epoch, so a never-saved timestamp
         * always counts as elapsed. A checkTime of one hour ago with 720 gives false.
         */
        private fun isFirstTimeAfterSecond(currentTime: Long, checkTime: Long, after: Int): Boolean {
            val currentCalendar = Calendar.getInstance().apply {
                timeInMillis = currentTime
            }
            return currentCalendar.after(Calendar.getInstance().apply {
                timeInMillis = checkTime
                add(Calendar.MINUTE, after)
            })
        }

        /**
         * Handles status from the main PeerConnectionClient for local and remote hosts. The target
         * is the pending host if any, else the connected one; with neither, the status is dropped
         * before the callback.
         */
        private val connectionEvent = object : PeerConnectionClient.ConnectionEvent {
            override fun onStatusChanged(context: Context, status: ConnectState) {
                val hostCanNotBeNull =  connectingHost ?: connectedHost ?: return
                hostCanNotBeNull.connectState = status
                Log.e("ds", "onStatusChanged $status")
                // The most recent connect call's callback hears every status before this handler
                // changes any field below.
                onConnectStateChange(status)
                when (status) {
                    ConnectState.Authenticated -> {
                        currentConnectionType?.let { connectionAnalytics?.logConnectionSuccess(it) }
                        // Keeps the connection alive in the foreground service.
                        ConnectionMaintainService.startService(context)

                        // Only local hosts are written to the default preferences, through the
                        // host's own saveToPreference.
                        if (hostCanNotBeNull is LocalHost) {
                            PreferenceManager.getDefaultSharedPreferences(context).edit {
                                hostCanNotBeNull.saveToPreference(this)
                            }
                        }

                        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                        // The count grows on every authentication. Example: a stored 10 becomes
                        // 11, and 11 > 10 raises the rate dialog. The saved rate_dialog_shown flag
                        // then blocks it while it stays true.
                        val successfulConnectionCount = prefs.getInt("successful_connection_count", 0)
                        val hasShownRateDialog = prefs.getBoolean("rate_dialog_shown", false)
                        val editor = prefs.edit()
                        editor.putInt("successful_connection_count", successfulConnectionCount + 1)
                        editor.apply()
                        if (successfulConnectionCount + 1 > 10 && !hasShownRateDialog && !showPremiumFeatureDialog) {
                            showRateDialog = true
                            editor.putBoolean("rate_dialog_shown", true)
                            editor.apply()
                        }

                        // The request is asynchronous; knownFoldersInHost keeps its previous value
                        // until onGot replaces it.
                        hostFileExplorer?.getKnownFolderPath(object: HostFileExplorer.GetKnownFolderPathListener {
                            override fun onGot(folders: HashMap<HostFileExplorer.KnownFolder, String>) {
                                Log.e("ds", "GetKnownFolderPathListener onGot $folders")
                                knownFoldersInHost = folders
                            }

                        })

                        // The host is promoted only after the preference writes and folder request
                        // are issued; clearing both pending fields ends the attempt for the UI.
                        connectedHost = hostCanNotBeNull
                        connectingHost = null
                        connectingWithIDHost = null
                        showConnectSuccessMsg(context)
                    }
                    ConnectState.Disconnected,
                    ConnectState.Rejected,
                    ConnectState.Failed,
                    ConnectState.TargetHostNotFound ->
                    {
                        // Only Failed, Rejected and TargetHostNotFound are logged as failures; a
                        // plain Disconnected just tears down.
                        if (status == ConnectState.Failed || status == ConnectState.Rejected || status == ConnectState.TargetHostNotFound) {
                            currentConnectionType?.let { connectionAnalytics?.logConnectionFailure(it) }
                        }
                        // Snapshot the current objects before tearing down on IO. By the time that
                        // coroutine runs, a new connect may have replaced any of them. The
                        // identity checks clear a field only while it still holds the old object,
                        // so a newer attempt keeps its client, socket and host.
                        val oldUdp = udp
                        val oldClient = peerConnectionClient
                        val oldConnectingHost = connectingHost
                        val oldConnectedHost = connectedHost
                        val oldConnectingWithIDHost = connectingWithIDHost
                        CoroutineScope(Dispatchers.IO).launch {
                            oldUdp?.cleanUp()
                            if (udp === oldUdp) udp = null
                            Log.e("sd", "peerConnectionClient?.close $status")
                            oldClient?.close()
                            if (peerConnectionClient === oldClient) peerConnectionClient = null

                            if (connectingHost === oldConnectingHost) connectingHost = null
                            if (connectedHost === oldConnectedHost) connectedHost = null
                            if (connectingWithIDHost === oldConnectingWithIDHost) connectingWithIDHost = null
                        }
                        // Runs on the calling thread, not in the IO coroutine above.
                        hostFileExplorer?.run { cleanUp() }
                        // The service also serves the virtual host connection, so it is stopped
                        // only when no virtual host is connected.
                        if (!isConnectedToVhost) {
                            CoroutineScope(Dispatchers.Main).launch {
                                context.stopService(
                                    Intent(
                                        context,
                                        ConnectionMaintainService::class.java
                                    )
                                )
                            }
                        }
                    }
                    else -> {}
                }
            }

        }

        /**
         * Same protocol as connectionEvent, for vhostPeerConnectionClient. It falls back to
         * connectedVHost and skips host persistence, the rate counter and known folders.
         * connectedVHost is set only when the pending host is a RemoteVHost.
         */
        private val vHostConnectionEvent = object : PeerConnectionClient.ConnectionEvent {
            override fun onStatusChanged(context: Context, status: ConnectState) {
                val hostCanNotBeNull =  connectingHost ?: connectedVHost ?: return
                hostCanNotBeNull.connectState = status
                Log.e("ds", "onStatusChanged $status")
                onConnectStateChange(status)
                when (status) {
                    ConnectState.Authenticated -> {
                        currentConnectionType?.let { connectionAnalytics?.logConnectionSuccess(it) }
                        // When the main connection is already authenticated it is not started
                        // again here.
                        if (!isConnectedToServer) {
                            ConnectionMaintainService.startService(context)
                        }
                        if (hostCanNotBeNull is RemoteVHost) {
                            connectedVHost = hostCanNotBeNull
                        }
                        // connectingWithIDHost is left untouched by the virtual host flow.
                        connectingHost = null
                        showConnectSuccessMsg(context)
                    }
                    ConnectState.Disconnected,
                    ConnectState.Rejected,
                    ConnectState.Failed,
                    ConnectState.TargetHostNotFound ->
                    {
                        if (status == ConnectState.Failed || status == ConnectState.Rejected || status == ConnectState.TargetHostNotFound) {
                            currentConnectionType?.let { connectionAnalytics?.logConnectionFailure(it) }
                        }
                        // Same snapshot-and-compare teardown as the main handler, limited to the
                        // virtual host client and its fields; udp and hostFileExplorer stay as
                        // they are.
                        val oldClient = vhostPeerConnectionClient
                        val oldConnectingHost = connectingHost
                        val oldConnectedVHost = connectedVHost
                        CoroutineScope(Dispatchers.IO).launch {
                            Log.e("sd", "peerConnectionClient?.close $status")
                            oldClient?.close()
                            if (vhostPeerConnectionClient === oldClient) vhostPeerConnectionClient = null

                            if (connectingHost === oldConnectingHost) connectingHost = null
                            if (connectedVHost === oldConnectedVHost) connectedVHost = null
                        }
                        // The service is kept while the main connection is still authenticated.
                        if (!isConnectedToServer) {
                            CoroutineScope(Dispatchers.Main).launch {
                                context.stopService(
                                    Intent(
                                        context,
                                        ConnectionMaintainService::class.java
                                    )
                                )
                            }
                        }
                    }
                    else -> {}
                }
            }
        }

        /**
         * Replaced by each connect call; the default ignores every status.
         */
        var onConnectStateChange : (ConnectState) -> Unit = {

        }

        /**
         * The virtual host client wins when both clients exist.
         */
        fun getPeerConnectionClientForProjector(): PeerConnectionClient? {
            return vhostPeerConnectionClient ?: peerConnectionClient
        }

        fun connectToVHost(
            context: Context,
            host: RemoteVHost,
            onConnectStateChange: (ConnectState) -> Unit
        ) {
            // Returns without changing any state when the host has no id.
            val targetAuthId = host.id ?: return
            val serverIP = "wss://${host.syncServer}/vhost"
            connectingHost = host
            currentConnectionType = "remote"
            this@Companion.onConnectStateChange = onConnectStateChange

            host.connectState = ConnectState.Connecting

            // The client is assigned on IO, so just after this returns vhostPeerConnectionClient
            // can still hold its previous value.
            CoroutineScope(Dispatchers.IO).launch {
                vhostPeerConnectionClient = PeerConnectionClient(
                    context.applicationContext,
                    vHostConnectionEvent,
                    serverIP,
                    targetAuthId
                )
            }
        }

        fun connectToRemoteHost(
            context: Context,
            host: RemoteHost,
            isRemoteHostBond: Boolean = true,
            onConnectStateChange: (ConnectState) -> Unit
        ) {
            // Returns without changing any state when the host has no id. Unlike the virtual host
            // path, it targets the server root, passes the host's client version fields and the
            // bond flag, and uses connectionEvent.
            val targetAuthId = host.id ?: return
            val serverIP = "wss://${host.syncServer}"
            connectingHost = host
            currentConnectionType = "remote"
            this@Companion.onConnectStateChange = onConnectStateChange

            host.connectState = ConnectState.Connecting

            CoroutineScope(Dispatchers.IO).launch {
                peerConnectionClient = PeerConnectionClient(
                    context.applicationContext,
                    connectionEvent,
                    serverIP,
                    targetAuthId,
                    host.clientVer,
                    host.clientVerCode,
                    isRemoteHostBond
                )
            }
        }

        fun connectLocalHost(
            host: LocalHost,
            onConnectStateChange: (ConnectState) -> Unit,
            context: Context,
            connectionType: String = "local"
        ) {
            // The order matters: the pending host and callback are set before getNewUDP replaces
            // any previous socket.
            connectingHost = host
            currentConnectionType = connectionType
            this@Companion.onConnectStateChange = onConnectStateChange
            getNewUDP()

            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // The saved device name falls back to Build.MODEL, and the version name falls back to
            // unknown when the package lookup fails.
            val myDeviceName = sp.getString("mydevice_name", Build.MODEL) ?: Build.MODEL
            var versionName = "unknown"
            try {
                val packageManager = context.packageManager
                val packInfo = packageManager.getPackageInfo(context.packageName, 0)
                versionName = packInfo.versionName ?: "unknown"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            val androidId = ConnectionMaintainService.getAndroidID(context)
            host.connectState = ConnectState.Connecting
            CoroutineScope(Dispatchers.IO).launch {

                // Hosts with versionCode 28 or higher use the V2 handshake, and a missing
                // versionCode counts as 0. If udp is null when this runs, the result is null and
                // takes the failure branch.
                val result =
                    if((host.versionCode?:0)>= 28)
                        udp?.connectToHostV2(
                    myDeviceName,
                    versionName,
                    androidId,
                    host
                ) else
                    udp?.connectToHost(
                    myDeviceName,
                    versionName,
                    androidId,
                    host
                )
                // 6 is the success code of the handshake. A later connect replaces connectingHost,
                // so a stale result installs no client and leaves the newer attempt's marker.
                if (result == 6.toByte() && connectingHost === host) {
                    peerConnectionClient =
                        PeerConnectionClient(
                            context.applicationContext,
                            connectionEvent,
                            udp,
                            host.versionCode
                        )
                } else {
                    // No client exists on this path, so no ConnectionEvent fires and failure is
                    // reported here. The call uses the parameter, not the companion field, so it
                    // reaches this caller even after a later connect replaced the field.
                    host.connectState = ConnectState.Failed
                    currentConnectionType?.let { connectionAnalytics?.logConnectionFailure(it) }
                    if (connectingHost === host) connectingHost = null
                    onConnectStateChange(ConnectState.Failed)
                }
            }
        }

        /**
         * The previous instance is cleaned up and dropped before a new NetworkUDP(28451) is
         * created, and the returned value is that new instance.
         */
        fun getNewUDP(): NetworkUDP {
            if (udp != null) {
                udp?.cleanUp()
                udp = null
            }

            udp = NetworkUDP(28451)
            return udp!!
        }


        /**
         * Builds two header bytes followed by the path in null-terminated UTF-16LE and sends them
         * on the main client's MBus channel; nothing is sent when there is no main client.
         */
        fun openOnPC(targetFile: String) {
            val openFile = targetFile
            val openFileUTF16 = StringEx.getUTF16LEBytesWithNullTerminated(openFile)
            val byteCommand = ByteArray(2 + openFileUTF16.size)
            // destination and message type header
            byteCommand[0] = 6
            byteCommand[1] = 3
            System.arraycopy(openFileUTF16, 0, byteCommand, 2, openFileUTF16.size)
            peerConnectionClient?.sendToMBusChannel(byteCommand)
        }

        /**
         * clean up and stop service
         */
        suspend fun cleanUpVHostConnection(context: Context) {
            // Closing happens on IO. Clearing connectedVHost and stopping the service happen back
            // on the caller's context, and the service is kept while the main connection is
            // authenticated.
            withContext(Dispatchers.IO) {
                vhostPeerConnectionClient?.close()
                vhostPeerConnectionClient = null
            }
            connectedVHost = null

            if(!isConnectedToServer)
                context.stopService(
                    Intent(
                        context,
                        ConnectionMaintainService::class.java
                    )
                )
        }

        /**
         * clean up and stop service
         */
        suspend fun cleanUp(context: Context) {
            // Closes every transport on IO, then clears the host fields and stops the service
            // unconditionally. connectedVHost and knownFoldersInHost keep their values here.
            withContext(Dispatchers.IO) {
                udp?.cleanUp()
                udp = null

                bth?.cleanUp()
                bth = null

                peerConnectionClient?.close()
                peerConnectionClient = null

                vhostPeerConnectionClient?.close()
                vhostPeerConnectionClient = null
            }
            connectedHost = null
            connectingHost = null
            connectingWithIDHost = null

            context.stopService(Intent(context, ConnectionMaintainService::class.java))
        }

        suspend fun shakeConnectionCard() {
            // Animating to 0 with the keyframes runs the whole shake; it suspends until the
            // animation ends or is cancelled.
            withContext(Dispatchers.Main) {
                connectionCardOffsetX.animateTo(0F, shakeKeyFrames)
            }
        }

        fun getInstance(context: Context): MoApplication {
            // Throws ClassCastException if the application context is not a MoApplication.
            return context.applicationContext as MoApplication
        }

    }

    override fun onCreate() {
        super.onCreate()

        hostFileExplorer = HostFileExplorer(applicationContext)
        val httpClient = Companion.httpClient
        // This first access builds the lazy client, which then restores its ICE servers using this
        // Application as the context.
        httpClient.restoreIceServers(this)

        // Multiplying pixels by this ratio gives dp; for example, a 480 dpi screen gives 160/480,
        // about 0.333.
        HelperClass.PX2DP_ARG = 160.0 / resources.displayMetrics.densityDpi
        val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Each controller type gets its saved player ID, or 0 when none was stored.
        X360Controller.forcePlayerID = sp.getInt("xbox_player_id", 0)
        ZenrimexGamePad.playerID = sp.getInt("dinput_player_id", 0)
        DSUController.playerID = sp.getInt("dsu_player_id", 0)
    }
}
