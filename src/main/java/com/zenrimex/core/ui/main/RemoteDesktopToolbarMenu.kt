/*
 * Renders an overflow icon button that opens a dropdown of remote desktop actions, and every
 * enabled item closes the menu when clicked. Local Compose state holds the menu's visibility and a
 * few toggles, and only the remote microphone flag uses saveable state.
 * MoApplication.Companion.isRemoteConnection, read at composition, decides which connect and
 * settings items appear and whether they are enabled. Actions leave the menu through the two
 * callback parameters, the hosting activity found with getActivity, the remembered FTPHelper and
 * PhotoUploader, and MoApplication.Companion.openOnPC.
 */
package com.zenrimex.core.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.utilitytools.FTPHelper
import com.zenrimex.utilitytools.FTPServerService

// Dropdown menu of the remote desktop toolbar.
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun RemoteDesktopToolbarView(

    modifier: Modifier = Modifier,
    onTouchModeToggle: () -> Unit,
    onKeyClick: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one helper for as long as this menu stays in composition.
    val helper = remember { FTPHelper() }
    // Remembered like the helper, so one uploader instance serves every upload click while the
    // menu stays composed.
    val uploader = remember { PhotoUploader() }

    var micOpen by remember {
        mutableStateOf(false)
    }

    // rememberSaveable keeps this flag in saved instance state, so unlike the plain remember flags
    // around it, it survives activity recreation such as a rotation; the State holder itself is
    // kept, so it is read and written through value.
    val remoteMic = rememberSaveable {
        mutableStateOf(false)
    }

    var openGameModeDialog by remember {
        mutableStateOf(false)
    }

    var dropdownMenuVisible by remember {
        mutableStateOf(false)
    }

    // The button only opens the menu; it closes through onDismissRequest, such as a tap outside or
    // back, or through an item's onClick, and each of these sets the flag to false.
    IconButton(modifier = modifier, onClick = { dropdownMenuVisible = true }) {
        Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
    }

    DropdownMenu(
        expanded = dropdownMenuVisible,
        onDismissRequest = { dropdownMenuVisible = false }
    ) {
        // Remote connections get a disabled item with a hardcoded label in place of the direct
        // connect entry; because enabled is false, its empty onClick never runs.
        if (MoApplication.Companion.isRemoteConnection) {
            DropdownMenuItem(
                text = {
                    Text(text = "Scan to Connect")
                }, onClick = {
                }, leadingIcon = {
                    Icon(
                        imageVector = Icons.Outlined.QrCodeScanner,
                        contentDescription = stringResource(R.string.scan_phone)
                    )
                }, enabled = false
            )
        } else {
            DropdownMenuItem(
                text = {
                    Text(stringResource(R.string.direct_connect))
                }, onClick = {
                    onTouchModeToggle()
                    dropdownMenuVisible = false
                }, leadingIcon = {
                    Icon(
                        painterResource(id = R.drawable.outline_wifi_tethering_24),
                        contentDescription = stringResource(R.string.direct_connect)
                    )
                }
            )
        }

        // Labelled with the scan_phone string, yet it calls onKeyClick and then closes the menu.
        DropdownMenuItem(
            text = {
                Text(stringResource(R.string.scan_phone))
            }, onClick = {
                onKeyClick()
                dropdownMenuVisible = false
            }, leadingIcon = {
                Icon(
                    painterResource(id = R.drawable.outline_monitor_24),
                    contentDescription = stringResource(R.string.scan_phone)
                )
            }
        )

        // One click flips micOpen, closes the menu and sets openGameModeDialog; all three are
        // plain remember state, so they reset when this composable leaves composition.
        DropdownMenuItem(
            text = {
                Text(stringResource(R.string.enable_local_microphone))
            }, onClick = {
                micOpen = !micOpen
                dropdownMenuVisible = false
                openGameModeDialog = true
            }, leadingIcon = {
                Icon(
                    painterResource(id = R.drawable.microphone),
                    contentDescription = stringResource(R.string.enable_local_microphone)
                )
            }
        )
        // getActivity can return null, and then ?.let skips takePhone while the menu still closes.
        DropdownMenuItem(
            text = {
                Text(stringResource(R.string.upload_files))
            }, onClick = {
                context.getActivity()?.let { uploader.takePhone(it) }
                dropdownMenuVisible = false
            }, leadingIcon = {
                Icon(
                    painterResource(id = R.drawable.baseline_cloud_upload_24),
                    contentDescription = stringResource(R.string.upload_files)
                )
            }
        )
        // The text and the icon turn the primary colour when the hosting RemoteDesktopActivity
        // reports isProjecting. If the context is not that activity, or any link in the chain is
        // null, the comparison with true gives false and the plain style is used. The value is
        // read when the item composes. A click calls switch_(false, false, true) on the same
        // projectorHelper and does nothing when the cast fails, but it still closes the menu.
        DropdownMenuItem(
            text = {
                val activity = context.getActivity() as? RemoteDesktopActivity
                if (activity?.projectorHelper?.screenProjectorService?.isProjecting == true) {
                    Text(
                        text = stringResource(R.string.local_microphone),
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Text(stringResource(R.string.local_microphone))
                }
            }, onClick = {
                (context.getActivity() as? RemoteDesktopActivity)?.projectorHelper?.switch_(false, false, true)
                dropdownMenuVisible = false
            }, leadingIcon = {
                val activity = context.getActivity() as? RemoteDesktopActivity
                if (activity?.projectorHelper?.screenProjectorService?.isProjecting == true) {
                    Icon(
                        painter = painterResource(id = R.drawable.microphone),
                        contentDescription = stringResource(R.string.local_microphone),
                        tint = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.microphone),
                        contentDescription = stringResource(R.string.local_microphone)
                    )
                }
            }
        )
        // Clicking toggles only the local remoteMic flag. The colour reads that State directly, so
        // the next time the menu is shown the text and icon match the new value.
        DropdownMenuItem(
            text = {
                if (remoteMic.value) {
                    Text(
                        text = stringResource(R.string.remote_microphone),
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Text(stringResource(R.string.remote_microphone))
                }
            }, onClick = {
                remoteMic.value = !remoteMic.value
                dropdownMenuVisible = false
            }, leadingIcon = {
                if (remoteMic.value) {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_settings_voice_24),
                        contentDescription = stringResource(R.string.remote_microphone),
                        tint = MaterialTheme.colorScheme.primary
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_settings_voice_24),
                        contentDescription = stringResource(R.string.remote_microphone)
                    )
                }
            }
        )
        HorizontalDivider()

        // After closing the menu, this passes taskmgr.exe, the Windows Task Manager executable, as
        // the argument to MoApplication.Companion.openOnPC.
        DropdownMenuItem(
            text = {
                Text(stringResource(R.string.open_target_manager))
            }, onClick = {
                dropdownMenuVisible = false
                openGameModeDialog = true
                MoApplication.Companion.openOnPC("taskmgr.exe")
            }
        )

        // Same pattern as the item above, with devmgmt.msc, the Windows Device Manager console, as
        // the argument.
        DropdownMenuItem(
            text = {
                Text(stringResource(R.string.open_target_devmgmt))
            }, onClick = {
                dropdownMenuVisible = false
                openGameModeDialog = true
                MoApplication.Companion.openOnPC("devmgmt.msc")
            }
        )
        // With a remote connection the advanced settings item is shown but disabled, so its
        // onClick never runs; otherwise it is enabled and can start the FTP service.
        if (MoApplication.Companion.isRemoteConnection) {
            DropdownMenuItem(
                text = {
                    Text(stringResource(id = R.string.advanced_settings))
                }, onClick = {
                    dropdownMenuVisible = false
                    openGameModeDialog = true
                }, enabled = false
            )
        } else {
            // The FTP service is switched on only while it is not already running, so repeated
            // clicks do not switch it off again.
            DropdownMenuItem(
                text = {
                    Text(stringResource(id = R.string.advanced_settings))
                }, onClick = {
                    dropdownMenuVisible = false
                    openGameModeDialog = true
                    if (!FTPServerService.isRunning) {
                        // The service is started with the activity, not the plain context; if
                        // getActivity returns null nothing starts, and a later click can try again
                        // while isRunning is false.
                        context.getActivity()?.let { helper.switchFTPService(it) }
                    }
                })
        }
    }
}
