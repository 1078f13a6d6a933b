package com.zenrimex.utilitytools

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.main.DataCableActivity
import com.zenrimex.utilities.MFile
import android.app.Activity

class FTPHelper {

    interface StatusListener {
        fun onLackOfFilePermission()
        fun onLackOfFilePermissionLegacy()
        fun onAndroidQ()
        fun onPlayStore()
    }

    private var fileAccessPermissionResultLauncher: ActivityResultLauncher<String>? = null

    var statusListener: StatusListener? = null

    /**
     * Toggles the FTP service. Nothing happens unless connected to a server over a non-remote
     * connection with storage access granted.
     */
    fun switchFTPService(activity: Activity) {
        if (MoApplication.isConnectedToServer() && !MoApplication.isRemoteConnection && isWriteExternalStorageGranted(activity)) {
            if (FTPServerService.isRunning) {
                activity.stopService(Intent(activity, FTPServerService::class.java))
            } else {
                activity.startService(Intent(activity, FTPServerService::class.java))
                DataCableActivity.sendOpenURLCommand()
            }
        }
    }


    /**
     * Every false path except the launcher path reports exactly one StatusListener callback. If
     * requestPermissionLegacy was never called, the launcher is null and nothing is reported.
     */
    private fun isWriteExternalStorageGranted(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (MFile.hasPermission(activity, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                // On API 29 this always returns false after onAndroidQ, even when the check above
                // passed.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    statusListener?.onAndroidQ()
                    return false
                }
                else if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
                    statusListener?.onLackOfFilePermission()
                    return false
                }
                return true
            }
            else {
                statusListener?.onPlayStore()
                return false
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //检查是否拒绝了危险权限的申请，true表示已经拒绝
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    statusListener?.onLackOfFilePermissionLegacy()
                } else {
                    fileAccessPermissionResultLauncher?.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                return false
            }
            return true
        }
    }

    fun requestPermission(activity: ComponentActivity) {
        // This settings action exists from API 30.
        val intent = Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        activity.startActivity(intent)
    }

    fun requestPermissionLegacy(activity: ComponentActivity) {
        // registerForActivityResult must run before the activity is STARTED, or AndroidX throws
        // IllegalStateException. The callback rechecks the permission and retries the toggle once
        // it is granted.
        fileAccessPermissionResultLauncher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                switchFTPService(activity)
            } else {
                statusListener?.onLackOfFilePermissionLegacy()
            }
        }
    }

}
