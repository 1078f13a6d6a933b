/*
 * Draws the remote desktop toolbar as one row of buttons: a touch mode menu, a keyboard toggle,
 * Wi-Fi and Bluetooth panel buttons, an orientation switch and an overflow menu. Each button only
 * changes remembered Compose state, calls a callback, or writes the default shared preferences
 * under "remote_desktop_orientation". The touch mode is copied once from DesktopViewModel and
 * written back to both copies on each change. Photos picked from the overflow menu go through two
 * file-level PhotoUploader extensions that share the pickedPhotoUploads list, so the picker result
 * must call stopUploadPhotos before startUploadPhotos to cancel the previous batch before tracking
 * a new one.
 */
package com.zenrimex.core.ui.main

import android.bluetooth.BluetoothDevice
import android.content.pm.ActivityInfo
import android.widget.Toast
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.main.rd.RemoteDesktopOrientation
import com.zenrimex.core.ui.mycomputer.MUploader
import com.zenrimex.utilitytools.HostFileExplorer
import com.zenrimex.utilitytools.FTPHelper

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside AnimatedVisibility
 * content. viewModel falls back to the DesktopViewModel from viewModel(), so callers usually pass
 * only the callbacks and the device list.
 */
@Composable
fun AnimatedVisibilityScope.RemoteDesktopToolbarView(
    onHideToolbar: () -> Unit,
    onEditRemoteDesktopSettings: () -> Unit,
    viewModel: DesktopViewModel = viewModel(),
    nearbyDevices: List<BluetoothDevice>,
    onRequestConnectNearbyDevice: (BluetoothDevice) -> Unit
) {

    val context = LocalContext.current

    // Both helpers are remembered, so every recomposition of the toolbar reuses the same
    // PhotoUploader and FTPHelper; the picker result always stops and starts uploads through this
    // one instance.
    val photosUploader = remember { PhotoUploader() }
    val ftpHelper = remember { FTPHelper() }

    // The view model's touch mode is read once, on first composition. Later changes made elsewhere
    // to viewModel.touchMode do not reach this copy, which is why each menu item below writes
    // both.
    val touchMode = remember { mutableStateOf(viewModel.touchMode.value) }
    var showPanel by remember { mutableStateOf(false) }
    var showWifi by remember { mutableStateOf(false) }
    var showBluetooth by remember { mutableStateOf(false) }
    // The keyboard button treats any non-null value here as an open keyboard.
    val activeKeyboard = remember { mutableStateOf<Any?>(null) }
    var showKeyboard by remember { mutableStateOf(false) }
    var showPhotosUploading by remember { mutableStateOf(false) }
    var showProfile by remember { mutableStateOf(false) }

    Row {

        // touch mode dropdown
        var dropdownExpanded by remember { mutableStateOf(false) }
        // A local setter lets the button, both menu items and the dismiss handler change
        // dropdownExpanded in the same way.
        fun updateExpanded(expanded: Boolean) {
            dropdownExpanded = expanded
        }

        Box(modifier = Modifier.wrapContentSize(Alignment.TopStart)) {

            IconButton(onClick = { updateExpanded(true) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // touch mode image and label
                    Icon(
                        painter = painterResource(
                            when (touchMode.value) {
                                // The when covers all three TouchMode values, so a view model that
                                // starts in PEN still shows an icon, even though the menu below
                                // offers only trackpad and multi-touch.
                                DesktopViewModel.TouchMode.TRACKPAD -> R.drawable.cursor
                                DesktopViewModel.TouchMode.MULTITOUCH -> R.drawable.multi_touch
                                DesktopViewModel.TouchMode.PEN -> R.drawable.ic_mode_edit_black_24px
                            }
                        ),
                        contentDescription = stringResource(R.string.more),
                        modifier = Modifier
                            .size(26.dp)
                            .padding(start = 6.dp)
                    )
                    // The arrow turns 180 degrees while the menu is open and points down again
                    // once dropdownExpanded goes back to false.
                    Icon(
                        Icons.Default.ArrowDropDown,
                        contentDescription = "more",
                        modifier = Modifier
                            .size(20.dp)
                            .rotate(if (dropdownExpanded) 180F else 0F)
                    )
                }
            }

            // A tap outside or the back gesture calls onDismissRequest, which collapses the menu
            // without changing the mode.
            DropdownMenu(
                expanded = dropdownExpanded,
                onDismissRequest = { updateExpanded(false) }
            ) {

                // The local copy drives the button icon and the view model holds the mode other
                // code reads, so both are set before the menu closes.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.touchpad_mode_trackpad))
                    },
                    onClick = {
                        touchMode.value = DesktopViewModel.TouchMode.TRACKPAD
                        viewModel.touchMode.value = DesktopViewModel.TouchMode.TRACKPAD
                        updateExpanded(false)
                    },
                    trailingIcon = { Icon(painter = painterResource(R.drawable.cursor), contentDescription = "touchpad") },
                )
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.touchpad_mode_multi_touch))
                    },
                    onClick = {
                        touchMode.value = DesktopViewModel.TouchMode.MULTITOUCH
                        viewModel.touchMode.value = DesktopViewModel.TouchMode.MULTITOUCH
                        updateExpanded(false)
                    },
                    trailingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.multi_touch),
                            contentDescription = "multi_touch"
                        )
                    }
                )
            }
        }

        // closes the active keyboard if there is one, otherwise opens it
        IconButton(onClick = {
            if (activeKeyboard.value != null) {
                // Closing clears both the keyboard value and the showKeyboard flag, so the next
                // tap takes the else branch.
                activeKeyboard.value = null
                showKeyboard = false
            } else {
                // Opening sets only the flag; activeKeyboard stays null until some other code
                // assigns it.
                showKeyboard = true
            }
        }) {
            Icon(
                Icons.Filled.Keyboard,
                contentDescription = "keyboard"
            )
        }

        // The Wi-Fi button sets showPanel and showWifi together, and the Bluetooth button does the
        // same with showBluetooth.
        IconButton(onClick = {
            showPanel = true
            showWifi = true
        }) {
            Icon(
                Icons.Filled.Wifi,
                contentDescription = stringResource(R.string.wlan)
            )
        }

        IconButton(onClick = {
            showPanel = true
            showBluetooth = true
        }) {
            Icon(
                Icons.Filled.Bluetooth,
                contentDescription = stringResource(R.string.bluetooth)
            )
        }

        // The preferences are looked up on every recomposition, but the remember block below reads
        // them only on first composition. If the key was never written, 0 goes to fromInt.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        var currentOrientation by remember {
            mutableStateOf(RemoteDesktopOrientation.fromInt(preferences.getInt("remote_desktop_orientation", 0)))
        }

        // Each tap cycles Auto -> Landscape -> Portrait -> Auto, saves the new value, then updates
        // the icon state. The fixed modes force landscape or portrait, as
        // RemoteDesktopActivity.reloadOrientation does for the stored value, while Auto hands
        // rotation back to the system with UNSPECIFIED.
        IconButton(onClick = {
            var newOrientation = RemoteDesktopOrientation.Auto
            when (currentOrientation) {
                RemoteDesktopOrientation.Auto -> {
                    newOrientation = RemoteDesktopOrientation.Landscape
                    // getActivity() can return null. The safe call then skips forcing the
                    // orientation, but the new mode is still saved and the icon still changes.
                    context.getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                RemoteDesktopOrientation.Landscape -> {
                    newOrientation = RemoteDesktopOrientation.Portrait
                    context.getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                RemoteDesktopOrientation.Portrait -> {
                    newOrientation = RemoteDesktopOrientation.Auto
                    // UNSPECIFIED gives rotation back to the system instead of locking it.
                    context.getActivity()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
            preferences.edit {
                // The integer form is stored, which is what fromInt reads back when the toolbar is
                // composed again.
                putInt("remote_desktop_orientation", newOrientation.value)
            }
            currentOrientation = newOrientation
        }) {
            Icon(
                painter = painterResource(
                    when (currentOrientation) {
                        // The icon shows the mode in force now, not the one the next tap will
                        // choose.
                        RemoteDesktopOrientation.Auto -> R.drawable.baseline_screen_rotation_24
                        RemoteDesktopOrientation.Landscape -> R.drawable.baseline_screen_lock_landscape_24
                        RemoteDesktopOrientation.Portrait -> R.drawable.baseline_screen_lock_portrait_24
                    }
                ),
                contentDescription = stringResource(R.string.orientation)
            )
        }

        // more options
        var showPopupMenu by remember { mutableStateOf(false) }
        // wrapContentSize with TopStart anchors the dropdown to the overflow button's corner.
        Box(modifier = Modifier.wrapContentSize(Alignment.TopStart)) {
            IconButton(onClick = { showPopupMenu = true }) {
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.more)
                )
            }
            DropdownMenu(
                expanded = showPopupMenu,
                onDismissRequest = { showPopupMenu = false }
            ) {
                // OpenMultipleDocuments returns a list of content URIs, which is empty if the user
                // cancels. Even with an empty list, the earlier batch is cancelled, nothing new
                // starts, and showPhotosUploading is still set to true.
                val launcher = rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.OpenMultipleDocuments(),
                    onResult = { imageUris ->
                        photosUploader.stopUploadPhotos()
                        photosUploader.startUploadPhotos(ftpHelper, imageUris)
                        showPhotosUploading = true
                    }
                )

                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.upload_photos))
                    },
                    onClick = {
                        showPopupMenu = false
                        launcher.launch(arrayOf("image/*"))
                    },
                    trailingIcon = {
                        Icon(
                            Icons.Default.Photo,
                            contentDescription = "photo_upload"
                        )
                    }
                )
                // This item only shows a toast. It does not close the menu.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.upload_file))
                    },
                    onClick = {
                        Toast.makeText(context, R.string.under_construction_desc, Toast.LENGTH_SHORT).show()
                    },
                    trailingIcon = {
                        Icon(
                            Icons.Default.FolderOpen,
                            contentDescription = "file_upload"
                        )
                    }
                )
                // Profiles turns on the shared panel flag with showProfile and closes the menu.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.profiles))
                    },
                    onClick = {
                        showPanel = true
                        showProfile = true
                        showPopupMenu = false
                    },
                    trailingIcon = {
                        Icon(
                            painter = painterResource(R.drawable.baseline_account_box_24),
                            contentDescription = "profile"
                        )
                    }
                )

                // Settings closes the menu and hands off to the caller through
                // onEditRemoteDesktopSettings.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.settings))
                    },
                    onClick = {
                        showPopupMenu = false
                        onEditRemoteDesktopSettings()
                    },
                    trailingIcon = {
                        Icon(
                            Icons.Default.Settings,
                            contentDescription = "settings"
                        )
                    }
                )

                // onHideToolbar is passed directly as the click handler, so this item does not
                // reset showPopupMenu.
                DropdownMenuItem(
                    text = {
                        Text(stringResource(R.string.exit))
                    },
                    onClick = onHideToolbar,
                    trailingIcon = {
                        Icon(
                            Icons.Default.ArrowBack,
                            contentDescription = "exit"
                        )
                    }
                )
            }
        }
    }
}

// Photos picked in the toolbar go to the host's Pictures folder through the host file uploader,
// the way PhotoUploader sends the photos it takes, and report to the uploader's statusListener.
private val pickedPhotoUploads = arrayListOf<MUploader.UploadContext>()

/**
 * The list is file-level, so it holds uploads started through any PhotoUploader. Each tracked
 * context gets needCancel set, and then the list is emptied, so a second call finds nothing to
 * mark.
 */
private fun PhotoUploader.stopUploadPhotos() {
    pickedPhotoUploads.forEach { it.needCancel = true }
    pickedPhotoUploads.clear()
}

// The upload goes over the data channel; ftpHelper is not needed for it.
private fun PhotoUploader.startUploadPhotos(ftpHelper: FTPHelper, imageUris: List<Uri>) {
    // If there is no host file explorer, no uploader, or no known Pictures folder in the host, the
    // function returns before queuing anything. No context is tracked, but the caller has still
    // set showPhotosUploading.
    val uploader = MoApplication.hostFileExplorer?.mUploader ?: return
    val targetFolderPath =
        MoApplication.knownFoldersInHost?.get(HostFileExplorer.KnownFolder.KNOWN_FOLDER_PICTURE) ?: return
    // One listener serves every URI in the batch and passes uploader events on to statusListener.
    // The safe calls mean nothing is reported when statusListener is null.
    val listener = object : MUploader.UploadFileStatusListener {
        override fun onSuccess(uploadID: ULong) { statusListener?.onSuccess() }
        override fun onFailed(sourcePath: String, targetFolderPath: String) { statusListener?.onUploadFailed() }
        override fun onProgress(uploadID: ULong, uploadedSize: Long, totalSize: Long) {
            // The percent is truncated by toInt. For example, 512 of 2048 bytes gives 0.25 * 100 =
            // 25, and 1023 of 1024 gives 99.9, which becomes 99.
            statusListener?.onProgress(((uploadedSize / totalSize.toDouble()) * 100).toInt())
        }
        // A file already present in the host folder is reported as a success, just like a finished
        // upload.
        override fun onIdenticalFileFound(sourcePath: String, targetFolderPath: String, finalPath: String) {
            statusListener?.onSuccess()
        }
    }
    imageUris.forEach { uri ->
        val uploadContext = MUploader.UploadContext(true, uploader.context, uri, null, targetFolderPath, listener)
        uploader.uploadFile(uploadContext)
        // A context is tracked only after uploadFile is called with it, so stopUploadPhotos can
        // later cancel any upload that was started.
        pickedPhotoUploads.add(uploadContext)
    }
}
