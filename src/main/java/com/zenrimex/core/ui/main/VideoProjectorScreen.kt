/*
 * Builds the remote-control screen for a projected video: a preview image, title, seek slider,
 * time labels and three rows of controls, all read from VideoProjectorViewModel so Compose redraws
 * them as that state changes. The slider and the first two buttons of the middle row pack small
 * byte commands and send them on the IO dispatcher through the UDP connection held by
 * VideoProjectorService. The volume buttons go through the view model's consumerDevice instead.
 * The view model is set up when the screen enters composition and cleaned up when it leaves, and
 * the stop button stops the service before finishing the hosting activity.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.getActivity
import com.zenrimex.core.R
import com.zenrimex.core.ui.projector.VideoProjectorService
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.utilities.HelperClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Callers supply only onNavBack; the view model and lifecycle owner default to the screen's own,
 * so tests or previews can pass their own.
 */
@Composable
fun VideoProjectorScreen(
    viewModel: VideoProjectorViewModel = viewModel(),
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    onNavBack: () -> Unit
) {
    // Remembered so the same snackbar host survives recomposition instead of being recreated on
    // every redraw.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Scope tied to this composition, so launched sends and the stop sequence are cancelled if the
    // screen leaves composition mid-flight.
    val scope = rememberCoroutineScope()

    // Keyed on lifecycleOwner: cleanUp runs on leaving composition, and if the owner changes,
    // cleanUp runs for the old key and init runs again, keeping init and cleanUp paired one to
    // one.
    DisposableEffect(lifecycleOwner) {
        viewModel.init(context)
        onDispose {
            viewModel.cleanUp(context)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$VideoProjectorActivityKt`.videoProjectorTitleText,
                navigationIcon = {
                    IconButton(
                        onClick = onNavBack,
                        content = `ComposableSingletons$VideoProjectorActivityKt`.backIcon
                    )
                }
            )
        },
        bottomBar = `ComposableSingletons$VideoProjectorActivityKt`.bannerBottomBar,
        snackbarHost = {
            SnackbarHost(snackbarHostState)
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.padding(innerPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // preview is read twice, once for the check and again with !!, so this relies on it
            // not turning null between the two reads within one composition.
            if (viewModel.preview != null) {
                Image(
                    bitmap = viewModel.preview!!,
                    contentDescription = "Video Preview"
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.app_logo),
                    contentDescription = "Video Preview"
                )
            }


            Text(
                text = viewModel.title,
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.titleLarge
            )

            // While pts equals -1 the slider is pinned at 0 and drags do nothing, so no seek
            // command can be sent until the view model reports a real position.
            if (viewModel.pts == -1f) {
                Slider(
                    value = 0f,
                    onValueChange = {

                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    valueRange = 0f..viewModel.duration.toFloat(),
                    steps = 0
                )
            } else {
                // value stays bound to viewModel.pts, so the thumb only moves when the view model
                // updates pts; dragging just sends commands.
                Slider(
                    value = viewModel.pts,
                    onValueChange = {
                        if (VideoProjectorService.networkMediaCenterUDP != null) {
                            // onValueChange fires on every drag movement, so each movement
                            // launches its own send rather than one send on release.
                            scope.launch(Dispatchers.IO) {
                                val cmdNum = 1
                                // Converts the slider value to a whole percent of duration: with
                                // it = 30 and duration = 120, 30 / 120 * 100 = 25.0, sent as 25.
                                val posPercent = (it / viewModel.duration * 100).toInt()
                                val sendBuffer = ByteArray(6)
                                // For cmdNum values below 256 the high byte is always 0; byte 1
                                // carries the command and posPercent is written from offset 2 into
                                // the six-byte buffer.
                                sendBuffer[0] = ((cmdNum shr 8).toByte())
                                sendBuffer[1] = (1.toByte())
                                HelperClass.intToByteArray(posPercent, sendBuffer, 2)
                                // The safe call matters because the connection is checked on the
                                // main thread but used later on IO, and may be cleared in between.
                                VideoProjectorService.networkMediaCenterUDP?.send(sendBuffer)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    valueRange = 0f..viewModel.duration.toFloat(),
                    steps = 0
                )
            }


            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Both labels format the same units the slider range uses, so the left label
                // tracks pts and the right one the full duration.
                Text(
                    text = HelperClass.formatTimeSpan(viewModel.pts.toInt()),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = HelperClass.formatTimeSpan(viewModel.duration),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each button sends a two-byte command, high byte then low byte of cmdNum,
                // checking for a connection first and skipping the send entirely if there is none.
                IconButton(onClick = {
                    if (VideoProjectorService.networkMediaCenterUDP != null) {
                        scope.launch(Dispatchers.IO) {
                            val cmdNum = 3
                            val sendBuffer = ByteArray(2)
                            sendBuffer[0] = ((cmdNum shr 8).toByte())
                            sendBuffer[1] = (cmdNum.toByte())
                            VideoProjectorService.networkMediaCenterUDP?.send(sendBuffer)
                        }
                    }
                }) {
                    `ComposableSingletons$VideoProjectorActivityKt`.resizeIcon()
                }
                IconButton(onClick = {
                    if (VideoProjectorService.networkMediaCenterUDP != null) {
                        scope.launch(Dispatchers.IO) {
                            val cmdNum = 2
                            val sendBuffer = ByteArray(2)
                            sendBuffer[0] = ((cmdNum shr 8).toByte())
                            sendBuffer[1] = (cmdNum.toByte())
                            VideoProjectorService.networkMediaCenterUDP?.send(sendBuffer)
                        }
                    }
                }) {
                    `ComposableSingletons$VideoProjectorActivityKt`.playPauseIcon()
                }
                // Works even without a UDP connection: the service is stopped off the main thread,
                // then finish is posted back to Main because activity calls must run there.
                IconButton(onClick = {
                    scope.launch(Dispatchers.Default) {
                        val intent = Intent(context, VideoProjectorService::class.java)
                        // If the context is not inside an activity, getActivity's result is null,
                        // the safe call skips finish, and only the service is stopped.
                        context.stopService(intent)
                        withContext(Dispatchers.Main) {
                            (context.getActivity())?.finish()
                        }

                    }
                }) {
                    `ComposableSingletons$VideoProjectorActivityKt`.stopIcon()
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Volume controls never touch the UDP connection, so they stay active whether or
                // not networkMediaCenterUDP is set.
                IconButton(onClick = {
                    viewModel.consumerDevice.mute()
                }) {
                    `ComposableSingletons$VideoProjectorActivityKt`.volumeOffIcon()
                }
                // Each press calls volumeDown twice in order, first with true and then with false,
                // synchronously on the main thread inside the click.
                IconButton(onClick = {
                    viewModel.consumerDevice.volumeDown(true)
                    viewModel.consumerDevice.volumeDown(false)
                }) {
                    `ComposableSingletons$VideoProjectorActivityKt`.volumeDownIcon()
                }
                IconButton(onClick = {
                    viewModel.consumerDevice.volumeUp(true)
                    viewModel.consumerDevice.volumeUp(false)
                }) {
                    `ComposableSingletons$VideoProjectorActivityKt`.volumeUpIcon()
                }
            }
        }
    }
}

/**
 * Renders only the theme wrapper with no content, so the preview pane shows an empty background
 * rather than this screen.
 */
@Preview(showBackground = true)
@Composable
fun VideoProjectorScreenPreview() {
    PCRemoteAndroidTheme {
    }
}
