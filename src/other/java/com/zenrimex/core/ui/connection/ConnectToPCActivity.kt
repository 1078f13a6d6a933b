/*
 * Finds PC hosts over Wi-Fi and nearby Bluetooth devices, lists them, and starts a connection to
 * the chosen one through ConnectionMaintainService.holder. onCreate restores the mode from
 * preferences, wires the buttons and the list, then calls switchToWifiMode. That resets the view
 * model and launches scanHost, which runs viewModel.updateServers on a background dispatcher while
 * the host image animates. The view model owns the device lists and the _isWifiMode flag, and the
 * adapter, the header decoration and the click handler all read them; insert, refresh and remove
 * events from it drive the adapter's notify calls. Connection progress arrives as broadcasts to
 * ConnectionStatusReceiver, which updates the status line, shows dialogs or a password prompt, and
 * may finish the activity.
 */
package com.zenrimex.core.ui.connection

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.utils.PasswordCodec
import app.base.utils.Utils
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectionParams
import com.zenrimex.core.databinding.ConnectToPcBinding
import com.zenrimex.core.ui.about.AboutActivity
import com.zenrimex.core.ui.main.MainActivity
import com.zenrimex.network.ConnectionClient
import com.zenrimex.network.ConnectionInfo
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.qrcodescanner.CaptureActivity
import com.zenrimex.ui.HintDlg
import com.zenrimex.ui.IPEditor
import com.zenrimex.ui.InputDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.UnsupportedEncodingException
import java.net.SocketException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class ConnectToPCActivity : AppCompatActivity() {

    /**
     * Most recent scan coroutine. scanHost joins it before launching the next one, so a new scan
     * begins only after the previous one has ended; isScanning reads its isActive flag.
     */
    private var scanJob: Job? = null

    /**
     * Assigned only at the end of onCreate. Until then showSnackbar, setStatusText and the
     * animation helpers do nothing, because each goes through binding?.run.
     */
    var binding: ConnectToPcBinding? = null
        private set
    /**
     * Reads its counts and rows straight from the view model's lists, so every change to those
     * lists must be followed by a notify call on the UI thread.
     */
    private var adapter: AvailableDevicesAdapter? = null

    /**
     * A new instance is created and registered in each onResume and unregistered in onPause, so
     * one live registration matches each resumed period.
     */
    private var statusReceiver: ConnectionStatusReceiver? = null

    /**
     * Set in onCreate. The Bluetooth receiver is registered only in onStart, which comes later, so
     * its reads of viewModel never hit an uninitialized property.
     */
    lateinit var viewModel: ConnectToPCViewModel

    /**
     * Handles adapter state changes, newly found devices and the end of discovery. onStart
     * registers it under three separate filters, and the single unregisterReceiver in onStop
     * removes all of them.
     */
    private val bluetoothBroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A broadcast without EXTRA_STATE defaults to STATE_OFF and shows the warning.
                    // Transitional states such as turning on or off match no branch and are
                    // ignored.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                        BluetoothAdapter.STATE_OFF ->
                            showSnackbar(R.string.bluetooth_turn_off_warning, Snackbar.LENGTH_LONG)
                        BluetoothAdapter.STATE_ON ->
                            viewModel.viewModelScope.launch(Dispatchers.Default) {
                                scanHost()
                            }
                    }
                }
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) {
                        // A device already in the list is skipped, so repeated ACTION_FOUND
                        // broadcasts add no duplicate rows. A new device is appended and its index
                        // is notified: with two devices listed, the third lands at index 2 and
                        // notifyItemInserted(2) runs.
                        if (!viewModel.bluetoothDevices().contains(device)) {
                            viewModel.bluetoothDevices().add(device)
                            adapter?.notifyItemInserted(viewModel.bluetoothDevices().size - 1)
                        }
                    }
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // notify must be called while holding the lock's monitor, hence the
                    // synchronized block. It wakes one thread waiting on the same object. The cast
                    // is needed because Kotlin's Any does not expose notify.
                    synchronized(viewModel.discoveryLock()) {
                        (viewModel.discoveryLock() as java.lang.Object).notify()
                    }
                }
            }
        }
    }

    /**
     * Saves the current mode, waits for any earlier scan, then launches a new scan coroutine. That
     * coroutine refreshes the list, animates, runs updateServers off the main thread and stops the
     * animation when it returns.
     */
    private suspend fun scanHost() {
        // Persisting the mode here is what lets the next onCreate restore the mode the user last
        // scanned in.
        with(getPreferences(Context.MODE_PRIVATE).edit()) {
            putBoolean("connection_type_wifi", viewModel._isWifiMode)
            apply()
        }

        try {
            scanJob?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // Launched on Main because adapter notifications and view animations must run on the UI
        // thread. Only updateServers moves to Dispatchers.Default, and stopAnimation runs after it
        // returns, so the animation lasts exactly as long as the scan.
        scanJob = viewModel.viewModelScope.launch(Dispatchers.Main) {
            adapter?.notifyDataSetChanged()
            startAnimation(viewModel._isWifiMode)
            withContext(Dispatchers.Default) {
                viewModel.updateServers(
                    this@ConnectToPCActivity,
                    ConnectionMaintainService.holder.clientAddress(this@ConnectToPCActivity)
                )
            }
            stopAnimation()
        }
    }

    /**
     * Reports false before any scan has been launched, because scanJob is still null.
     */
    private fun isScanning(): Boolean = scanJob?.isActive ?: false

    /**
     * use binding.coordinator as root
     */
    private fun showSnackbar(messageRes: Int, duration: Int) {
        binding?.run {
            coordinator?.run {
                Snackbar.make(this, messageRes, duration).run {
                    view.setBackgroundResource(R.drawable.shape_toast)
                    setTextColor(Color.WHITE)
                    show()
                }
            }

        }
    }

    /**
     * Wi-Fi scans use the upanddown animation and Bluetooth scans use bluetooth_scanning. Both are
     * loaded on each call, but only one is applied to hostImage.
     */
    private fun startAnimation(isWifi: Boolean) {
        Log.e("ds", "startAnimation $isWifi")
        val hostAnimator = AnimationUtils.loadAnimation(this, R.anim.upanddown)
        val bluetoothAnimator = AnimationUtils.loadAnimation(this, R.anim.bluetooth_scanning)
        binding?.run {
            hostImage?.run {
                startAnimation(if (isWifi) hostAnimator else bluetoothAnimator)
            }
        }
    }

    private fun stopAnimation() {
        Log.e("ds", "stopAnimation")
        binding?.run {
            hostImage?.run {
                clearAnimation()
            }
        }
    }

    /**
     * The clicked view is unused; this always requests a non-forced switch to Wi-Fi.
     */
    private fun onWifiModeClick(view: View) {
        switchToWifiMode(true, false)
    }

    /**
     * Bluetooth mode needs a device adapter and location permission. If permission is missing,
     * checkLocationPermission starts the request and returns false, and the switch then happens in
     * onRequestPermissionsResult.
     */
    private fun onBluetoothModeClick(view: View) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            showSnackbar(R.string.bluetooth_not_available, Snackbar.LENGTH_LONG)
        } else {
            if (checkLocationPermission()) {
                switchToWifiMode(false, false)
            }
        }
    }

    /**
     * Tints the selected icon white and the other grey every time. It rescans unless the target
     * mode is already active, a scan is running and forceSwitch is false. For example, tapping
     * Wi-Fi during a Wi-Fi scan only re-tints, while tapping Bluetooth resets the view model and
     * starts a Bluetooth scan.
     */
    private fun switchToWifiMode(toWifiMode: Boolean, forceSwitch: Boolean) {
        binding?.run {
            Log.e("ds", "switchToWifiMode, $toWifiMode, $forceSwitch")

            if (toWifiMode) {
                wifiIcon.setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.white))
                bluetoothIcon.setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.grey))
            } else {
                wifiIcon.setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.grey))
                bluetoothIcon.setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.white))
            }
        }

        if (toWifiMode) {
            if (!(viewModel._isWifiMode && !forceSwitch && isScanning())) {
                viewModel.reset()

                // The flag is set before scanHost launches because scanHost saves it to
                // preferences and picks the animation from it.
                viewModel._isWifiMode = true


                // Runs on Dispatchers.Default. Because scanHost joins the previous job, switching
                // mode mid-scan queues the new scan until the old one finishes.
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    scanHost()
                }
            }
        } else {
            if (!(!viewModel._isWifiMode && !forceSwitch && isScanning())) {
                viewModel.reset()

                viewModel._isWifiMode = false


                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    scanHost()
                }
            }
        }
    }

    /**
     * Used for hosts read from a QR code. It resets the view model, prepares the holder, builds
     * parameters that carry serverInfo and no Bluetooth device, and launches connectTo in the
     * background. The catch covers only prepare and clientAddress; an exception thrown inside the
     * launched coroutine does not reach this try block.
     */
    private fun connectToHostWithWifi(
        serverInfo: ConnectionInfo,
        useSecure: Boolean,
        myDeviceName: String,
        clientVersion: String,
        clientIcon: ByteArray
    ) {
        try {
            viewModel.reset()

            ConnectionMaintainService.holder.prepare()

            // Argument order matches the other call sites: secure flag, client name, client
            // address, version, null, server info, null Bluetooth device.
            val connectionParams = ConnectionParams(
                useSecure,
                myDeviceName,
                ConnectionMaintainService.holder.clientAddress(this),
                clientVersion,
                null,
                serverInfo,
                null
            )

            viewModel.viewModelScope.launch(Dispatchers.Default) {
                ConnectionMaintainService.holder.connectTo(
                    applicationContext,
                    connectionParams
                )
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks for the
     * permission, showing a rationale dialog first when Android says one is due, and returns
     * false. The answer comes back to onRequestPermissionsResult with request code 0.
     */
    private fun checkLocationPermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.oops)
                    .setMessage(R.string.rationale_message)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                            0
                        )
                    }.create().show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    0
                )
            }
            false
        } else true
    }

    /**
     * requestCode is not checked, so any RESULT_OK result is parsed as a QR payload. scanQrButton
     * is the only startActivityForResult caller in this class. A canceled result does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            // A QR host is reached over the network, so Bluetooth mode is left first; this also
            // starts a Wi-Fi scan.
            if (!viewModel._isWifiMode) {
                switchToWifiMode(true, false)
            }
            // A missing extra becomes an empty string, which still passes through parsing and then
            // the address check.
            val scanResult = data?.extras?.getString("host_info") ?: ""

            var ip: String
            var deviceName: String
            var port: Int
            if (scanResult.indexOf(";") == -1) {
                ip = scanResult
                deviceName = Build.UNKNOWN
                port = 0
            } else {
                scanResult.split(";")
                // dropLastWhile removes trailing empty fields, so a payload ending in ';' adds no
                // empty entry.
                val fields = scanResult.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                ip = ""
                deviceName = Build.UNKNOWN
                port = 0
                for (item in fields) {
                    // Each field is split at its first colon only, so a value may itself contain
                    // colons.
                    val index = item.indexOf(":")
                    if (index != -1) {
                        val key = item.substring(0, index)
                        val value = item.substring(index + 1)
                        when (key) {
                            "ip" -> ip = value
                            "n" -> deviceName = value
                            "v" -> port = value.toIntOrNull() ?: 0
                        }
                    }
                }
            }

            if (IPEditor.isAddressValid(ip)) {

                // stealth_mode comes from the default shared preferences, while mydevice_name
                // comes from this activity's private preferences file; the two are separate
                // stores.
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)

                val stealthMode = preferences.getBoolean("stealth_mode", false)

                val clientName = getPreferences(Context.MODE_PRIVATE).getString("mydevice_name", Build.MODEL)
                    ?: Build.MODEL

                // Stays Build.UNKNOWN if the package lookup throws.
                var versionName = Build.UNKNOWN
                try {
                    versionName = packageManager.getPackageInfo(packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                // Turns on the spinner and makes the window ignore touches until a status
                // broadcast calls setStatusText with false.
                setStatusText(true, "")

                // The third constructor field is passed as 0 and the port comes from the QR
                // payload.
                val connectionInfo = ConnectionInfo(deviceName, ip, 0, port, "")

                connectToHostWithWifi(
                    connectionInfo,
                    stealthMode,
                    clientName,
                    versionName,
                    ConnectionMaintainService.holder.clientAddress(this)
                )
            } else {
                showSnackbar(R.string.invalid_address, Snackbar.LENGTH_SHORT)
            }
        }
    }

    /**
     * The same receiver is registered three times, each with its own action filter, so one
     * instance handles all three actions.
     */
    override fun onStart() {
        // bluetooth received
        val bluetoothFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        registerReceiver(this.bluetoothBroadcastReceiver, bluetoothFilter)

        val discoveryFinishedFilter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(bluetoothBroadcastReceiver, discoveryFinishedFilter)

        val stateChangedFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothBroadcastReceiver, stateChangedFilter)

        super.onStart()
    }

    /**
     * The view model's active connection is disconnected and its listener told it stopped before
     * the Bluetooth receiver is removed.
     */
    override fun onStop() {
        viewModel.activeConnection()?.disconnect()
        viewModel.connectionListener()?.onStopped()

        // bluetooth received
        unregisterReceiver(this.bluetoothBroadcastReceiver)

        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        val binding = DataBindingUtil.setContentView<ConnectToPcBinding>(
            this,
            R.layout.activity_connect_to_pc
        )
        // Lets LiveData-backed expressions in the layout follow this activity's lifecycle.
        binding.lifecycleOwner = this
        setSupportActionBar(binding.toolbar)

        viewModel = ViewModelProvider(this).get(ConnectToPCViewModel::class.java)

        // The view model posts list positions here. Inserted positions animate in, removed
        // positions get notifyItemChanged rather than a removal, and a refresh rebinds everything.
        // Null positions are ignored.
        viewModel.insertedEvent().observe(this, Observer { position ->
            if (position == null) return@Observer
            adapter?.notifyItemInserted(position)
        })
        viewModel.refreshEvent().observe(this, Observer {
            adapter?.notifyDataSetChanged()
        })
        viewModel.removedEvent().observe(this, Observer { position ->
            if (position == null) return@Observer

            adapter?.notifyItemChanged(position)
        })

        val preferences = getPreferences(Context.MODE_PRIVATE)

        // The label shows the saved device name, or the hardware model when none has been saved.
        binding.deviceName.text = preferences.getString("mydevice_name", Build.MODEL)

        binding.deviceName.setOnClickListener { view ->
            val preferencesInternal = getPreferences(Context.MODE_PRIVATE)
            val customBuilder = InputDialogBuilder(
                this,
                R.string.device_name_dialog_title,
                preferencesInternal.getString("mydevice_name", Build.MODEL),
                false
            )

            // The entered name is saved to the activity-private file, and the label reads it back
            // from that same file through the outer preferences object.
            customBuilder.setPositiveButton(R.string.positive_button) { dialog, which ->
                val preferencesInernal = getPreferences(Context.MODE_PRIVATE)
                with(preferencesInernal.edit()) {
                    putString("mydevice_name", customBuilder.getInputText())
                    apply()
                }
                binding.deviceName.text = preferences.getString("mydevice_name", Build.MODEL)
                dialog.dismiss()
            }
            customBuilder.setNegativeButton(
                R.string.cancel_button
            ) { dialog, which -> dialog.dismiss() }
            val dialog = customBuilder.create()
            dialog.show()
        }

        binding.wifiIcon.setOnClickListener { view -> onWifiModeClick(view) }
        binding.bluetoothIcon.setOnClickListener { view -> onBluetoothModeClick(view) }

        // Gathers the same stealth flag, name and version as the other connect paths and hands
        // them to viewModel.connectWifi. A false result opens a dialog offering the system
        // tethering settings.
        binding.tetherButton.setOnClickListener { view ->
            val stealthMode = PreferenceManager.getDefaultSharedPreferences(this@ConnectToPCActivity)
                .getBoolean("stealth_mode", false)

            val clientName = preferences.getString("mydevice_name", Build.MODEL)
                ?: Build.MODEL

            var versionName = Build.UNKNOWN
            try {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            if (!viewModel.connectWifi(
                    applicationContext,
                    stealthMode,
                    clientName,
                    versionName,
                    ConnectionMaintainService.holder.clientAddress(this@ConnectToPCActivity)
                )
            ) {
                AlertDialog.Builder( this@ConnectToPCActivity )
                    .setMessage(R.string.could_not_find_my_phone)
                    .setPositiveButton(
                        R.string.open_settings
                    ) { dialog, which ->
                        try {
                            val intent: Intent
                            intent =
                                Intent()
                            // Targets the settings app's tethering screen by explicit component.
                            // On devices without it, startActivity throws
                            // ActivityNotFoundException, which is shown as a toast.
                            intent.setClassName(
                                "com.android.settings",
                                "com.android.settings.TetherSettings"
                            )
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            Toast.makeText(
                                this@ConnectToPCActivity,
                                e.localizedMessage,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            }
        }

        binding.scanQrButton.setOnClickListener { view ->
            val intent = Intent(this@ConnectToPCActivity, CaptureActivity::class.java)
            // Request code 0 also appears in permission requests, but results arrive through
            // different callbacks, onActivityResult here and onRequestPermissionsResult for
            // permissions.
            startActivityForResult(intent, 0)
        }

        binding.aboutButton.setOnClickListener { view ->
            val intentAbout = Intent(this@ConnectToPCActivity, AboutActivity::class.java)
            startActivity(intentAbout)
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.itemAnimator = DefaultItemAnimator()
        // In Wi-Fi mode, rows below serverList().size sit under the local-PC header and the rest
        // under the remote-PC header; Bluetooth mode has one header for all rows. With 3 servers,
        // position 4 gets layout 1 and section position 1, while position 2 gets layout 0 and
        // position 2.
        binding.recyclerView.addItemDecoration(HeaderItemDecoration(this, object :
            HeaderItemDecoration.HeaderCallback {
            override fun getHeaderName(pos: Int): String {
                return if (viewModel._isWifiMode) {
                    if (pos < viewModel.serverList().size) {
                        getString(R.string.local_pc)
                    } else {
                        getString(R.string.remote_pc)
                    }
                } else {
                    getString(R.string.bluetooth)
                }
            }

            override fun getHeaderLayout(pos: Int): Int {
                return if (viewModel._isWifiMode && pos >= viewModel.serverList().size) 1 else 0
            }

            override fun getHeaderLayoutPos(pos: Int): Int {
                return if (viewModel._isWifiMode && pos >= viewModel.serverList().size) {
                    pos - viewModel.serverList().size
                } else {
                    pos
                }
            }
        }))

        // The adapter is created after the observers are registered, so events seen before then
        // are dropped by adapter?.
        adapter = AvailableDevicesAdapter()
        binding.recyclerView.adapter = adapter

        // Raises the host image above its neighbours by 10 dp converted to pixels.
        binding.hostImage.translationZ = Utils.dpToPx(this, 10f)

        // The saved mode defaults to Wi-Fi. It is forced back to Wi-Fi when the device has no
        // Bluetooth adapter or location permission is not granted, because Bluetooth scanning
        // needs both.
        viewModel._isWifiMode = preferences.getBoolean(
            "connection_type_wifi", true
        )
        if (!viewModel._isWifiMode) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                viewModel._isWifiMode = true
            }
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            viewModel._isWifiMode = true
        }

        // The hint appears on every launch until the button reporting which == 1 is pressed; any
        // other button just dismisses it.
        if (!preferences.getBoolean("NEED_UPDATE_HOST_HINT_CONFIRMED", false)) {
            val hintDlg = HintDlg.newInstance(
                getString(R.string.update_dialog_title),
                getString(R.string.update_host_hint),
                null
            ) { dialog, which ->
                if (which == 1) {
                    with(getPreferences(Context.MODE_PRIVATE).edit()) {
                        putBoolean("NEED_UPDATE_HOST_HINT_CONFIRMED", true)
                        apply()
                    }
                }
                dialog.dismiss()
            }
            hintDlg.show(
                supportFragmentManager,
                "hint_dlg"
            )
        }

        // binding is published only now, so the tinting in switchToWifiMode can take effect.
        // forceSwitch is true so the first scan always starts, even if the mode check would
        // otherwise skip it.
        this.binding = binding
        switchToWifiMode(viewModel._isWifiMode, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.reset()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registration in onResume; statusReceiver is always set by then.
        unregisterReceiver(statusReceiver)
    }

    /**
     * Request code 0 is the location request. The outcome is read from the current permission
     * state rather than grantResults: if granted, the screen switches to Bluetooth mode, otherwise
     * a snackbar explains the refusal.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 0) {
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED -> switchToWifiMode(false, false)
                else -> showSnackbar(R.string.permission_not_granted, Snackbar.LENGTH_LONG)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        statusReceiver = ConnectionStatusReceiver(this)
        statusReceiver?.register("com.zenrimex.connection")
    }

    /**
     * In Wi-Fi mode, positions cover serverList first and then remoteDeviceList; in Bluetooth mode
     * they cover bluetoothDevices. The adapter itself is the click listener of every row.
     */
    inner class AvailableDevicesAdapter :
        RecyclerView.Adapter<AvailableDevicesAdapter.DeviceViewHolder>(), View.OnClickListener {

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.img)
            val name: TextView = itemView.findViewById(R.id.name)
            val statusImage: ImageView = itemView.findViewById(R.id.status_img)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val deviceView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_host, parent, false)
            // One listener serves all rows; onClick recovers the row position from the
            // RecyclerView.
            deviceView.setOnClickListener(this)
            return DeviceViewHolder(deviceView)
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            holder.image.setImageResource(R.drawable.ic_computer_110)

            when {
                viewModel._isWifiMode -> {
                    if (position < viewModel.serverList().size) {
                        holder.name.text = viewModel.serverList()[position].hostName()
                        // Status 0 shows no icon, 3 shows the alarm bell, and any other value
                        // shows the OK icon.
                        val status = viewModel.serverList()[position].status().toByte()
                        when (status) {
                            0.toByte() -> holder.statusImage.setImageDrawable(null)
                            3.toByte() -> holder.statusImage.setImageResource(R.drawable.ic_remote_host_alarmbell)
                            else -> holder.statusImage.setImageResource(R.drawable.ic_status_ok)
                        }
                    } else {
                        // Remote rows follow the servers: with 2 servers, position 3 reads
                        // remoteDeviceList()[1].
                        val remotePos = position - viewModel.serverList().size
                        val device = viewModel.remoteDeviceList()[remotePos]
                        device.let {
                            holder.name.text = it.deviceName()
                            // lastActiveTime is parsed as UTC text. Under 60000 ms old shows no
                            // icon; 90 s old shows the bell. Unparseable text shows the bell, and
                            // a null time leaves statusImage as it was.
                            val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            df.timeZone = TimeZone.getTimeZone("UTC")

                            it.setExtraInfo("null")
                            val strDate = it.lastActiveTime()
                            strDate?.let {
                                try {
                                    df.parse(strDate)?.let {
                                        val curDate = Date()
                                        val diff = curDate.time - it.time
                                        if (diff < 60 * 1000) {
                                            holder.statusImage.setImageDrawable(null)
                                        } else {
                                            holder.statusImage.setImageResource(R.drawable.ic_remote_host_alarmbell)
                                        }
                                    }
                                } catch (e: ParseException) {
                                    e.printStackTrace()
                                    holder.statusImage.setImageResource(R.drawable.ic_remote_host_alarmbell)
                                }

                            }
                        }
                    }
                }
                // A Bluetooth position past the list's end returns without binding the row.
                position >= viewModel.bluetoothDevices().size -> return
                else -> {
                    holder.name.text = (viewModel.bluetoothDevices()[position]).name
                    holder.statusImage.setImageResource(R.drawable.ic_status_ok)
                }
            }
        }

        /**
         * Rows that are no longer attached report NO_POSITION and are ignored. Otherwise it shows
         * progress, resets the view model and gathers the stealth flag, name and version. It then
         * connects to a local server, asks the view model to reach a remote device, or connects to
         * the Bluetooth device at that row.
         */
        override fun onClick(v: View) {
            val pos = binding?.recyclerView?.getChildAdapterPosition(v)?.takeIf { it != RecyclerView.NO_POSITION } ?: return

            setStatusText(true, "")
            viewModel.reset()
            val preferences = PreferenceManager.getDefaultSharedPreferences(this@ConnectToPCActivity)

            val stealthMode = preferences.getBoolean("stealth_mode", false)

            val clientName = getPreferences(Context.MODE_PRIVATE).getString("mydevice_name", Build.MODEL)
                ?: Build.MODEL

            var versionName = Build.UNKNOWN
            try {
                versionName = packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            if (viewModel._isWifiMode) {
                when {
                    pos < viewModel.serverList().size -> {
                        try {
                            ConnectionMaintainService.holder.prepare()

                            // selectServer must run before selectedServerInfo, which supplies the
                            // server inside the connection parameters.
                            viewModel.selectServer(viewModel.serverList()[pos])
                            val clientAddress =
                                ConnectionMaintainService.holder.clientAddress(this@ConnectToPCActivity)
                            val connectionParams = ConnectionParams(
                                stealthMode,
                                clientName,
                                clientAddress,
                                versionName,
                                null,
                                viewModel.selectedServerInfo(),
                                null
                            )

                            viewModel.viewModelScope.launch(Dispatchers.Default) {
                                ConnectionMaintainService.holder.connectTo(
                                    applicationContext,
                                    connectionParams
                                )
                            }
                        } catch (e: SocketException) {
                            e.printStackTrace()
                        }

                    }
                    else ->
                        viewModel.connectRemote(
                            applicationContext,
                            pos - viewModel.serverList().size
                        )
                }
            } else {
                // The main screen's listener is stopped before the Bluetooth connection is
                // launched.
                MainActivity.connectionListener()?.stopListening()
                val myClientAddress =
                    ConnectionMaintainService.holder.clientAddress(this@ConnectToPCActivity)
                val bluetoothDevice =
                    viewModel.bluetoothDevices()[pos]
                val connectionParams = ConnectionParams(
                    stealthMode,
                    clientName,
                    myClientAddress,
                    versionName,
                    null,
                    null,
                    bluetoothDevice
                )

                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    ConnectionMaintainService.holder.connectTo(
                        applicationContext,
                        connectionParams
                    )
                }
            }
        }

        /**
         * Uses the same mode-dependent mapping as onBindViewHolder, so positions and rows stay
         * aligned.
         */
        override fun getItemCount(): Int =
            if (viewModel._isWifiMode) viewModel.serverList().size + viewModel.remoteDeviceList().size else viewModel.bluetoothDevices().size
    }

    /**
     * Receives connection status broadcasts. Each status updates the status line; statuses shown
     * with false also remove the spinner and restore touches. Some statuses additionally open a
     * dialog, prompt for a password or finish the activity.
     */
    inner class ConnectionStatusReceiver(private val ownerContext: Context) : BroadcastReceiver() {
        /**
         * Holds this same instance; register passes it to registerReceiver on ownerContext.
         */
        private var receiver: ConnectionStatusReceiver? = this

        fun register(action: String) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(action)
            ownerContext.registerReceiver(receiver, intentFilter)
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return

            // The status is read once here for logging and again in the when. An absent or foreign
            // extra becomes null and matches no branch.
            val connectionStatus = intent?.getSerializableExtra(
                "status"
            ) as? ConnectionClient.ConnectionStatus

            Log.e("ds", "ConnectionStatusReceiver $connectionStatus")
            when (intent?.getSerializableExtra("status") as? ConnectionClient.ConnectionStatus) {
                ConnectionClient.ConnectionStatus.ApplyCredentialFailed -> {
                    setStatusText(false, "ApplyCredentialFailed")
                }
                ConnectionClient.ConnectionStatus.Authenticated -> {
                    setStatusText(false, "Successfully authenticated")
                    // Authentication ends this screen, returning to whichever activity started it.
                    this@ConnectToPCActivity.finish()
                }
                ConnectionClient.ConnectionStatus.Connected -> {
                    setStatusText(true, "Connected")
                }
                ConnectionClient.ConnectionStatus.Authenticating -> {
                    setStatusText(true, "Authenticating...")
                }
                ConnectionClient.ConnectionStatus.Connecting -> {
                    setStatusText(true, "Connecting...")
                }
                ConnectionClient.ConnectionStatus.RejectRemote -> {
                    setStatusText(false, "This host reject remote connection")
                    AlertDialog.Builder( this@ConnectToPCActivity )
                        .setTitle(R.string.oops)
                        .setMessage(R.string.host_reject_remote_connection)
                        .setPositiveButton(R.string.ok) { dialog, which -> onRejectDialogOk(dialog, which) }.create().show()
                }
                ConnectionClient.ConnectionStatus.Failed -> {

                    setStatusText(false, "")

                    // Failed closes the screen when the holder still has a connected active
                    // connection; otherwise it shows the could-not-connect dialog.
                    val maintainConnection = ConnectionMaintainService.holder.activeConnection()

                    if (maintainConnection == null || !maintainConnection.isConnected()) {
                        AlertDialog.Builder( this@ConnectToPCActivity )
                            .setTitle(R.string.oops)
                            .setMessage(R.string.could_not_connect_to_host)
                            .setPositiveButton(R.string.ok) { dialog, which ->
                                onRejectedDialogOk(
                                    dialog,
                                    which
                                )
                            }.create().show()
                    } else {
                        this@ConnectToPCActivity.finish()
                    }
                }
                ConnectionClient.ConnectionStatus.WaitForConfirm -> {
                    setStatusText(true, getString(R.string.CONNECTION_NEEDCONFIRM))
                }
                ConnectionClient.ConnectionStatus.Rejected -> {
                    setStatusText(false, "")
                    AlertDialog.Builder( this@ConnectToPCActivity )
                        .setTitle(R.string.oops)
                        .setMessage(R.string.host_reject_remote_connection)
                        .setPositiveButton(R.string.ok) { dialog, which -> onWrongPasswordDialogOk(dialog, which) }.create().show()
                }
                ConnectionClient.ConnectionStatus.WrongPsw -> {
                    setStatusText(false, "")
                    AlertDialog.Builder( this@ConnectToPCActivity )
                        .setTitle(R.string.oops)
                        .setMessage(R.string.wrong_password)
                        .setPositiveButton(R.string.ok) { dialog, which ->
                            onWrongCredentialDialogOk(
                                dialog,
                                which
                            )
                        }.create().show()
                }
                // Keeps the spinner running while the prompt is open. Confirm encodes and sends
                // the password; the negative button cancels the dialog, which fires the cancel
                // listener, so it shares cleanup with back or outside-tap cancellation.
                ConnectionClient.ConnectionStatus.RequirePsw -> {
                    setStatusText(true, "Password required")
                    val customBuilder =
                        InputDialogBuilder(
                            context,
                            R.string.connect_to_host_dialog_title,
                            "",
                            false
                        )
                    customBuilder.setHint(
                        context.getText(R.string.connect_to_host_dialog_title).toString()
                    )

                    customBuilder.setPositiveButton(R.string.positive_button
                    ) { dialog, which -> onPasswordConfirm(customBuilder, dialog, which) }

                    customBuilder.setNegativeButton(
                        R.string.cancel_button
                    ) { dialog, which -> onPasswordCancel(dialog, which) }

                    val dialog = customBuilder.create()
                    dialog.setOnCancelListener { cancelledDialog ->
                        onPasswordDialogCancelled(
                            this@ConnectToPCActivity,
                            cancelledDialog
                        )
                    }
                    dialog.show()
                }
                ConnectionClient.ConnectionStatus.Disconnected -> {
                    setStatusText(true, "Disconnected")
                }
                ConnectionClient.ConnectionStatus.ApplyCredential -> {
                    setStatusText(true, "Applying credential")
                }
                ConnectionClient.ConnectionStatus.CredentialExpired -> {
                    setStatusText(false, "Credential expired")
                }
                ConnectionClient.ConnectionStatus.SendCredential -> {
                    setStatusText(true, "Sending credential")
                }
                ConnectionClient.ConnectionStatus.WrongCredential -> {
                    setStatusText(false, "Credential error")
                }
                ConnectionClient.ConnectionStatus.CredentialNotAllow -> {
                    setStatusText(false, "CredentialNotAllow")
                }
            }
        }

        private fun onRejectDialogOk(dialog: DialogInterface, which: Int) {}

        private fun onRejectedDialogOk(dialog: DialogInterface, which: Int) {}

        private fun onWrongPasswordDialogOk(dialog: DialogInterface, which: Int) {}

        private fun onWrongCredentialDialogOk(dialog: DialogInterface, which: Int) {}

        /**
         * Dismisses first, then encodes the typed text. A null payload sends nothing. The 6-byte
         * header is concatenated before the payload, so a 20-byte payload becomes a 26-byte
         * packet, and nothing is sent when the holder has no client.
         */
        private fun onPasswordConfirm(customBuilder: InputDialogBuilder, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            val psw = customBuilder.getInputText()

            val payload = PasswordCodec.encode(psw)

            if (payload != null) {
                // two header bytes, then the payload length written from offset 2
                val packet = ByteArray(6)
                packet[0] = 4
                packet[1] = 1
                // Writes the length into the four bytes from offset 2 through 5, the rest of the
                // header.
                Utils.intToBytes(payload.size, packet, 2)

                val connection =
                    ConnectionMaintainService.holder.client()

                connection?.send(packet + payload)

            }
        }

        /**
         * Cancels the holder's connection and clears its client at once, so later lookups no
         * longer return it. The old client is stopped and the connection cleared on a background
         * coroutine. The status line is then reset and touches are restored.
         */
        private fun onPasswordDialogCancelled(activity: ConnectToPCActivity, dialog: DialogInterface) {
            val maintainService = ConnectionMaintainService.holder

            val connection = maintainService.connection()

            connection?.cancel()

            val client = maintainService.client()
            maintainService.setClient(null)

            GlobalScope.launch(Dispatchers.Default) {
                val service = ConnectionMaintainService.holder
                client?.stop()
                service.setConnection(null)
            }

            activity.setStatusText(false, "")
        }

        private fun onPasswordCancel(dialog: DialogInterface, which: Int) {
            // cancel rather than dismiss is used so the dialog's cancel listener runs the
            // connection cleanup.
            dialog.cancel()
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks all touches on the window while progress shows. For example,
     * "Connecting..." with true blocks input and "Credential expired" with false clears the flag
     * and hides the spinner.
     */
    fun setStatusText(showProgress: Boolean, msg: String) {
        binding?.run {
            this.statusText.text = msg
            if (showProgress) {
                statusProgress.visibility = View.VISIBLE
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
            } else {
                statusProgress.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }

    companion object
}
