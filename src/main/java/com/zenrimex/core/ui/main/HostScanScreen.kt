package com.zenrimex.core.ui.main

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.BluetoothHost
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.LocalHost
import com.zenrimex.core.data.model.RemoteHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private val singletons = `ComposableSingletons$HostScanActivityKt`

/**
 * The host scan screen with its view model: scans on start and stops when it leaves, connects by
 * card, over USB or by host ID, and closes once a connection is authenticated.
 */
@Composable
fun HostScanRoute(viewModel: HostScanViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val activity = context as? ComponentActivity
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    var isUsbSearching by remember { mutableStateOf(false) }
    var usbAddressMissing by remember { mutableStateOf(false) }
    var showConnectByIdSheet by remember { mutableStateOf(false) }
    val onConnectStateChange: (ConnectState) -> Unit = { state ->
        if (state == ConnectState.Authenticated) scope.launch(Dispatchers.Main) { onClose() }
        if (state != ConnectState.Connecting) isUsbSearching = false
    }

    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) viewModel.onStart(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        SheetHostObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(viewModel) { HostScanRouteDisposable(viewModel) }

    if (viewModel.needShowNotificationPermissionDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.needShowNotificationPermissionDialog = false },
            title = singletons.notificationTitleText,
            text = singletons.notificationContentText,
            confirmButton = {
                TextButton(onClick = {
                    viewModel.needShowNotificationPermissionDialog = false
                    viewModel.requestPostNotificationPermission()
                }, content = singletons.notificationOkText)
            },
        )
    }
    if (viewModel.needShowBluetoothPermissionDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.needShowBluetoothPermissionDialog = false },
            title = singletons.bluetoothTitleText,
            text = {
                if (viewModel.bluetoothPermissionDialogMessage != 0) {
                    Text(stringResource(viewModel.bluetoothPermissionDialogMessage))
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.needShowBluetoothPermissionDialog = false
                    viewModel.requestBluetoothPermission()
                }, content = singletons.bluetoothOkText)
            },
        )
    }
    PasswordInputDialog()

    HostScanScreen(
        viewModel.selectedConnectionType,
        viewModel.isLocalScanning,
        viewModel.isRemoteScanning,
        viewModel.localHostList,
        isUsbSearching,
        viewModel.remoteHostList,
        MoApplication.user.isLoggedIn(),
        viewModel.isBluetoothScanning,
        viewModel.bluetoothPermissionGranted,
        viewModel.bluetoothHostList,
        usbAddressMissing,
        showConnectByIdSheet,
        viewModel.hostIdInput,
        viewModel.hostIdErrorMessage,
        viewModel.isConnectingById(),
        onClose,
        { type ->
            viewModel.onConnectionTypeSelected(type, activity)
            if (type == ConnectionTypes.WiFi) viewModel.scan(context)
        },
        {
            when (viewModel.selectedConnectionType) {
                ConnectionTypes.WiFi -> viewModel.scan(context)
                ConnectionTypes.Bluetooth -> activity?.let { viewModel.toggleBluetoothScan(it) }
                ConnectionTypes.USB -> Unit
            }
        },
        { viewModel.onStop() },
        onConnectStateChange,
        {
            usbAddressMissing = !viewModel.connectFromUSB(context, onConnectStateChange)
            isUsbSearching = !usbAddressMissing
        },
        { activity?.let { viewModel.ensureBluetoothPermission(it) } },
        { showConnectByIdSheet = it },
        viewModel::updateHostIdInput,
        {
            scope.launch(Dispatchers.IO) {
                connectHostScanScaffold(viewModel, context, viewModel.hostIdInput.trim()) {
                    scope.launch(Dispatchers.Main) {
                        showConnectByIdSheet = false
                        onClose()
                    }
                }
            }
        },
        { scope.launch { cleanUpHostScanPermission(context) } },
    )
}

/**
 * The three ways to reach a PC (Wi-Fi: this LAN and the PCs bound to the account; Bluetooth; USB
 * tethering), each with its host cards, plus the connect-by-ID sheet.
 */
@Composable
fun HostScanScreen(
    selectedConnectionType: ConnectionTypes,
    isLocalScanning: Boolean,
    isRemoteScanning: Boolean,
    localHosts: List<LocalHost>,
    isUsbSearching: Boolean,
    remoteHosts: List<RemoteHost>,
    isLoggedIn: Boolean,
    isBluetoothScanning: Boolean,
    bluetoothPermissionGranted: Boolean,
    bluetoothHosts: List<BluetoothHost>,
    usbAddressMissing: Boolean,
    showConnectByIdSheet: Boolean,
    hostIdInput: String,
    hostIdErrorMessage: String?,
    isConnectingById: Boolean,
    onBack: () -> Unit,
    onConnectionTypeSelected: (ConnectionTypes) -> Unit,
    onScan: () -> Unit,
    onHostClick: () -> Unit,
    onConnectStateChange: (ConnectState) -> Unit,
    onConnectUsb: () -> Unit,
    onRequestBluetoothPermission: () -> Unit,
    onShowConnectByIdSheet: (Boolean) -> Unit,
    onHostIdChange: (String) -> Unit,
    onConnectById: () -> Unit,
    onCancelConnectById: () -> Unit,
) {
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.hostsTitleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = singletons.backIcon)
                },
                actions = {
                    TextButton(onClick = { onShowConnectByIdSheet(true) }) {
                        AnimatedContent(
                            targetState = isConnectingById,
                            label = "connectById",
                            content = singletons.connectByIdContent,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ConnectionTypes.entries.forEach { type ->
                    FilterChip(
                        selected = type == selectedConnectionType,
                        onClick = { onConnectionTypeSelected(type) },
                        label = { Text(stringResource(type.title)) },
                        leadingIcon = { Icon(painterResource(type.icon), contentDescription = null) },
                    )
                }
            }
            val scanning = when (selectedConnectionType) {
                ConnectionTypes.WiFi -> isLocalScanning || isRemoteScanning
                ConnectionTypes.Bluetooth -> isBluetoothScanning
                ConnectionTypes.USB -> isUsbSearching
            }
            if (scanning) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                when (selectedConnectionType) {
                    ConnectionTypes.WiFi -> {
                        item { SectionHeader(R.string.local_pc) }
                        if (localHosts.isEmpty()) item {
                            Hint(
                                if (isLocalScanning) R.string.hostscan_local_scanning_title else R.string.hostscan_local_empty_title,
                                if (isLocalScanning) R.string.hostscan_local_scanning_message else R.string.hostscan_local_empty_message,
                            )
                        }
                        items(localHosts, key = { "local:" + it.address }) { host ->
                            HostCard(host = host, onClick = onHostClick, onConnectStateChange = onConnectStateChange)
                        }
                        item { SectionHeader(R.string.remote_pc) }
                        if (!isLoggedIn) item {
                            Hint(R.string.hostscan_remote_logged_out_title, R.string.hostscan_remote_logged_out_message)
                        } else if (remoteHosts.isEmpty()) item {
                            Hint(
                                if (isRemoteScanning) R.string.hostscan_remote_scanning_title else R.string.hostscan_remote_empty_title,
                                if (isRemoteScanning) R.string.hostscan_remote_scanning_message else R.string.hostscan_remote_empty_message,
                            )
                        }
                        items(remoteHosts, key = { "remote:" + it.id }) { host ->
                            HostCard(host = host, onClick = onHostClick, onConnectStateChange = onConnectStateChange)
                        }
                        item {
                            OutlinedButton(onClick = onScan, modifier = Modifier.padding(16.dp), content = singletons.recheckButtonContent)
                        }
                    }

                    ConnectionTypes.Bluetooth -> {
                        if (!bluetoothPermissionGranted) item {
                            Hint(R.string.bluetooth, R.string.bluetooth_permission_request_failed)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                                Button(onClick = onRequestBluetoothPermission, content = singletons.grantPermissionText)
                                OutlinedButton(onClick = {
                                    context.startActivity(
                                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }, content = singletons.goButtonContent)
                            }
                        } else if (bluetoothHosts.isEmpty()) item {
                            Hint(
                                R.string.bluetooth,
                                if (isBluetoothScanning) R.string.hostscan_bluetooth_scanning_message else R.string.hostscan_bluetooth_empty_message,
                            )
                        }
                        items(bluetoothHosts, key = { "bluetooth:" + it.id }) { host ->
                            HostCard(host = host, onClick = onHostClick, onConnectStateChange = onConnectStateChange)
                        }
                        item {
                            OutlinedButton(onClick = onScan, modifier = Modifier.padding(16.dp), content = singletons.recheckButtonContent)
                        }
                    }

                    ConnectionTypes.USB -> item {
                        Hint(R.string.usb, if (usbAddressMissing) R.string.usb_not_detected else R.string.turnon_usb_tethering)
                        Button(onClick = onConnectUsb, enabled = !isUsbSearching, modifier = Modifier.padding(16.dp)) {
                            Text(stringResource(R.string.scan))
                        }
                    }
                }
            }
        }
    }

    HostScanConnectByIdSheet(
        showConnectByIdSheet,
        hostIdInput,
        hostIdErrorMessage,
        isConnectingById,
        onHostIdChange,
        onConnectById,
        onCancelConnectById,
        { onShowConnectByIdSheet(false) },
    )
}

@Composable
private fun SectionHeader(title: Int) {
    Text(
        text = stringResource(title),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

@Composable
private fun Hint(title: Int, message: Int) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(stringResource(title), style = MaterialTheme.typography.bodyLarge)
        Text(stringResource(message), style = MaterialTheme.typography.bodyMedium)
    }
}

internal fun previewLocalHostForScan(name: String, address: String, state: ConnectState) = LocalHost().apply {
    this.name = name
    this.id = name
    this.address = address
    this.connectState = state
}

/** A bound PC that synced secondsAgo seconds ago (online under a minute, as HostCard reads it). */
internal fun previewRemoteHostForScan(name: String, secondsAgo: Int, state: ConnectState) = RemoteHost().apply {
    this.name = name
    this.id = name
    this.connectState = state
    this.syncedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date(Date().time - secondsAgo * 1000L))
}
