/*
 * Holds Compose state for the projector screen and drives the runtime requests to read images and
 * videos. registerForActivityResult binds two launchers to an activity.
 * isReadExternalStorageGranted then checks the permissions for the running API level and does one
 * of three things: reports them granted, launches a request, or raises showPermissionDialog when a
 * rationale is due. After the user answers, the launcher callbacks check the permissions again and
 * raise the same flag on refusal.
 */
package com.zenrimex.core.ui.projector

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel

class ProjectorScreenViewModel : ViewModel() {
    var snackBarMessage by mutableStateOf<String?>(null)

    /**
     * Set true by the check and by both callbacks; nothing in this class sets it back to false.
     */
    var showPermissionDialog by mutableStateOf(false)

    fun onSnackBarShown() {
        snackBarMessage = null
    }

    /**
     * Both launchers stay null until registerForActivityResult runs, and while null the safe-call
     * launch in isReadExternalStorageGranted sends no request. This one serves API 33 and above;
     * the next serves older versions.
     */
    var imageVideoPermissionResultLauncher: ActivityResultLauncher<Array<String>>? = null
    var readStoragePermissionResultLauncher: ActivityResultLauncher<String>? = null

    /**
     * Returns true only when the needed permissions are already held. False may mean a request was
     * just launched and is still pending, because its answer reaches only the launcher callbacks,
     * never this return value.
     */
    fun isReadExternalStorageGranted(activity: ComponentActivity): Boolean {
        val readingStoragePermission: Boolean

        // From API 33 both READ_MEDIA_IMAGES and READ_MEDIA_VIDEO must be granted: with images
        // granted and video denied, the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val readImagesPermission =
                ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.READ_MEDIA_IMAGES
                )

            val readVideosPermission =
                ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.READ_MEDIA_VIDEO
                )

            if (readImagesPermission == PackageManager.PERMISSION_GRANTED &&
                readVideosPermission == PackageManager.PERMISSION_GRANTED
            ) {
                readingStoragePermission = true
            } else {
                // A request is launched only when neither permission needs a rationale. If either
                // does, for example images needing one and video not, the dialog is shown and
                // nothing is requested.
                if (
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    ) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    )
                ) {
                    imageVideoPermissionResultLauncher?.launch(
                        arrayOf(
                            android.Manifest.permission.READ_MEDIA_IMAGES,
                            android.Manifest.permission.READ_MEDIA_VIDEO
                        )
                    )
                    // No explanation required
                } else {
                    // Explain to the user that the feature is unavailable
                    showPermissionDialog = true
                }
                readingStoragePermission = false
            }
        } else {
            val readStoragePermission =
                ContextCompat.checkSelfPermission(
                    activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            // Below API 33 one permission decides: if granted, the result is true; if a rationale
            // is due, the dialog is shown; otherwise a request is launched.
            if (readStoragePermission == PackageManager.PERMISSION_GRANTED) {
                readingStoragePermission = true
            } else if (
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                // Explain to the user that the feature is unavailable
                showPermissionDialog = true

                readingStoragePermission = false
            } else {
                readStoragePermissionResultLauncher?.launch(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                )
                readingStoragePermission = false
            }
        }

        return readingStoragePermission
    }

    /**
     * Must run during the activity's onCreate, before it is STARTED, as the Activity Result API
     * requires. Each callback keeps the given activity so it can check the permissions again.
     */
    fun registerForActivityResult(activity:ComponentActivity) {

        imageVideoPermissionResultLauncher =
            activity.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                val readImagesPermission =
                    ContextCompat.checkSelfPermission(
                        activity,
                        android.Manifest.permission.READ_MEDIA_IMAGES
                    )

                val readVideosPermission =
                    ContextCompat.checkSelfPermission(
                        activity,
                        android.Manifest.permission.READ_MEDIA_VIDEO
                    )
                // The permissions map handed to the callback is not read. The state is queried
                // again, and only a refusal of either permission changes anything.
                if (readImagesPermission == PackageManager.PERMISSION_GRANTED &&
                    readVideosPermission == PackageManager.PERMISSION_GRANTED
                ) {
                } else {
                    // Explain to the user that the feature is unavailable
                    showPermissionDialog = true
                }
            }

        readStoragePermissionResultLauncher =
            activity.registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                val readStoragePermission =
                    ContextCompat.checkSelfPermission(
                        activity,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                // Likewise isGranted is not read; a refusal raises the dialog flag.
                if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    // Explain to the user that the feature is unavailable
                    showPermissionDialog = true
                }
            }
    }
}
