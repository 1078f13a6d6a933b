/*
 * Provides the toolbar actions and arrow indicator for the remote desktop screen, plus a themed
 * preview of the toolbar. Every action helper first clears the shared toolbarShown flag and then
 * does its own work: taking a photo, switching the projector, sending an audio request over the
 * MBus channel, or switching the FTP service. ToolbarVisibilityContent reads that same flag, so
 * clearing it makes the arrow icons recompose.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilitytools.FTPHelper

/**
 * Writing through the MutableState, rather than a copy, is what lets composables that read it
 * recompose.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPanelShown(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

/**
 * The flag is cleared before the callback runs, so the toolbar is hidden even if the callback
 * throws.
 */
private fun hideThenInvoke(
    function: () -> Unit,
    toolbarShown: MutableState<Boolean>
) {
    setFlag(toolbarShown, false)
    function.invoke()
}

private fun takePhotoFromPhone(
    context: Context,
    uploader: PhotoUploader,
    toolbarShown: MutableState<Boolean>
) {
    // If the context resolves to no activity, nothing happens and the toolbar stays shown.
    context.getActivity()?.let { activity ->
        setFlag(toolbarShown, false)
        uploader.takePhone(activity)
    }
}

private fun hideAndSwitchProjector(
    context: Context,
    toolbarShown: MutableState<Boolean>
) {
    // The toolbar hides even when the activity is not a RemoteDesktopActivity or has no
    // projectorHelper; in that case the switch call is skipped.
    setFlag(toolbarShown, false)
    (context.getActivity() as? RemoteDesktopActivity)?.projectorHelper?.switch_(false, false, true)
}

// Sends {2, 9} over the MBus channel while the mode is on, {2, 7} otherwise
private fun hideAndSendMbusCommand(
    mbusMode: MutableState<Boolean>,
    toolbarShown: MutableState<Boolean>
) {
    setFlag(toolbarShown, false)
    // The mode flag only chooses the second byte; the first byte is always RTC_RQ_AUDIO. If
    // peerConnectionClient is null, the request is dropped silently.
    if (mbusMode.value) {
        val bs = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_STOP)
        MoApplication.peerConnectionClient?.sendToMBusChannel(bs)
    } else {
        val bs = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_MICROPHONE_GET_FORMAT)
        MoApplication.peerConnectionClient?.sendToMBusChannel(bs)
    }
}

private fun hideAndSwitchFtp(
    context: Context,
    toolbarShown: MutableState<Boolean>,
    ftpMode: MutableState<Boolean>,
    ftpHelper: FTPHelper,
) {
    setFlag(toolbarShown, false)
    // ftpMode is set to true before the activity check, so it stays true even when
    // switchFTPService never runs.
    setPanelShown(ftpMode, true)
    context.getActivity()?.let {
        if (it is RemoteDesktopActivity) {
            ftpHelper.switchFTPService(it)
        }
    }
}

// Shows one of two arrow icons depending on whether the panel is shown
@Composable
private fun ColumnScope.ToolbarVisibilityContent(toolbarShown: MutableState<Boolean>) {
    // The two visibility conditions are complementary, so exactly one arrow is shown: expand-left
    // while the panel is shown, expand-right otherwise.
    AnimatedVisibility(visible = isPanelShown(toolbarShown)) {
        Icon(modifier = Modifier
            .width(60.dp)
            .height(100.dp),
            painter = painterResource(id = R.drawable.ic_expand_left), contentDescription = "")
    }

    AnimatedVisibility(visible = !isPanelShown(toolbarShown)) {
        Icon(modifier = Modifier
            .width(60.dp)
            .height(100.dp),
            painter = painterResource(id = R.drawable.ic_expand_right), contentDescription = "") }
}

@Composable
fun RemoteDesktopToolbarPreView() {
    PCRemoteAndroidTheme {
        // The arguments are positional, so they must follow RemoteDesktopToolbarView's parameter
        // order; no-op lambdas and remembered defaults let it render without an activity or
        // network.
        RemoteDesktopToolbarView(
            remember { mutableStateOf(DesktopViewModel.TouchMode.TRACKPAD) },
            remember { SnackbarHostState() },
            remember { mutableStateOf(null) },
            remember { mutableStateListOf() },
            Modifier,
            remember { mutableStateOf(0) },
            {},
            remember { mutableStateOf(false) },
            {},
            {},
            {},
            {},
        )
    }
}
