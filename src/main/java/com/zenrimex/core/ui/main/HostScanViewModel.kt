/*
 * A Compose screen model that finds hosts to connect to over Wi-Fi, Bluetooth or USB, and can also
 * connect to a host by its ID. A Wi-Fi scan runs two coroutines in parallel: an HTTP fetch of the
 * account's bound hosts and a UDP search of the local network. Bluetooth uses adapter discovery,
 * and a broadcast receiver feeds each found device into a list. USB runs a UDP search over the
 * local addresses and connects to the first host reported. Scan flags and host lists are snapshot
 * state the UI reads, and a generation counter drops results from superseded Wi-Fi scans. The
 * activity must call registerForActivityResult before any permission request, because the
 * launchers stay null until then, and must pair registerBluetoothEvents with
 * unregisterBluetoothEvents.
 */
package com.zenrimex.core.ui.main

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrimex.core.Config
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.data.model.RemoteHost
import com.zenrimex.core.getActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.INetwork
import com.zenrimex.network.NetworkUDP
import com.zenrimex.utilities.HttpClient
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class HostScanViewModel: ViewModel() {
    /**
     * Snapshot lists observed by the UI; the two Wi-Fi lists are only changed from Main-dispatched
     * coroutines or the caller's thread, and the Bluetooth list is changed from the receiver's
     * onReceive.
     */
    val localHostList = mutableStateListOf<LocalHost>()
    val remoteHostList = mutableStateListOf<RemoteHost>()
    val bluetoothHostList = mutableStateListOf<BluetoothHost>()

    var isLocalScanning by mutableStateOf(false)
    var isRemoteScanning by mutableStateOf(false)
    var isBluetoothScanning by mutableStateOf(false)
    /**
     * True while either half of a Wi-Fi scan is still marked running; scan() reads it to decide
     * whether to stop or start.
     */
    private val isWifiScanning get() = isLocalScanning || isRemoteScanning

    var needShowBluetoothPermissionDialog by mutableStateOf(false)
    /**
     * Holds a string resource id, 0 until ensureBluetoothPermission sets one before showing the
     * dialog.
     */
    var bluetoothPermissionDialogMessage by mutableIntStateOf(0)
    /**
     * Starts true and is recomputed in onStart, in ensureBluetoothPermission and in the permission
     * launcher callback.
     */
    var bluetoothPermissionGranted by mutableStateOf(true)
        private set
    var needShowNotificationPermissionDialog by mutableStateOf(false)

    private var bluetoothPermissionResultLauncher: ActivityResultLauncher<Array<String>>? = null
    private var notificationPermissionResultLauncher: ActivityResultLauncher<String>? = null

    var selectedConnectionType by mutableStateOf(ConnectionTypes.WiFi)
        private set
    var hostIdInput by mutableStateOf("")
        private set
    var hostIdErrorMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Bumped by every scan start and every stop; each scan coroutine captures its value at launch
     * and touches state only while it still matches. Example: scan A gets 1, a stop bumps the
     * counter to 2 and scan B gets 3, so A's late finally sees 3, not 1, and cannot clear B's
     * isLocalScanning.
     */
    private val wifiScanGeneration = AtomicInteger(0)
    private var localWifiScanJob: Job? = null
    private var remoteWifiScanJob: Job? = null
    /**
     * Receives UDP hits from findServer running on the IO dispatcher, so list edits are posted to
     * Main; hosts are keyed by address.
     */
    private val localHostDetectedListener = object : INetwork.LocalHostDetectedListener {
        override fun onLocalHostDetected(host: LocalHost) {
            viewModelScope.launch(Dispatchers.Main) {
                val existingHost = localHostList.firstOrNull { it.address == host.address }
                if (existingHost == null) {
                    localHostList.add(host)
                    return@launch
                }
                // Fields are copied only when secureType or name differ; a host whose only change
                // is versionCode or id keeps its stored values.
                if (existingHost.secureType != host.secureType || existingHost.name != host.name) {
                    existingHost.secureType = host.secureType
                    existingHost.name = host.name
                    existingHost.versionCode = host.versionCode
                    existingHost.id = host.id
                }
            }
        }
    }

    private fun stopWifiScan(cleanUpUdp: Boolean) {
        // Invalidates pending results before cancelling, so any coroutine step still in flight
        // finds a stale generation and leaves the lists and flags alone.
        wifiScanGeneration.incrementAndGet()
        MoApplication.udp?.stopScan()
        localWifiScanJob?.cancel()
        remoteWifiScanJob?.cancel()
        localWifiScanJob = null
        remoteWifiScanJob = null
        // Flags are cleared here directly, since a cancelled job's finally block cannot resume
        // through withContext(Main) and so never resets them; Main.immediate runs inline when
        // already on the main thread.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            isLocalScanning = false
            isRemoteScanning = false
        }
        val connectedHost = MoApplication.connectedHost as? LocalHost
        // The UDP instance is released only when asked and the connected host is not an
        // authenticated LocalHost, so a live local connection keeps it; failures in cleanUp are
        // swallowed and the reference is still cleared.
        if (cleanUpUdp && connectedHost?.connectState != ConnectState.Authenticated) {
            runCatching {
                MoApplication.udp?.cleanUp()
            }
            MoApplication.udp = null
        }
    }

    /**
     * Cancels only the remote fetch and empties its list; the generation is not bumped, so the
     * local UDP half keeps running.
     */
    fun clearRemoteHosts() {
        remoteWifiScanJob?.cancel()
        remoteWifiScanJob = null
        viewModelScope.launch(Dispatchers.Main.immediate) {
            isRemoteScanning = false
            remoteHostList.clear()
        }
    }

    fun selectConnectionType(type: ConnectionTypes) {
        selectedConnectionType = type
    }

    fun updateHostIdInput(input: String) {
        hostIdInput = input
        // The error is cleared on the first edit after it was set, so the field stops showing it
        // while the user types.
        if (hostIdErrorMessage?.isNotEmpty() == true) {
            hostIdErrorMessage = null
        }
    }

    fun setHostIdError(message: String?) {
        hostIdErrorMessage = message
    }

    fun isConnectingById(): Boolean {
        // False when no host is being connected by ID or when that host is in any state other than
        // Connecting.
        return MoApplication.connectingWithIDHost?.connectState == ConnectState.Connecting
    }

    fun onConnectionTypeSelected(
        type: ConnectionTypes,
        activity: ComponentActivity?
    ) {
        // Reselecting the current type does nothing; with a null activity the Bluetooth calls are
        // skipped but the type still changes.
        if (selectedConnectionType == type) return
        when (type) {
            // Switching to Wi-Fi only stops Bluetooth; no Wi-Fi scan starts until scan() or
            // onStart runs.
            ConnectionTypes.WiFi -> activity?.let { stopBluetoothDiscovery(it) }
            ConnectionTypes.Bluetooth -> {
                // Leaving Wi-Fi stops it with UDP cleanup before Bluetooth starts, with the device
                // list cleared.
                stopWifiScan(true)
                activity?.let { startBluetoothDiscovery(it, clearPrevious = true) }
            }
            ConnectionTypes.USB -> {
                stopWifiScan(true)
                activity?.let { stopBluetoothDiscovery(it) }
            }
        }
        selectedConnectionType = type
    }

    fun onStart(context: Context) {
        // The permission flag is refreshed on each start so a grant made in system settings shows
        // up.
        context.getActivity()?.let {
            bluetoothPermissionGranted = checkBluetoothPermissionGranted(it)
        }
        when (selectedConnectionType) {
            // Resumes discovery without clearing devices found earlier; it runs only if the
            // context itself is a ComponentActivity.
            ConnectionTypes.Bluetooth -> (context as? ComponentActivity)?.let {
                startBluetoothDiscovery(it, clearPrevious = false)
            }
            // scan() is a toggle, so if a Wi-Fi scan is already marked running this call stops it
            // instead.
            ConnectionTypes.WiFi -> scan(context)
            ConnectionTypes.USB -> Unit
        }
        // Notification permission exists as a runtime permission only from API 33; the check may
        // raise the rationale dialog or launch the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getActivity()?.let {
                isNotificationPermissionGranted(it)
            }
        }
    }

    fun onStop() {
        // Stops Wi-Fi but keeps the UDP instance; Bluetooth discovery is left running.
        stopWifiScan(false)
    }

    fun stopAllScanning(activity: ComponentActivity?) {
        // Full stop: Wi-Fi with UDP cleanup, plus Bluetooth when an activity is given.
        stopWifiScan(true)
        activity?.let { stopBluetoothDiscovery(it) }
    }

    fun scan(context: Context) {
        // A second call while either half is running acts as a stop and cleans up UDP.
        if (isWifiScanning) {
            Log.e("ds", "scan stop")
            stopWifiScan(true)
            return
        }

        Log.e("ds", "scan begin")
        // The new generation is taken before jobs launch, so every check below compares against
        // this scan's own number.
        val scanGeneration = wifiScanGeneration.incrementAndGet()
        localWifiScanJob?.cancel()
        remoteWifiScanJob?.cancel()
        localWifiScanJob = null
        remoteWifiScanJob = null

        // A fresh UDP instance is made and both lists are emptied before anything is found, so
        // results never mix with an earlier scan.
        MoApplication.getNewUDP()
        localHostList.clear()
        remoteHostList.clear()

        // The ID is read once on the caller's thread and shared by the local search.
        val androidID = ConnectionMaintainService.getAndroidID(context)
        remoteWifiScanJob = viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                if (wifiScanGeneration.get() == scanGeneration) {
                    isRemoteScanning = true
                }
            }
            try {
                // The list is replaced only if no stop or newer scan happened during the request;
                // on failure it stays empty after the clear above.
                val hostList = MoApplication.httpClient.getBoundHosts()
                withContext(Dispatchers.Main) {
                    if (wifiScanGeneration.get() == scanGeneration) {
                        remoteHostList.clear()
                        remoteHostList.addAll(hostList)
                    }
                }
            } catch (e: HttpClient.LoginExpiredException) {
                // A Toast needs the main thread, hence the switch.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, R.string.login_expired, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                // Other I/O failures are only logged and leave the remote list empty.
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) {
                    if (wifiScanGeneration.get() == scanGeneration) {
                        isRemoteScanning = false
                    }
                }
            }
        }

        // The local flag stays set until findServer returns or throws; hits arrive through
        // localHostDetectedListener while it runs.
        localWifiScanJob = viewModelScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                if (wifiScanGeneration.get() == scanGeneration) {
                    isLocalScanning = true
                }
            }
            try {
                MoApplication.udp?.findServer(
                    androidID,
                    NetworkUDP.getLocalIpAddress(false),
                    localHostDetectedListener
                )
            } catch (e: SocketException) {
                // SocketException is an IOException, so both branches only log and end the local
                // half.
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                withContext(Dispatchers.Main) {
                    if (wifiScanGeneration.get() == scanGeneration) {
                        isLocalScanning = false
                    }
                }
            }
        }
    }

    /**
     * Must be called before the activity reaches STARTED, as the Activity Result API requires;
     * until then both request methods silently do nothing.
     */
    fun registerForActivityResult(activity: ComponentActivity) {
        notificationPermissionResultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                // the result is not used
            }
        bluetoothPermissionResultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                // Runs when the user answers the Bluetooth permission prompt; on API 31+ a denial
                // of either permission ends with scanning marked off.
                bluetoothPermissionGranted = checkBluetoothPermissionGranted(activity)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        isBluetoothScanning = false
                        return@registerForActivityResult
                    }
                }

                val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                bluetoothManager?.adapter?.let { adapter ->
                    if (adapter.isEnabled || (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && adapter.enable())) {
                        adapter.startDiscovery()
                        isBluetoothScanning = true
                    }
                }
            }
    }

    fun unregisterBluetoothEvents(activity: ComponentActivity) {
        // One call removes the receiver for all four filters, since the same instance was
        // registered each time; calling it without a prior register makes the platform throw.
        activity.unregisterReceiver(bluetoothBroadcastReceiver)
    }

    fun registerBluetoothEvents(activity: ComponentActivity) {
        // From API 33 a runtime-registered receiver must declare whether it is exported; below
        // that the flag-less overload is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this@HostScanViewModel.apply {
                val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
                activity.registerReceiver(bluetoothBroadcastReceiver, filter, Context.RECEIVER_EXPORTED)

                val discoverStartFilter =
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                activity.registerReceiver(
                    bluetoothBroadcastReceiver,
                    discoverStartFilter,
                    Context.RECEIVER_EXPORTED
                )

                val discoverFinishFilter =
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                activity.registerReceiver(
                    bluetoothBroadcastReceiver,
                    discoverFinishFilter,
                    Context.RECEIVER_EXPORTED
                )

                val stateChangeFilter =
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                activity.registerReceiver(
                    bluetoothBroadcastReceiver,
                    stateChangeFilter,
                    Context.RECEIVER_EXPORTED
                )
            }
        } else {
            this@HostScanViewModel.apply {
                val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
                activity.registerReceiver(bluetoothBroadcastReceiver, filter)

                val discoverStartFilter =
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
                activity.registerReceiver(bluetoothBroadcastReceiver, discoverStartFilter)

                val discoverFinishFilter =
                    IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                activity.registerReceiver(bluetoothBroadcastReceiver, discoverFinishFilter)

                val stateChangeFilter =
                    IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
                activity.registerReceiver(bluetoothBroadcastReceiver, stateChangeFilter)
            }
        }
    }

    fun enableBluetooth(activity: ComponentActivity) {
        // Starts discovery only when permission is held and the adapter is already on; it never
        // turns the adapter on, clears the list or cancels a running discovery.
        val blueToothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (blueToothAdapter == null) {
            isBluetoothScanning = false
        } else if (
            ensureBluetoothPermission(activity) &&
            blueToothAdapter.isEnabled
        ) {
            blueToothAdapter.startDiscovery()
            isBluetoothScanning = true
        }
    }

    fun toggleBluetoothScan(activity: ComponentActivity) {
        // Toggle driven by the flag, which the receiver also updates when discovery starts and
        // finishes.
        if (isBluetoothScanning) {
            stopBluetoothDiscovery(activity)
        } else {
            startBluetoothDiscovery(activity, clearPrevious = true)
        }
    }

    private fun startBluetoothDiscovery(activity: ComponentActivity, clearPrevious: Boolean) {
        val blueToothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        if (blueToothAdapter == null) {
            isBluetoothScanning = false
            return
        }
        // Without permission this returns leaving the flag unchanged; the dialog or system prompt
        // takes over and the launcher callback may start discovery later.
        if (!ensureBluetoothPermission(activity)) {
            return
        }
        if (!blueToothAdapter.isEnabled) {
            isBluetoothScanning = false
            return
        }
        // Devices are kept when resuming from onStart and cleared when the user starts a fresh
        // scan.
        if (clearPrevious) {
            bluetoothHostList.clear()
        }
        runCatching {
            // Cancelling first makes the restart begin a new discovery cycle; any error from
            // cancel is ignored.
            blueToothAdapter.cancelDiscovery()
        }
        val started = blueToothAdapter.startDiscovery()
        // startDiscovery can return false while discovery is still running, so isDiscovering is
        // checked too before marking the scan as off.
        isBluetoothScanning = started || blueToothAdapter.isDiscovering
    }

    private fun stopBluetoothDiscovery(activity: ComponentActivity) {
        val blueToothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // The flag is cleared even if there is no adapter or cancel throws.
        runCatching {
            blueToothAdapter?.cancelDiscovery()
        }
        isBluetoothScanning = false
    }

    fun requestPostNotificationPermission() {
        notificationPermissionResultLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * The Boolean is unused by onStart; when permission is missing it either raises the rationale
     * dialog flag or launches the system request.
     */
    private fun isNotificationPermissionGranted(activity: Activity): Boolean {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.POST_NOTIFICATIONS
                )
            ) {
                needShowNotificationPermissionDialog = true
            } else {
                requestPostNotificationPermission()
            }
            return false
        }
        return true
    }

    fun requestBluetoothPermission() {
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from API 31, so below
        // that nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothPermissionResultLauncher?.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            )
        }
    }

    private fun checkBluetoothPermissionGranted(activity: Activity): Boolean {
        // Below API 31 this always reports granted, so ensureBluetoothPermission returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) == PackageManager.PERMISSION_GRANTED
        }
        return true
    }

    /**
     * Returns true only if both permissions are already held; otherwise it returns false after
     * starting either the rationale dialog or the system request, whose answer arrives later in
     * the launcher callback.
     */
    fun ensureBluetoothPermission(activity: Activity): Boolean {
        bluetoothPermissionGranted = checkBluetoothPermissionGranted(activity)
        if (bluetoothPermissionGranted) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.BLUETOOTH_SCAN
                ) ||
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.BLUETOOTH_CONNECT
                )
            ) {
                bluetoothPermissionDialogMessage = R.string.bluetooth_permission_request
                needShowBluetoothPermissionDialog = true
            } else {
                requestBluetoothPermission()
            }
        }
        return bluetoothPermissionGranted
    }

    /**
     * The platform calls onReceive on the main thread, so snapshot state is written directly.
     */
    private val bluetoothBroadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.e("ds", "bluetoothBroadcastReceiver " + intent.action)
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // A found device also marks scanning on, covering discovery started before
                        // this screen registered.
                        isBluetoothScanning = true
                        @Suppress("DEPRECATION")
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                        } else {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        }

                        device?.also { bluetoothDevice ->
                            val newHost = BluetoothHost(bluetoothDevice)
                            // Duplicates are filtered with BluetoothHost's equals, so a device
                            // reported again during discovery is not re-added.
                            if (!bluetoothHostList.contains(newHost)) {
                                bluetoothHostList.add(newHost)
                            }
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> isBluetoothScanning = true
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> isBluetoothScanning = false
                    // Adapter state changes are received but ignored.
                    BluetoothAdapter.ACTION_STATE_CHANGED -> Unit
                }
            }
        }

    // return true if a local address was found and the host search over USB started
    fun connectFromUSB(
        context: Context,
        onConnectStateChange: (ConnectState) -> Unit
    ): Boolean {
        // A new UDP instance is made for each USB attempt, replacing any current one.
        MoApplication.getNewUDP()

        //connect from USB
        val addressList = NetworkUDP.getLocalIpAddress(true)
        Log.e("ds", "addressList " + addressList)
        // True means the search was launched, not that a host was found; an empty address list
        // returns false at once.
        if (addressList.isNotEmpty()) {
            val androidID = ConnectionMaintainService.getAndroidID(context)
            viewModelScope.launch(Dispatchers.IO) {
                MoApplication.udp?.findServer(
                    androidID,
                    addressList,
                    object : INetwork.LocalHostDetectedListener {
                        override fun onLocalHostDetected(host: LocalHost) {
                            // On a detection the scan is stopped and a local connection started
                            // with the "usb" tag; the result reaches the caller through
                            // onConnectStateChange.
                            MoApplication.udp?.stopScan()
                            MoApplication.connectLocalHost(host, onConnectStateChange, context, "usb")
                        }
                    })
            }

            return true
        }
        return false
    }

    // return null if connecting started successfully
    // return an error message if failed before connecting
    fun connectFromHostID(
        context: Context,
        hostID: String,
        onConnectStateChange: (ConnectState) -> Unit
    ) :String? {
        // The request and parsing run synchronously on the caller's thread, so this must be called
        // off the main thread.
        val url = Config.domain + "/api/v1/host/" + hostID
        try {
            val responseText = MoApplication.httpClient.get(url)
            val idObj = JSONObject(responseText)
            // All three fields must be present and non-null, or the host counts as not found;
            // lastSeen is checked but not read.
            if (!idObj.isNull("lastSeen") && !idObj.isNull("syncServer") && !idObj.isNull("versionCode")) {
                // A host already in the bound list is reused and reported as existing; otherwise a
                // new RemoteHost is built from the response. If syncServer or versionCode cannot
                // be read as the needed type, the JSONException below reports the host as not
                // found.
                val existedHost = remoteHostList.firstOrNull { it.id == hostID }
                val isExistedHost = existedHost != null
                MoApplication.connectingWithIDHost = existedHost ?: RemoteHost().apply {
                    id = hostID
                    syncServer = idObj.getString("syncServer")
                    clientVerCode = idObj.getInt("versionCode")
                }

                MoApplication.connectingWithIDHost?.let {
                    MoApplication.connectToRemoteHost(context, it, isExistedHost) { state ->
                        onConnectStateChange(state)
                    }
                }
            } else {
                return context.getString(R.string.host_id_not_found)
            }
        } catch (e: JSONException) {
            // Subclasses are caught before IOException, which would otherwise take them and lose
            // the timeout message.
            return context.getString(R.string.host_id_not_found)
        } catch (e: UnknownHostException) {
            return context.getString(R.string.network_error)
        } catch (e: SocketTimeoutException) {
            return context.getString(R.string.connection_timeout)
        } catch (e: SocketException) {
            return context.getString(R.string.network_error)
        } catch (e: IOException) {
            return context.getString(R.string.network_error)
        }
        // Null means the connection attempt was handed to connectToRemoteHost; later progress
        // arrives only through the callback.
        return null
    }
}
