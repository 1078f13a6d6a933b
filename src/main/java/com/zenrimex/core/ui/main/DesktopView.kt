/*
 * Shows the remote desktop video stream and routes touch, stylus, back-press and lifecycle events
 * to DesktopViewModel. Three remembered flags (isDrawing, selectedLayout, showExitDialog) decide
 * which overlay is shown: the drawing view, a control layout, the toolbar, or the exit dialog. The
 * outer box's measured size is passed to the view model, and resizeVideoView then sets the size,
 * scale, translation and cursor values that place VideoView. VideoView wraps a VideoTextureView in
 * an AndroidView and hands the raw view back, so the view model keeps only a weak reference to it.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutInfo
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.rd.launchDrawOnScreen
import com.zenrimex.core.ui.theme.PCRemoteAndroidTheme
import com.zenrimex.utilities.HelperClass
import java.lang.ref.WeakReference
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * context, lifecycleOwner and density default to the composition locals, so a caller or test can
 * pass its own instead.
 */
@Composable
fun DesktopView(
    modifier: Modifier = Modifier,
    snackBarHostState: SnackbarHostState,
    context: Context = LocalContext.current,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
    density: Density = LocalDensity.current,
    viewModel: DesktopViewModel = viewModel()) {
    // Coroutines started from this scope are tied to the composition. These are the draw-on-screen
    // event loop and the screenshot snackbar.
    val scope = rememberCoroutineScope()

    // The effect is keyed on lifecycleOwner, so if the owner changes the observer is removed from
    // the old lifecycle and added to the new one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only ON_CREATE and ON_DESTROY are forwarded. A newly added observer is replayed
                // the events up to the lifecycle's current state, so onCreate still runs when the
                // owner was already created.
                Lifecycle.Event.ON_CREATE -> viewModel.onCreate(context)

                Lifecycle.Event.ON_DESTROY -> viewModel.onDestroy()

                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from calling into this viewModel
        // and context after the screen leaves composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // snackbar
    LaunchedEffect(viewModel.snackBarMessage) {
        // The effect restarts for each new message. showSnackbar suspends until the snackbar is
        // dismissed, so onSnackBarShown runs only after the message has been displayed.
        viewModel.snackBarMessage?.let { message ->
            snackBarHostState.showSnackbar(message)
            viewModel.onSnackBarShown()
        }
    }


        // These flags use remember, so they survive recomposition but are reset when the
        // composition is recreated.
        val showExitDialog = remember { mutableStateOf(false) }
        val selectedLayout = remember  { mutableStateOf<LayoutInfo?>(null) }
        val isDrawing = remember  { mutableStateOf(false) }

            // Each back press undoes one level, in order: first it leaves drawing mode, then it
            // closes the selected layout, and only then does it ask to quit.
            BackHandler {
                when {
                    isDrawing.value -> {
                        isDrawing.value = false
                        // The DrawOnScreen is destroyed before the reference is cleared, so the
                        // next launch from the toolbar builds a fresh instance.
                        viewModel.drawOnScreen?.destroy()
                        viewModel.drawOnScreen = null
                    }

                    selectedLayout.value != null -> {
                        selectedLayout.value = null
                    }

                    else -> {
                        showExitDialog.value = true
                    }
                }
            }




        // Last measured size of the outer box. It starts at 0, so the first positive measurement
        // always triggers resizeVideoView.
        val rootWidth = remember { mutableIntStateOf(0) }
        val rootHeight = remember { mutableIntStateOf(0) }


        // if not connected to PC
            if (MoApplication.connectedHost == null ||
                !MoApplication.connectedHost!!.isAuthenticated
            ) {
                // This dialog has an empty onDismissRequest, so it cannot be dismissed. The only
                // way out is OK, which saves a preview screenshot and quits.
                AlertDialog(
                    onDismissRequest = { },
                    confirmButton = {
                        TextButton(onClick = {
                            viewModel.saveScreenshotToPreview(context)
                            viewModel.quit(context)
                        }) {
                            Text(stringResource(R.string.ok))
                        }
                    },
                    title = {
                        Text(stringResource(R.string.warning))
                    },
                    text = {
                        Text(stringResource(R.string.connection_lost))
                    })

            }

            // Confirming the quit saves a preview screenshot before quitting, the same as the
            // connection-lost path.
            if (showExitDialog.value) {
                AlertDialog(
                    onDismissRequest = { showExitDialog.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            viewModel.saveScreenshotToPreview(context)
                            viewModel.quit(context)
                        }) {
                            Text(stringResource(R.string.yes))
                        }
                    }, dismissButton = {
                        TextButton(onClick = { showExitDialog.value = false }) {
                            Text(stringResource(R.string.no))
                        }
                    },
                    title = {
                        Text(stringResource(R.string.quit))
                    },
                    text = {
                        Text(stringResource(R.string.quit_remote_desktop))
                    }
                )
            }

            // Unlike the other dialogs, this OK quits without saving a screenshot. Dismissing it
            // only clears the flag.
            if (viewModel.launchedByTheOther) {
                AlertDialog(
                    onDismissRequest = { viewModel.launchedByTheOther = false },
                    confirmButton = {
                        TextButton(onClick = {
                            viewModel.quit(context)
                        }) {
                            Text(stringResource(R.string.ok))
                        }
                    },
                    title = {
                        Text(stringResource(R.string.warning))
                    },
                    text = {
                        Text(stringResource(R.string.launched_by_other))
                    }
                )
            }

            Box(
                modifier = modifier,
                contentAlignment = Alignment.TopCenter
            ) {

                // The view model holds the video size in pixels. It is converted to dp here
                // because the width and height modifiers take dp.
                val videoViewWidth = with(density) { viewModel.videoViewWidth.toDp() }
                val videoViewHeight = with(density) { viewModel.videoViewHeight.toDp() }

                // This filter sees every touch on the whole area. Returning false lets the event
                // continue to the video view's own filter, while returning true claims it for
                // trackpad handling.
                Box(modifier = Modifier
                    .fillMaxSize()
                    .pointerInteropFilter { touchEvent ->
                        if (isDrawing.value) {
                            return@pointerInteropFilter false
                        }
                        // Only the first pointer's tool type is checked, so a multi-pointer event
                        // is classified by pointer 0.
                        val toolType = touchEvent.getToolType(0)
                        if (toolType != MotionEvent.TOOL_TYPE_STYLUS && toolType != MotionEvent.TOOL_TYPE_ERASER) {
                            // A finger touch ends pen mode and restores the mode saved when the
                            // stylus first appeared.
                            if (viewModel.touchMode.value == DesktopViewModel.TouchMode.PEN)
                                viewModel.restoreTouchMode()

                            if(viewModel.touchMode.value == DesktopViewModel.TouchMode.TRACKPAD){
                                // The scale detector sees every event, but the trackpad detector
                                // runs only while no pinch is active, so a pinch is not also read
                                // as cursor movement. isScaling is cleared on ACTION_UP so the
                                // next gesture starts fresh.
                                viewModel.scaleGestureDetector?.onTouchEvent(touchEvent)
                                if (!viewModel.isScaling) {
                                    viewModel.mTouchPadGestureDetector?.dispatchTouchEvent(touchEvent)
                                }
                                if (touchEvent.actionMasked == MotionEvent.ACTION_UP) {
                                    viewModel.isScaling = false
                                }
                                return@pointerInteropFilter true
                            }
                            return@pointerInteropFilter false
                        }

                        // stylus or eraser: switch to pen mode, remembering the previous mode
                        if (viewModel.previousTouchMode == null) {
                            viewModel.previousTouchMode = viewModel.touchMode.value
                            viewModel.touchMode.value = DesktopViewModel.TouchMode.PEN
                        }

                        return@pointerInteropFilter false
                    }
                    .onGloballyPositioned { coordinates ->
                        val width = coordinates.size.width
                        val height = coordinates.size.height
                        // Zero sizes during early layout are ignored, and an unchanged size does
                        // not resize again. For example, a repeat 1080x2200 report after the first
                        // one does nothing.
                        if (width > 0 && height > 0) {
                            if (width != rootWidth.intValue || height != rootHeight.intValue) {
                                rootWidth.intValue = width
                                rootHeight.intValue = height
                                viewModel.containerWidth = width.toFloat()
                                viewModel.containerHeight = height.toFloat()
                                viewModel.resizeVideoView()
                            }
                        }
                    },
                    contentAlignment = Alignment.TopStart) {
                    // transformOrigin is the cursor position as a fraction of the video size, so
                    // scaling zooms around the cursor. For example, cursorPosX 480 on a
                    // 960-pixel-wide view gives an origin of 0.5.
                    VideoView(
                        modifier = Modifier
                            .width(videoViewWidth)
                            .height(videoViewHeight)
                            .graphicsLayer(
                                scaleX = viewModel.videoViewScale,
                                scaleY = viewModel.videoViewScale,
                                translationX = viewModel.videoViewX,
                                translationY = viewModel.videoViewY,
                                transformOrigin = TransformOrigin(
                                    viewModel.cursorPosX / viewModel.videoViewWidth,
                                    viewModel.cursorPosY / viewModel.videoViewHeight
                                )
                            )
                            .pointerInteropFilter { event ->
                                if (isDrawing.value)
                                    // In drawing mode every event goes to drawingTouchEvent.
                                    // Otherwise the event is routed by touch mode, and TRACKPAD
                                    // does nothing here because the outer filter already consumed
                                    // those events. This filter always returns true.
                                    viewModel.drawingTouchEvent(event)
                                else {
                                    Log.e("ds", "video view touch ${event.action}")
                                    when (viewModel.touchMode.value) {
                                        DesktopViewModel.TouchMode.MULTITOUCH -> viewModel.multiTouchModeEvent(event)
                                        DesktopViewModel.TouchMode.PEN -> viewModel.penModeEvent(event)
                                        DesktopViewModel.TouchMode.TRACKPAD -> {}
                                    }
                                }
                                true
                            },
                        surfaceTextureListener = DesktopSurfaceTextureListener(viewModel, context),
                        onCreateRawView = {
                            viewModel.videoTextureViewWeakReference = WeakReference(it)
                        }
                    )

                    // The local cursor image is drawn only in trackpad mode, when showCursor is
                    // set and a cursor bitmap exists.
                    if (viewModel.touchMode.value == DesktopViewModel.TouchMode.TRACKPAD && viewModel.showCursor) {
                        viewModel.cursorImage?.let {
                            with(density) {
                                Image(
                                    bitmap = it.asImageBitmap(),
                                    contentDescription = "Cursor",
                                    modifier = Modifier
                                        .offset(
                                            (viewModel.videoViewX + viewModel.cursorPosX - viewModel.cursorHotspotX * HelperClass.dip2px(
                                                32f
                                            )).toDp(),
                                            (viewModel.videoViewY + viewModel.cursorPosY - viewModel.cursorHotspotY * HelperClass.dip2px(
                                                32f
                                            )).toDp()
                                        )
                                        .width(32.dp)
                                        .height(32.dp)
                                )
                            }
                        }
                    }
                }

                    // The spinner is aligned to the center of the outer box, over the video.
                    if (viewModel.showProgressBar) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }

                    // selectedLayout 渲染
                    if (selectedLayout.value != null) {

                        val selectedLayoutInfo = selectedLayout.value as LayoutInfo
                        // The layout alpha is read from the default preferences inside the
                        // graphics layer block, with 0.5 used when no value is stored.
                        val sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context)


                        // selected ratio layout view container
                        MCRatioViewContainer(
                            layoutFilePath = LayoutParser.getLayoutFolderPath(context) + selectedLayoutInfo.sha1,
                            modifier = Modifier.graphicsLayer {
                                this.alpha = sharedPreferences.getFloat("layout_alpha", 0.5f)
                            },
                        )

                    } else {
                        // 拖动
                        if (!isDrawing.value) {
                            // x is the toolbar's horizontal offset from its centered position,
                            // because the parent box aligns it TopCenter. width is the toolbar's
                            // measured width.
                            val x = remember { mutableFloatStateOf(0f) }
                            val width = remember { mutableFloatStateOf(0f) }
                            val densityLocal = LocalDensity.current
                            val configuration = LocalConfiguration.current
                            val screenWidth =
                                with(densityLocal) { configuration.screenWidthDp.dp.toPx() }
                            // leftEdge is x plus half the toolbar width. Adding half the screen
                            // width gives the toolbar's right edge on screen.
                            val leftEdge = x.floatValue + width.floatValue * 0.5f

                            // keep the toolbar inside the screen horizontally
                            if (leftEdge + screenWidth * 0.5f > screenWidth) {
                                x.floatValue = screenWidth * 0.5f - width.floatValue * 0.5f
                            }
                            // This mirrors the check above for the left edge. In the same example,
                            // x is clamped to at least -300, which keeps the left edge at 0.
                            if (screenWidth * 0.5 + x.floatValue - width.floatValue * 0.5 < 0) {
                                x.floatValue = width.floatValue * 0.5f - screenWidth * 0.5f
                            }


                            // The toolbar is composed only when no layout is selected and drawing
                            // is off.
                            RemoteDesktopToolbarView(
                                touchMode = viewModel.touchMode,
                                snackBarHostState = snackBarHostState,
                                keyboardHeight = viewModel.keyboardHeight,
                                monitorList = viewModel.monitorMetaList,
                                modifier = Modifier
                                    .onGloballyPositioned { layoutCoordinates ->
                                        width.floatValue =
                                            layoutCoordinates.size.width.toFloat()
                                    }
                                    .offset { IntOffset((x.floatValue.roundToInt()), 0) }
                                    .draggable(
                                        orientation = Orientation.Horizontal,
                                        state = rememberDraggableState { delta ->
                                            x.floatValue += delta
                                        },
                                    ),
                                currentMonitorIndex = viewModel.monitorIndex,
                                onLayoutSelected = {
                                    selectedLayout.value = it
                                },
                                isPCMicrophoneStreaming = viewModel.isPCMicrophoneStreaming,
                                onMonitorAdd = {
                                    viewModel.shouldSwitchToLatestDisplay = true
                                },
                                onMonitorRemove = {
                                    viewModel.shouldSwitchToPrimaryDisplay = true
                                },
                                onLaunchDrawOnScreen = {
                                    viewModel.drawOnScreen = DrawOnScreen()
                                    launchDrawOnScreen(viewModel)
                                    scope.launch(Dispatchers.IO) {
                                        // The drawing event loop runs on the IO dispatcher in the
                                        // composition scope. It is started after
                                        // launchDrawOnScreen and before isDrawing is set.
                                        viewModel.drawOnScreen?.runEventLoop()
                                    }
                                    isDrawing.value = true
                                },
                                onTakeScreenShot = {
                                    viewModel.takeScreenshot(context) {
                                        // showSnackbar is a suspend function, so the screenshot
                                        // result is shown through a coroutine in the composition
                                        // scope.
                                        scope.launch {
                                            snackBarHostState.showSnackbar(it)
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // 画屏
                    if (isDrawing.value)
                        // The drawing overlay appears only when isDrawing is set and a
                        // DrawOnScreen instance exists. Its close button undoes drawing the same
                        // way the back handler does.
                        viewModel.drawOnScreen?.let {
                            DrawOnScreenView(
                                onClickClose = {
                                    isDrawing.value = false
                                    viewModel.drawOnScreen?.destroy()
                                    viewModel.drawOnScreen = null
                                },
                                drawOnScreen = it
                            )
                        }

        }
}

/**
 * Bridges the VideoTextureView into Compose. Size and transforms come from the modifier, and the
 * frames arrive through the surface texture listener.
 */
@Composable
fun VideoView(
    modifier: Modifier = Modifier,
    surfaceTextureListener: TextureView.SurfaceTextureListener,
    onCreateRawView: (VideoTextureView) -> Unit
) {

    // The factory runs once for each AndroidView instance, while the modifier is reapplied on
    // every recomposition.
    AndroidView(factory = {
        VideoTextureView(it).apply {
            this.surfaceTextureListener = surfaceTextureListener
            // onCreateRawView is called after the listener is set, so the receiver gets a view
            // that is already wired.
            onCreateRawView(this)
        }
    }, modifier = modifier)
}



/**
 * The preview renders only an empty theme block.
 */
@Preview
@Composable
fun VideoViewPreview() {
    PCRemoteAndroidTheme {

    }
}
