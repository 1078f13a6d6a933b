package com.zenrimex.core.ui.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.utilitytools.FTPHelper
import com.zenrimex.utilitytools.FTPServerService

/**
 * State of the data cable screen: the FTP service switch (through FTPHelper), the address the PC
 * opens, the phone's storage usage and the warning dialogs FTPHelper asks for.
 */
class DataCableViewModel : ViewModel() {
    private val ftpHelper = FTPHelper()

    val isRunning: Boolean
        get() = FTPServerService.isRunning

    /** The address that DataCableActivity.sendOpenURLCommand opens on the PC. */
    val ftpAddress: String
        get() = "ftp://${MoApplication.udp?.getValidLocalIpAddress()}:28456${System.getenv("EXTERNAL_STORAGE")}"

    var storageUsed by mutableStateOf("")
    var storageTotal by mutableStateOf("")
    var storageStatus by mutableStateOf("")
    var curStorageSize by mutableFloatStateOf(0f)

    var snackBarMessage by mutableStateOf<String?>(null)
    var showAndroidQIssueDialog by mutableStateOf(false)
    var showPlayStoreIssueDialog by mutableStateOf(false)
    var showRequirePermissionDialog by mutableStateOf(false)

    var writeStoragePermissionResultLauncher: ActivityResultLauncher<String>? = null

    init {
        ftpHelper.statusListener = object : FTPHelper.StatusListener {
            override fun onLackOfFilePermission() {
                showRequirePermissionDialog = true
            }

            override fun onLackOfFilePermissionLegacy() {
                showRequirePermissionDialog = true
            }

            override fun onAndroidQ() {
                showAndroidQIssueDialog = true
            }

            override fun onPlayStore() {
                showPlayStoreIssueDialog = true
            }
        }
    }

    /**
     * Must run before the activity is started: registers the storage permission requests of the
     * screen's dialog and of FTPHelper. A granted permission switches the service.
     */
    fun registerForActivityResult(activity: ComponentActivity) {
        ftpHelper.requestPermissionLegacy(activity)
        writeStoragePermissionResultLauncher =
            activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    switchFTPService(activity)
                } else {
                    snackBarMessage = activity.getString(R.string.data_cable_permission_request_failed)
                }
            }
    }

    fun switchFTPService(activity: Activity) {
        ftpHelper.switchFTPService(activity)
    }

    fun onSnackBarShown() {
        snackBarMessage = null
    }

    fun refreshStorageStatus(context: Context) {
        val storage = Environment.getExternalStorageDirectory()
        storageStatus = Environment.getExternalStorageState(storage)
        val statFs = StatFs(storage.path)
        val total = statFs.totalBytes
        val used = total - statFs.availableBytes
        storageUsed = Formatter.formatFileSize(context, used)
        storageTotal = Formatter.formatFileSize(context, total)
        curStorageSize = if (total > 0) used.toFloat() / total else 0f
    }
}
