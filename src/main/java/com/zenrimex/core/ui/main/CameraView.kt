package com.zenrimex.core.ui.main

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * Shows the PC's camera stream: the H.264 units from the host are decoded by [CameraViewModel]
 * into a texture view, which can be zoomed and panned. The stream starts once the view's surface
 * exists and stops when this leaves composition. [updateBitmap] is accepted for the callers that
 * pass it; the screen hands no bitmap back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraView(
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    updateBitmap: (Bitmap) -> Unit = {},
    viewModel: CameraViewModel = viewModel(),
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val snackBarHostState = remember { SnackbarHostState() }

    DisposableEffect(viewModel) {
        viewModel.onCreate(context)
        val cameraDisposable = CameraDisposable(viewModel)
        onDispose { cameraDisposable.dispose() }
    }

    LaunchedEffect(viewModel.errorMessage) {
        if (viewModel.errorMessage != 0) {
            showCameraLaunchFailed(snackBarHostState, context)
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.video)) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.toggleRemoteMicrophone() }) {
                        Icon(
                            if (viewModel.isPCMicrophoneStreaming) Icons.Filled.Mic else Icons.Filled.MicOff,
                            stringResource(R.string.microphone)
                        )
                    }
                    IconButton(onClick = {
                        viewModel.takeScreenshot(context) { message ->
                            scope.launch { snackBarHostState.showSnackbar(message) }
                        }
                    }) {
                        Icon(Icons.Filled.PhotoCamera, stringResource(R.string.photo))
                    }
                }
            )
        },
        bottomBar = {
            AnimatedVisibility(
                visible = MoApplication.connectedHost?.isAuthenticated == true && !MoApplication.user.isPremium
            ) {
                com.zenrimex.core.BannerAdView()
            }
        },
        snackbarHost = { SnackbarHost(snackBarHostState) },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged {
                    viewModel.containerWidth = it.width.toFloat()
                    viewModel.containerHeight = it.height.toFloat()
                    viewModel.resizeVideoView()
                }
                .pointerInput(Unit, TransformGestureHandler(viewModel))
                .pointerInput(Unit, TapGestureHandler(viewModel)),
        ) {
            val textureListener = remember(viewModel) { CameraTextureListener(viewModel) }
            VideoView(
                modifier = Modifier
                    .offset { IntOffset(viewModel.videoViewX.toInt(), viewModel.videoViewY.toInt()) }
                    .size(
                        with(density) { viewModel.videoViewWidth.toDp() },
                        with(density) { viewModel.videoViewHeight.toDp() }
                    )
                    .graphicsLayer {
                        scaleX = viewModel.zoomScale
                        scaleY = viewModel.zoomScale
                        translationX = viewModel.zoomOffsetX
                        translationY = viewModel.zoomOffsetY
                    },
                surfaceTextureListener = textureListener,
                onCreateRawView = { viewModel.videoTextureViewWeakReference = WeakReference(it) }
            )

            AnimatedVisibility(
                visible = !viewModel.isStreamActive && viewModel.errorMessage == 0,
                modifier = Modifier.align(Alignment.Center)
            ) {
                CameraConnectingOverlay()
            }

            if (viewModel.errorMessage != 0) {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(stringResource(viewModel.errorMessage), color = Color.White)
                    Button(onClick = onClose) {
                        Text(stringResource(R.string.close))
                    }
                }
            }
        }
    }
}

/**
 * Shown over the video area until the host reports that the camera stream has started.
 */
@Composable
fun CameraConnectingOverlay(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CircularProgressIndicator()
        Text(
            stringResource(R.string.connecting),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
