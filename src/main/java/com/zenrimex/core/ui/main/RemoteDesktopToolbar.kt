/*
 * Draws the floating remote-desktop toolbar together with the dialogs, overlays and keyboard
 * tracking it controls. Local remembered flags decide which dialog, preview or panel appears.
 * Listeners set on the host activity's photo uploader and FTP helper flip those flags from outside
 * the composition. Fields read back from the uploader and projector helper decide whether their
 * permission dialogs and error snackbar appear. A global layout listener writes the on-screen
 * keyboard height into state shared with the caller. Buttons either call the caller's lambdas,
 * call the activity's helpers, or send a request over the peer connection.
 */
package com.zenrimex.core.ui.main

import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.ViewTreeObserver
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.core.getActivity
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.main.rd.ToolbarLayoutDisposable
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilitytools.FTPHelper
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The caller owns touchMode, keyboardHeight, currentMonitorIndex, monitorList and
 * isPCMicrophoneStreaming, so changes made here are seen outside. The composable stops early, with
 * no toolbar drawn, when the context's activity is not a RemoteDesktopActivity or has no photo
 * uploader or FTP helper; the layout dialog, virtual screen panel and keyboard handling above that
 * point still run.
 */
@Composable
fun RemoteDesktopToolbarView(
    touchMode: MutableState<DesktopViewModel.TouchMode>,
    snackBarHostState: SnackbarHostState,
    keyboardHeight: MutableState<Int?>,
    monitorList: SnapshotStateList<DesktopViewModel.MonitorMeta>,
    modifier: Modifier = Modifier,
    currentMonitorIndex: MutableState<Int>,
    onLayoutSelected: (LayoutInfo) -> Unit,
    isPCMicrophoneStreaming: MutableState<Boolean>,
    onMonitorAdd: () -> Unit,
    onMonitorRemove: () -> Unit,
    onLaunchDrawOnScreen: () -> Unit,
    onTakeScreenShot: () -> Unit
) {
    // The collapsed flag hides only the button row; the collapse toggle and the upload progress
    // bar stay visible.
    var isToolbarCollapsed by remember { mutableStateOf(false) }
    var showDialog by remember { mutableStateOf(false) }

    val showVirtualScreen = remember {
        mutableStateOf(false)
    }

    val showCameraPreview = remember {
        mutableStateOf(false)
    }

    // Picking a layout forwards it to the caller and closes the dialog in the same step, so the
    // dialog never stays open after a choice.
    if (showDialog) {
        Dialog(onDismissRequest = { showDialog = false }) {
            Surface(
                shape = RoundedCornerShape(30.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f)
            ) {
                LayoutSelectionView(
                    snackBarHostState = snackBarHostState,
                    onLayoutSelected = {
                        onLayoutSelected(it)
                        showDialog = false
                    })
            }
        }
    }

    // Receives only the index value read in this composition, so the panel is recomposed whenever
    // the caller changes currentMonitorIndex.
    if (showVirtualScreen.value) {
        VirtualScreenManagementView(
            currentMonitorIndex = currentMonitorIndex.value, monitorList = monitorList,
            onMonitorAdd = {
                onMonitorAdd.invoke()
            }, onMonitorRemove = {
                onMonitorRemove.invoke()
            }, onClickClose = {
                showVirtualScreen.value = false
            })
    }

    val context = LocalContext.current
    var showKeyboard by remember { mutableStateOf(false) }
    //detect system keyboard height
    val view = LocalView.current
    // Keyed on the view, so the listener is registered once per view and replaced only if the view
    // changes.
    DisposableEffect(view) {
        // Runs on every layout pass of the window, so it must stay cheap; it compares state before
        // writing to avoid needless recompositions.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val insets = ViewCompat.getRootWindowInsets(view)
            // When the root insets are missing, the keyboard counts as open, and the safe calls
            // below then store null as the height.
            val isKeyboardOpen =
                insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: true
            Log.e(
                "RemoteDesktopToolbarView",
                "isKeyboardOpen: $isKeyboardOpen, ${keyboardHeight.value}, ${showKeyboard}"
            )
            // Stores the keyboard's bottom inset in pixels, for example 840 while a keyboard 840
            // px tall is showing, so the remote keyboard bar can sit above it.
            if (isKeyboardOpen) {
                keyboardHeight.value =
                    ViewCompat.getRootWindowInsets(view)
                        ?.getInsets(WindowInsetsCompat.Type.ime())?.bottom
            } else {
                // Clears only once per close, and also turns off showKeyboard, so dismissing the
                // system keyboard by hand also removes the hidden text field and the remote
                // keyboard bar.
                if (keyboardHeight.value != null) {
                    keyboardHeight.value = null

                    if (showKeyboard) {
                        showKeyboard = false
                    }
                }
            }

        }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Removes the listener and ends a running projection (local microphone) of the activity.
        ToolbarLayoutDisposable(view, listener, context)
    }

    // The hidden text field exists only while the keyboard button is on; it is what makes the
    // system keyboard appear.
    if (showKeyboard) {
        InvisibleTextFieldForRemoteKeyboard()
    }

    // Both conditions are needed: the bar stays hidden while the system keyboard has not yet
    // reported a height, and after showKeyboard is turned off.
    AnimatedVisibility(visible = keyboardHeight.value != null && showKeyboard) {
        RemoteKeyboardToolBar(
            Modifier.graphicsLayer {
                alpha = 0.6f
            },
            keyboardHeight,
            0
        )
    }

    // Upload progress is a percentage from 0 to 100, written by the upload listener below.
    val uploadProgress = remember { mutableIntStateOf(0) }
    val showUploadProgress = remember {
        mutableStateOf(false)
    }

    val activity = context.getActivity() as? RemoteDesktopActivity
    // Bare return from a composable: nothing after this point is composed while the activity or
    // its uploader is missing.
    val phot = activity?.photoUploader ?: return
    val coroutineScope = rememberCoroutineScope()

    // Rebuilt on every recomposition and registered again, so its callbacks write to the state of
    // the current composition.
    phot.statusListener = RemoteDesktopUploadListener(
        uploadProgress, coroutineScope, showUploadProgress, snackBarHostState, context
    )

    // Each flag below is set by an FTP helper callback and cleared by its dialog's buttons or by
    // dismissal.
    var showAndroidQLimitDialog = remember { mutableStateOf(false) }
    val showPlayStoreLimitDialog = remember { mutableStateOf(false) }

    var showLackOfPermissionDialog = remember { mutableStateOf(false) }
    var showLackOfPermissionLegacyDialog = remember { mutableStateOf(false) }
    val ftpHelper = (context.getActivity() as? RemoteDesktopActivity)?.ftpHelper ?: return
    // Each callback only raises a flag; the dialog shows on the next recomposition, which the
    // state write itself triggers.
    val statusListener = object : FTPHelper.StatusListener {
        override fun onAndroidQ() {
            showAndroidQLimitDialog.value = true
        }

        override fun onPlayStore() {
            showPlayStoreLimitDialog.value = true
        }

        override fun onLackOfFilePermission() {
            showLackOfPermissionDialog.value = true
        }

        override fun onLackOfFilePermissionLegacy() {
            showLackOfPermissionLegacyDialog.value = true
        }
    }
    ftpHelper.statusListener = statusListener

    if (showLackOfPermissionLegacyDialog.value) {
        // This dialog and the next are drawn only on API level 30 (R) and above; below that the
        // flag is set but nothing appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // OK asks the FTP helper for the permission through the activity and closes the
            // dialog; Cancel and dismissal only close it.
            AlertDialog(onDismissRequest = { showLackOfPermissionLegacyDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        activity?.let { ftpHelper.requestPermissionLegacy(it) }
                        showLackOfPermissionLegacyDialog.value = false
                    }) {
                        Text(text = "OK")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showLackOfPermissionLegacyDialog.value = false }) {
                        Text(text = "Cancel")
                    }
                }, title = {
                    Text(text = "Permission required")
                }, text = {
                    Text(
                        text = "Please grant the required permissions to take FTP snapshots"
                    )
                })
        }
    }

    if (showLackOfPermissionDialog.value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            AlertDialog(onDismissRequest = { showLackOfPermissionDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        activity?.let { ftpHelper.requestPermission(it) }
                        showLackOfPermissionDialog.value = false
                    }) {
                        Text(text = "OK")
                    }
                }, dismissButton = {
                    TextButton(onClick = { showLackOfPermissionDialog.value = false }) {
                        Text(text = "Cancel")
                    }
                }, title = {
                    Text(text = "Permission required")
                }, text = {
                    Text(
                        text = "Please grant Nimbus Suite the required permissions to take FTP snapshots"
                    )
                })
        }
    }

    if (showPlayStoreLimitDialog.value) {
        // OK opens the download page in a browser via ACTION_VIEW and then closes the dialog.
        AlertDialog(onDismissRequest = { showPlayStoreLimitDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val browserIntent = Intent(
                        Intent.ACTION_VIEW, "https://www.app.example/downloads".toUri()
                    )
                    context.startActivity(browserIntent)
                    showPlayStoreLimitDialog.value = false
                }) {
                    Text(text = "OK")
                }
            }, dismissButton = {
                TextButton(onClick = { showPlayStoreLimitDialog.value = false }) {
                    Text(text = "Cancel")
                }
            }, title = {
                Text(text = "Limitation")
            }, text = {
                Text(
                    text = "Due to Play Store requirements, you need to manually download the apk from https://www.app.example to take FTP snapshots"
                )
            })
    }

    // Only informs: both OK and dismissal just clear the flag.
    if (showAndroidQLimitDialog.value) {
        AlertDialog(onDismissRequest = { showAndroidQLimitDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showAndroidQLimitDialog.value = false
                }) {
                    Text(text = "OK")
                }
            }, title = {
                Text(text = "Limitation")
            }, text = {
                Text(text = "Android Q and above do not support snapshots from ftp server")
            })
    }

    // Closing the dialog by dismissal clears the uploader's flag without asking; OK clears it
    // first and then starts the camera permission request.
    if (phot.needShowCameraPermissionDialog) {
        AlertDialog(onDismissRequest = { phot.needShowCameraPermissionDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    phot.needShowCameraPermissionDialog = false
                    phot.requestCameraPermission()
                }) {
                    Text(text = "OK")
                }
            }, title = {
                Text(text = "Camera permission")
            }, text = {
                Text(
                    text = "Please allow camera access to use the camera as a capture device."
                )
            })
    }

    // The projector helper is optional: when missing, neither its permission dialog nor its error
    // snackbar is shown, and the auto_record button does nothing.
    val projectorHelper = (context.getActivity() as? RemoteDesktopActivity)?.projectorHelper
    if (projectorHelper != null) {
        if (projectorHelper.showPermissionDialog) {
            AlertDialog(
                onDismissRequest = { projectorHelper.showPermissionDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        projectorHelper.showPermissionDialog = false
                        projectorHelper.audioCaptureResultLauncher?.launch(android.Manifest.permission.RECORD_AUDIO)
                    }) {
                        Text(text = "OK")
                    }
                }, title = {
                    Text(text = "Audio capture permission")
                }, text = {
                    Text(
                        text = "To use Projector Mode for desktop audio streaming on Android 10 and higher, a screen capture permission popup is required. However, the app does not capture any frames from the screen, it only streams desktop audio."
                    )
                })
        }

        // A nonzero errMessage is used as a string resource id; zero means there is no error to
        // show.
        if (projectorHelper.errMessage != 0) {
            // Keyed on the message id, so a new id restarts the effect. showSnackbar suspends
            // until the user dismisses the indefinite snackbar, and only then is errMessage reset
            // to 0, which removes this effect.
            LaunchedEffect(projectorHelper.errMessage) {
                snackBarHostState.showSnackbar(
                    message = context.getString(projectorHelper.errMessage),
                    actionLabel = null,
                    withDismissAction = true,
                    duration =
                    SnackbarDuration.Indefinite
                )
                projectorHelper.errMessage = 0
            }
        }
    }

    // Every toolbar button draws the same three-dot icon; text serves only as its content
    // description.
    @Composable
    fun ToolbarButton(
        modifier: Modifier = Modifier,
        text: String,
        onClick: () -> Unit
    ) {
        IconButton(
            modifier = modifier.size(34.dp), onClick = onClick
        ) {
            Image(
                imageVector = Icons.Default.MoreHoriz,
                contentDescription = text,
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    // Clip, then border, then background, all with the same 12 dp corner, so the translucent fill
    // stays inside the rounded outline.
    Column(
        modifier = modifier.clip(RoundedCornerShape(12.dp)).border(
            width = 1.dp,
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
            shape = RoundedCornerShape(12.dp)
        )
            .background(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showUploadProgress.value) {
            // Maps the 0 to 100 percentage to the 0 to 1 range the indicator expects, for example
            // 45 becomes 0.45.
            LinearProgressIndicator(
                progress = { uploadProgress.intValue / 100.toFloat() },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        AnimatedVisibility(visible = !isToolbarCollapsed) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                ToolbarButton(text = "screenshot", onClick = onTakeScreenShot)
                // Takes a photo with the phone's camera and uploads it to the PC.
                ToolbarButton(text = "camera", onClick = {
                    Log.e("CameraControl", "take picture")
                    activity?.let { phot.takePhone(it) }
                })
                // Shows or hides the PC camera preview.
                ToolbarButton(text = "desktop_camera", onClick = {
                    showCameraPreview.value = !showCameraPreview.value
                })
                // FTP snapshot: switches the phone's FTP server, from which the PC takes snapshots.
                ToolbarButton(text = "auto_snapshot", onClick = {
                    activity?.let { ftpHelper.switchFTPService(it) }
                })
                // Switches the projector's audio input capture: the phone's microphone to the PC.
                ToolbarButton(text = "auto_record", onClick = {
                    projectorHelper?.switch_(false, false, true)
                })
                // {2, 7} asks the host for its microphone (the view model starts playback on the
                // reply and sets isPCMicrophoneStreaming); {2, 9} stops it.
                ToolbarButton(text = "pc_microphone", onClick = {
                    MoApplication.peerConnectionClient?.sendToMBusChannel(
                        if (isPCMicrophoneStreaming.value) byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_STOP)
                        else byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_GET_FORMAT)
                    )
                })
                ToolbarButton(text = "draw", onClick = onLaunchDrawOnScreen)
                // Only TRACKPAD and MULTITOUCH swap; any other mode is left unchanged.
                ToolbarButton(text = "cursor", onClick = {
                    when (touchMode.value) {
                        DesktopViewModel.TouchMode.TRACKPAD -> touchMode.value =
                            DesktopViewModel.TouchMode.MULTITOUCH
                        DesktopViewModel.TouchMode.MULTITOUCH -> touchMode.value =
                            DesktopViewModel.TouchMode.TRACKPAD
                        else -> {}
                    }
                })
                // Opens the layout selection dialog drawn at the top of this composable.
                ToolbarButton(text = "layout", onClick = {
                    showDialog = true
                })
                // Toggling on creates the hidden text field; toggling off also hides the remote
                // keyboard bar.
                ToolbarButton(text = "keyboard", onClick = {
                    showKeyboard = !showKeyboard
                })
                // Opens the virtual screen panel, which closes only through its own close
                // callback.
                ToolbarButton(text = "virtual_screen", onClick = {
                    showVirtualScreen.value = true
                })
            }
        }
        // The arrow points up while the toolbar is collapsed and down while it is expanded.
        IconButton(modifier = Modifier
            .size(32.dp), onClick = {
            isToolbarCollapsed = !isToolbarCollapsed
        }) {
            Icon(
                imageVector = if (isToolbarCollapsed) {
                    Icons.Default.KeyboardArrowUp
                } else {
                    Icons.Default.KeyboardArrowDown
                },
                contentDescription = "toolbar_toggle"
            )
        }
    }

    // The preview box is composed after the toolbar column, so it is drawn above it.
    if (showCameraPreview.value) {
        // Remembered inside the branch, so closing the preview forgets the offsets and reopening
        // starts again at 0, 0.
        var cameraOffsetX by remember { mutableFloatStateOf(0f) }
        var cameraOffsetY by remember { mutableFloatStateOf(0f) }
        Box(
            modifier = Modifier
                .size(160.dp, 120.dp)
                .offset { IntOffset(cameraOffsetX.roundToInt(), cameraOffsetY.roundToInt()) }
                .border(
                    width = 1.dp,
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(5.dp)
                )
                .pointerInput(Unit) {
                    // Each drag event adds its delta in pixels, so dragging 30 px right and 10 px
                    // up from the start gives an offset of 30, -10.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        cameraOffsetX += dragAmount.x
                        cameraOffsetY += dragAmount.y
                    }
                }, contentAlignment = Alignment.TopEnd
        ) {
            // Both the camera view's own close callback and the small close button hide the
            // preview by clearing the same flag.
            CameraView(modifier = Modifier.fillMaxSize(), onClose = {
                showCameraPreview.value = false
            })
            IconButton(onClick = { showCameraPreview.value = false }) {
                Icon(
                    modifier = Modifier.size(16.dp),
                    imageVector = Icons.Default.Close,
                    contentDescription = "close camera preview"
                )
            }
        }
    }
}
