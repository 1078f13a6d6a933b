/*
 * Runs a camera-permission flow and then a QR scanner, returning the scanned text to the calling
 * activity. onCreate registers the permission launcher before setContent, and a one-time
 * LaunchedEffect runs the permission check on first composition. Three Compose-observed fields
 * drive the UI: needShowCameraPermissionDialog shows the rationale dialog,
 * isCameraPermissionsGranted gates QRScannerPage, and snackBarMessage queues a denial notice. A
 * scan ends the activity with RESULT_OK and the text under the "result" extra.
 */
package com.zenrimex.core.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme

class QRCodeScanActivity : androidx.activity.ComponentActivity() {

    /**
     * Stays null until onCreate registers it, so requestCameraPermission does nothing if called
     * earlier.
     */
    private var cameraPermissionResultLauncher: ActivityResultLauncher<String>? = null
    private var needShowCameraPermissionDialog by mutableStateOf(false)

    /**
     * Holds a string resource id rather than text; null means no snackbar is pending.
     */
    var snackBarMessage by mutableStateOf<Int?>(null)
        private set

    /**
     * Shares its name with the check function below; Kotlin tells them apart by call syntax.
     */
    private var isCameraPermissionsGranted by mutableStateOf(false)

    private fun requestCameraPermission() {
        cameraPermissionResultLauncher?.launch(Manifest.permission.CAMERA)
    }

    /**
     * Returns true only when the permission is already held. Otherwise it returns false and either
     * raises the rationale dialog or launches the system request, and the launcher callback later
     * sets the real outcome.
     */
    private fun isCameraPermissionsGranted(activity: ComponentActivity): Boolean {
        return if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA
                )
            ) {
                needShowCameraPermissionDialog = true
            } else {
                requestCameraPermission()
            }
            false
        } else {
            true
        }
    }

    /**
     * Resetting to null lets a later denial with the same id change the effect key again, so the
     * snackbar shows once more.
     */
    fun onSnackBarShown() {
        snackBarMessage = null
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        val activity = this

        // The launcher is registered here, before the activity starts, as the Activity Result API
        // requires. The callback ignores its boolean argument and re-reads the permission with
        // checkSelfPermission.
        cameraPermissionResultLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    needShowCameraPermissionDialog = false
                    isCameraPermissionsGranted = true
                } else {
                    snackBarMessage = R.string.qrcode_scan_permission_request
                    isCameraPermissionsGranted = false
                }
            }

        // Stops the screen from sleeping while the camera is aimed at a code.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            PCRemoteAndroidTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {

                    // Dismissing without OK clears the flag but sends no request, so the scanner
                    // stays hidden until the activity is reopened.
                    if (needShowCameraPermissionDialog) {
                        AlertDialog(onDismissRequest = {
                            needShowCameraPermissionDialog = false
                        },
                            confirmButton = {
                                TextButton(onClick = {
                                    needShowCameraPermissionDialog = false
                                    requestCameraPermission()
                                }) {
                                    Text(text = "OK")
                                }
                            },
                            title = { Text(text = "Camera permission") },
                            text = {
                                Text(
                                    text =
                                    "This app uses camera to scan QRCode, so we kindly ask permission for camera access so you can use the feature."
                                )
                            })
                    }

                    val state = remember { SnackbarHostState() }
                    Scaffold(snackbarHost = { SnackbarHost(hostState = state) }) {

                        // Keyed on the message id. showSnackbar suspends until the snackbar is
                        // dismissed, and only then is the message cleared.
                        LaunchedEffect(snackBarMessage) {
                            snackBarMessage?.let {
                                val message = getString(it)
                                state.showSnackbar(
                                    message = message
                                )
                                onSnackBarShown()
                            }
                        }

                        // The Unit key runs this once. If a request was launched, the false
                        // written here is later overwritten by the launcher callback.
                        LaunchedEffect(Unit) {
                            isCameraPermissionsGranted = isCameraPermissionsGranted(activity)
                        }

                        // Until permission is granted, the Scaffold holds only the snackbar host.
                        if (isCameraPermissionsGranted) {
                            // onNavBack finishes without setResult, so the caller receives the
                            // default RESULT_CANCELED with no data.
                            QRScannerPage(
                                snackbarHostState = state,
                                onNavBack = {
                                    finish()
                                },
                                onGotResult = { rawResult ->
                                    val intent = Intent()
                                    intent.putExtra(
                                        "result", rawResult
                                    )
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
