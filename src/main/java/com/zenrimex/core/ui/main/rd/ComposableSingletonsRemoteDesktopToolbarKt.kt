/*
 * Defines ready-made composable lambdas that draw the labels, titles and icons for the remote
 * desktop toolbar and its dialogs. Each lambda is a val on a singleton object, so the same
 * instance is passed to every caller. Each one resolves its string or drawable resource only when
 * it composes. Lambdas with a RowScope receiver fit button content slots, and the plain ones fit
 * title, text and icon slots. One label chooses its color from FTPServerService.isRunning, and the
 * last lambda renders RemoteDesktopToolbarView with its own remembered state and empty callbacks.
 */
package com.zenrimex.core.ui.main.rd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.DesktopViewModel
import com.zenrimex.core.ui.main.RemoteDesktopToolbarView
import com.zenrimex.utilitytools.FTPServerService

/**
 * Composable lambdas shared by the remote desktop toolbar.
 */
object ComposableSingletonsRemoteDesktopToolbarKt {

    /**
     * The RowScope receiver matches the content parameter of Material3 buttons, so this can be
     * passed straight in as a button's content.
     */
    val goButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.go))
    }

    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * A receiver-less lambda fits slots such as AlertDialog's title or text, which take a plain
     * composable.
     */
    val infoText: @Composable () -> Unit = {
        Text(stringResource(R.string.info))
    }

    /**
     * The text is looked up when this composes rather than when the object is created, so it
     * follows the configuration current at that moment.
     */
    val dataCablePermissionRequestText: @Composable () -> Unit = {
        Text(stringResource(R.string.data_cable_permission_request))
    }

    /**
     * Shows the same label as goButton, as a separate val that callers can reference on its own.
     */
    val goButton2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.go))
    }

    val cancelButton2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val infoText2: @Composable () -> Unit = {
        Text(stringResource(R.string.info))
    }

    val dataCablePermissionRequestText2: @Composable () -> Unit = {
        Text(stringResource(R.string.data_cable_permission_request))
    }

    /**
     * Used as a button's content, like goButton and goButton2.
     */
    val goButton3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.go))
    }

    val cancelButton3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    val infoText3: @Composable () -> Unit = {
        Text(stringResource(R.string.info))
    }

    /**
     * A receiver-less lambda, so it fits a dialog text slot, as the other message texts do.
     */
    val androidPlayStoreIssueText: @Composable () -> Unit = {
        Text(stringResource(R.string.android_play_store_issue))
    }

    /**
     * Shows the button_ok string and, like the other RowScope lambdas, fits a button content slot.
     */
    val okButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_ok))
    }

    val infoText4: @Composable () -> Unit = {
        Text(stringResource(R.string.info))
    }

    val androidQIssueText: @Composable () -> Unit = {
        Text(stringResource(R.string.android_q_issue))
    }

    val okButton2: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_ok))
    }

    val msTitleProjectorText: @Composable () -> Unit = {
        Text(stringResource(R.string.ms_title_projector))
    }

    val takePhotoPermissionRequestText: @Composable () -> Unit = {
        Text(stringResource(R.string.take_photo_permission_request))
    }

    val msTitleProjectorText2: @Composable () -> Unit = {
        Text(stringResource(R.string.ms_title_projector))
    }

    val microphonePermissionRequestText: @Composable () -> Unit = {
        Text(stringResource(R.string.microphone_permission_request))
    }

    val okButton3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.button_ok))
    }

    val mouseText: @Composable () -> Unit = {
        Text(stringResource(R.string.mouse))
    }

    /**
     * A null contentDescription makes accessibility services skip this icon, so any spoken label
     * has to come from the text composed beside it.
     */
    val cursorIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.cursor),
            contentDescription = null
        )
    }

    val multiTouchText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.multi_touch))
    }

    /**
     * The size is set here at 24dp, while the other icons leave sizing to Icon's defaults.
     */
    val multiTouchIcon: @Composable () -> Unit = {
        Icon(
            modifier = Modifier.size(24.dp),
            painter = painterResource(R.drawable.multi_touch),
            contentDescription = null
        )
    }

    /**
     * Unlike cursorIcon, this icon carries its own spoken description.
     */
    val keyboardIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_keyboard_white_36px),
            contentDescription = stringResource(R.string.keyboard)
        )
    }

    val layoutsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.layout_selected),
            contentDescription = stringResource(R.string.layouts)
        )
    }

    val virtualMonitorsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_multi_monitor_multi_monitor_interface),
            contentDescription = stringResource(R.string.virtual_monitors)
        )
    }

    val moreIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.more)
        )
    }

    /**
     * Joins two strings with a spaced hyphen, giving text of the form "<drawing> -
     * <not_available_in_remote>".
     */
    val drawingNotAvailableText: @Composable () -> Unit = {
        Text(stringResource(R.string.drawing) + " - " + stringResource(R.string.not_available_in_remote))
    }

    val blackboardIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.blackboard), contentDescription = null)
    }

    val drawingText: @Composable () -> Unit = { Text(text = stringResource(R.string.drawing)) }

    /**
     * Draws the same blackboard drawable as blackboardIcon, also with no content description.
     */
    val blackboardIcon2: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.blackboard), contentDescription = null)
    }

    val screenShotText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.screen_shot))
    }

    val screenShotIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_screen_shot),
            contentDescription = stringResource(R.string.screen_shot)
        )
    }

    val remoteCameraText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.remote_camera))
    }

    val remoteCameraIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.baseline_videocam_24),
            contentDescription = stringResource(R.string.remote_camera)
        )
    }

    /**
     * Shows the take_photo string, and takePhotoIcon uses that same string as its content
     * description.
     */
    val takePhotoText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.take_photo))
    }

    val takePhotoIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_menu_camera),
            contentDescription = stringResource(R.string.take_photo)
        )
    }

    val taskManagerText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.task_manager))
    }

    val deviceManagerText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.device_manager))
    }

    /**
     * Builds its label the same way as drawingNotAvailableText, with the data cable title in front
     * of the hyphen.
     */
    val msTitleDataCableNotAvailableText: @Composable () -> Unit = {
        Text(stringResource(R.string.ms_title_datacable) + " - " + stringResource(R.string.not_available_in_remote))
    }

    /**
     * The branch is chosen each time this composes, so the color follows
     * FTPServerService.isRunning as it is at that moment. A later change shows only after a
     * recomposition, unless that property is itself state that Compose observes.
     */
    val dataCableText: @Composable () -> Unit = {
        if (FTPServerService.isRunning) {
            // The theme's primary color marks the entry while the service reports it is running.
            Text(
                text = stringResource(R.string.ms_title_datacable),
                color = MaterialTheme.colorScheme.primary
            )
        } else {
            Text(text = stringResource(R.string.ms_title_datacable))
        }
    }

    /**
     * Renders the toolbar with placeholder inputs: MULTITOUCH mode, a null keyboard height, an
     * empty monitor list, monitor index 1, the microphone off and callbacks that do nothing. Every
     * state holder is remembered inside this lambda, so it lives only as long as this call site
     * stays in the composition.
     */
    val remoteDesktopToolbarLambda: @Composable () -> Unit = {
        RemoteDesktopToolbarView(
            touchMode = remember { mutableStateOf(DesktopViewModel.TouchMode.MULTITOUCH) },
            snackBarHostState = remember { SnackbarHostState() },
            keyboardHeight = remember { mutableStateOf(null) },
            monitorList = remember { mutableStateListOf() },
            currentMonitorIndex = remember { mutableIntStateOf(1) },
            onLayoutSelected = {},
            isPCMicrophoneStreaming = remember {
                // Wrapping this in remember keeps the same MutableState across recompositions.
                // Without it, each recomposition would make a new state set back to false.
                mutableStateOf(false)
            },
            onMonitorAdd = {},
            onMonitorRemove = {},
            onLaunchDrawOnScreen = {},
            onTakeScreenShot = {},
        )
    }
}
