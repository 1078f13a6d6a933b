package com.zenrimex.core.ui.projector

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.preference.PreferenceManager
import com.zenrimex.core.R
import com.zenrimex.core.getActivity

/**
 * Screen projection: choose what to capture (screen, the phone's sound, the microphone) and start
 * or stop ScreenProjectorService through [viewModel]. The choices are kept in the preferences that
 * the view model reads in onCreate.
 */
@Composable
fun ScreenProjectorScreen(
    snackBarHostState: SnackbarHostState,
    viewModel: ScreenProjectorScreenViewModel,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
) {
    val context = LocalContext.current
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    // Adding the observer replays ON_CREATE, which binds the service; ON_DESTROY unbinds it.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            val activity = context.getActivity() ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_CREATE -> viewModel.onCreate(activity)
                Lifecycle.Event.ON_DESTROY -> viewModel.onDestroy(activity)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        val disposable = ScreenProjectorLifecycleDisposable(lifecycleOwner, observer)
        onDispose { disposable.dispose() }
    }

    LaunchedEffect(viewModel.snackBarMessage) {
        viewModel.snackBarMessage?.let {
            snackBarHostState.showSnackbar(message = it)
            viewModel.onSnackBarShown()
        }
    }

    if (viewModel.showAudioPermissionDialog) {
        AlertDialog(
            onDismissRequest = { viewModel.showAudioPermissionDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.showAudioPermissionDialog = false
                        viewModel.audioCaptureResultLauncher?.launch(android.Manifest.permission.RECORD_AUDIO)
                    },
                    content = ComposableSingletonsScreenProjectorScreen.okText
                )
            },
            title = ComposableSingletonsScreenProjectorScreen.infoTitleText,
            text = ComposableSingletonsScreenProjectorScreen.microphonePermissionRequestText
        )
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CaptureSwitch(stringResource(R.string.screen), viewModel.isScreenChecked, !viewModel.isProjecting) {
            viewModel.isScreenChecked = it
            prefs.edit().putBoolean("projector_enable_screen", it).apply()
        }
        CaptureSwitch(stringResource(R.string.projector_playback_audio), viewModel.isLoopbackChecked, !viewModel.isProjecting) {
            viewModel.isLoopbackChecked = it
            prefs.edit().putBoolean("projector_enable_playback_audio", it).apply()
        }
        CaptureSwitch(stringResource(R.string.microphone), viewModel.isMicChecked, !viewModel.isProjecting) { checked ->
            val activity = context.getActivity()
            if (checked && activity != null) {
                viewModel.requestMicPermission(activity, prefs)
            } else {
                viewModel.isMicChecked = false
                prefs.edit().putBoolean("projector_enable_input_audio", false).apply()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(
                enabled = !viewModel.showProgressBar,
                onClick = { context.getActivity()?.let { viewModel.playPause(it) } }
            ) {
                Text(stringResource(if (viewModel.isProjecting) R.string.stop else R.string.start))
            }
            if (viewModel.showProgressBar) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            }
        }
    }
}

@Composable
private fun CaptureSwitch(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, enabled = enabled, onCheckedChange = onCheckedChange)
    }
}
