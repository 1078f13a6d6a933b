/*
 * Scans QR codes from the back camera and routes each decoded value, and shows a dialog that
 * tracks a connection attempt to a remote host. CameraPreview waits for the camera provider
 * future. CameraPreviewView then binds a preview and an image analysis stream, creates an ML Kit
 * barcode scanner and hands each frame, together with the scanner, to the analyzer lambda.
 * QRScannerPage's lambda runs scanQRCode, and each raw value either opens the in-app purchase page
 * once, is forwarded as a JSON payload, or triggers an invalid-code snackbar. ConnectToVhostDialog
 * starts the connection once and redraws its text, spinner and button from the latest
 * ConnectState.
 */
package com.zenrimex.core.ui.main

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview as ComposePreview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.RemoteVHost
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Lays a back button over the full-size camera preview. onGotResult can be called again for later
 * frames, because nothing here stops scanning after a valid code.
 */
@Composable
internal fun QRScannerPage(
    snackbarHostState: SnackbarHostState, onNavBack: () -> Unit,
    onGotResult: (result: String) -> Unit
) {

    val scope = rememberCoroutineScope()
    // Remembered so the same limiter, built with 2 seconds converted to 2000 milliseconds,
    // survives recompositions across many analyzed frames.
    val snackbarErrorLimit = remember {
        RateLimiter(TimeUnit.SECONDS.toMillis(2))
    }
    // Shared by the analyzer callback and the lifecycle observer; once true, further scans of the
    // subscription link do not reopen the purchase page.
    val isShowIAPCalled = remember { mutableStateOf(false) }
    // The cast throws ClassCastException if this page is hosted by any context other than
    // QRCodeScanActivity.
    val activity = LocalContext.current as QRCodeScanActivity
    // Keyed on Unit, so the observer is added once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        activity.lifecycle.addObserver(QRScannerLifecycleObserver(isShowIAPCalled))
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        CameraPreview(
            modifier = Modifier.fillMaxSize(),
            analyzer = { scanner, imageProxy ->
                scanQRCode(scanner, imageProxy) {
                    // Null comes from a failed scan; null and empty strings skip both the routing
                    // and the result log.
                    if (it?.isNotEmpty() == true) {
                        // Exact string match: any difference in the scanned text, even a trailing
                        // space, falls through to the JSON check.
                        if (it == "intent://zenrimex.com/subscription#Intent;scheme=https;package=com.zenrimex.portable;end;") {
                            if (!isShowIAPCalled.value) {
                                Log.e("xxxxx", "showIAPPage")
                                isShowIAPCalled.value = true
                                MoApplication.adsManager?.showIAPPage(activity)
                            }
                        } else if (isValidJsonString(it)) {
                            onGotResult(it)
                        } else {
                            // The snackbar is launched on the composition's scope because the
                            // analyzer callback is not a coroutine.
                            snackbarErrorLimit.execute {
                                scope.launch {
                                    showInvalidQrSnackbar(snackbarHostState)
                                }
                            }
                        }
                        Log.e("QRScanner", "Result: $it")
                    }
                }

            }
        )

        IconButton(modifier = Modifier.padding(16.dp), onClick = onNavBack) {
            qrScannerBackIcon()
        }
    }

}

@Composable
private fun qrScannerBackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        modifier = Modifier.background(MaterialTheme.colorScheme.background, CircleShape)
    )
}

@Composable
fun CameraPreview(
    modifier: Modifier = Modifier, analyzer: (BarcodeScanner, ImageProxy) -> Unit
) {
    val context = LocalContext.current
    // Returns a ListenableFuture; remember keeps one future so the listener below always targets
    // the same instance.
    val mProcessCameraProvider = remember { ProcessCameraProvider.getInstance(context) }
    val cameraProvider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val getCameraProvider = remember(mProcessCameraProvider) {
        // get() runs only inside the listener, after the future completes, so it does not block
        // the main thread. Writing the state recomposes and shows CameraPreviewView.
        Runnable {
            val processCameraProvider = mProcessCameraProvider.get()
            cameraProvider.value = processCameraProvider
        }
    }
    mProcessCameraProvider.addListener(getCameraProvider, ContextCompat.getMainExecutor(context))
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val cameraProviderValue = cameraProvider.value
        // The box stays empty until the provider is ready, so no use cases are bound before then.
        if (cameraProviderValue != null) {
            CameraPreviewView(modifier = Modifier.fillMaxSize(), cameraProviderValue, analyzer)
        }
    }
}

@Composable
fun CameraPreviewView(
    modifier: Modifier = Modifier,
    cameraProvider: ProcessCameraProvider,
    analyzer: (BarcodeScanner, ImageProxy) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val executor = remember { Executors.newSingleThreadExecutor() }
    val cameraPreviewView = remember { PreviewView(context) }
    val preview = remember {
        Preview.Builder().build().also {
            it.setSurfaceProvider(cameraPreviewView.surfaceProvider)
        }
    }
    // Null until the effect creates the scanner and again after dispose; frames arriving outside
    // that window never reach the analyzer.
    val barcodeScanner = remember { mutableStateOf<BarcodeScanner?>(null) }

    DisposableEffect(Unit) {
        val imageAnalysis = ImageAnalysis.Builder().build()
        imageAnalysis.setAnalyzer(executor) { imageProxy ->
            barcodeScanner.value?.let { scanner ->
                analyzer(scanner, imageProxy)
            }
        }

        // Analysis is bound to the activity, while the preview is bound to the composition's
        // lifecycle owner; both use the back camera.
        cameraProvider.bindToLifecycle(
            context as ComponentActivity,
            CameraSelector.DEFAULT_BACK_CAMERA,
            imageAnalysis
        )
        val camera = cameraProvider.bindToLifecycle(
            lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview
        )
        // Restricts detection to QR codes. enableAllPotentialBarcodes also reports codes that are
        // detected but not decoded. The zoom suggestion lets ML Kit drive the camera zoom, capped
        // at 4x, through the camera returned above.
        val options = BarcodeScannerOptions.Builder().setBarcodeFormats(
            Barcode.FORMAT_QR_CODE,
        ).enableAllPotentialBarcodes().setZoomSuggestionOptions(
            ZoomSuggestionOptions.Builder { zoomRatio ->
                Log.e("QRScanner", "Zoom ratio: $zoomRatio")
                camera.cameraControl.setZoomRatio(zoomRatio)
                // Returning true tells ML Kit that the suggested zoom was applied.
                return@Builder true
            }.setMaxSupportedZoomRatio(4.0f).build()
        ).build()
        val scanner = BarcodeScanning.getClient(options)
        barcodeScanner.value = scanner

        Log.e("QRScanner", "Camera provider: $cameraProvider")

        // Clears the scanner state before closing the scanner so the analyzer stops using it, then
        // shuts down the analysis executor.
        onDispose {
            cameraProvider.unbind(imageAnalysis, preview)
            barcodeScanner.value = null
            scanner.close()
            executor.shutdown()
            QRCodeCameraPreviewDisposable().dispose()
        }

    }

    AndroidView(
        factory = {
            cameraPreviewView
        }, modifier = modifier
    )

}

/**
 * Converts a CameraX frame to an ML Kit input image and reports each decoded value through
 * onResultCallback. One frame can produce several calls, or none when no code is found.
 */
private fun scanQRCode(
    barcodeScanner: BarcodeScanner, imageProxy: ImageProxy, onResultCallback: (String?) -> Unit
) {
    val mediaImage = imageProxy.image!!
    val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    barcodeScanner.process(inputImage).addOnSuccessListener { barcodes ->
        barcodes.forEach { barcode ->
            onResultCallback(barcode.rawValue)
        }
        // Closing the proxy only after processing, on success and on failure, matters because
        // CameraX delivers no new frame to the analyzer while one is still open.
        imageProxy.close()
    }.addOnFailureListener {
        // Failure reports a single null, which the page's callback ignores.
        onResultCallback(null)
        imageProxy.close()
    }
}


/**
 * Shows connection progress for remoteVHost. The empty onDismissRequest means taps outside do not
 * close the dialog; only the button does.
 */
@Composable
fun ConnectToVhostDialog(
    remoteVHost: RemoteVHost, onClickClose: () -> Unit, onConnected: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val connectState = remember { mutableStateOf(ConnectState.Connecting) }

    LaunchedEffect(Unit) {
        // The callback can fire several times with successive states. Each state replaces the
        // shown one, and Authenticated also calls onConnected.
        MoApplication.connectToVHost(context, remoteVHost) {
            // Later states such as Failed or Authenticated cannot overwrite this state, and
            // onConnected is never called after it.
            if (connectState.value == ConnectState.TargetHostNotFound) {
                // do nothing once the target host was not found
                return@connectToVHost
            }
            connectState.value = it
            if (connectState.value == ConnectState.Authenticated) {
                onConnected()
            }
        }
    }
    Dialog(onDismissRequest = {}) {
        Surface(
            modifier = Modifier.size(300.dp, 250.dp),
            shape = RoundedCornerShape(size = 30.dp)
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "${stringResource(R.string.zenrimex_projector)}",
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(Modifier.height(16.dp))
                Text(text = stringResource(ConnectState.toStringId(connectState.value)))
                Spacer(Modifier.height(16.dp))
                // The spinner is hidden in the end states Failed and TargetHostNotFound, and shown
                // for every other state, including Authenticated.
                if (!(connectState.value == ConnectState.Failed || connectState.value == ConnectState.TargetHostNotFound))
                    CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                // cleanUpVhost is launched on the main dispatcher while onClickClose runs at once,
                // so closing does not wait for cleanup.
                Button(onClick = {
                    scope.launch(Dispatchers.Main) {
                        cleanUpVhost(context)
                    }
                    onClickClose()
                }) {
                    // The label reads cancel while the attempt is in progress and OK once it has
                    // ended in Failed or TargetHostNotFound.
                    if (!(connectState.value == ConnectState.Failed) && !(connectState.value == ConnectState.TargetHostNotFound))
                        Text(text = stringResource(R.string.cancel))
                    else
                        Text(text = stringResource(R.string.button_ok))
                }
            }
        }
    }
}

@ComposePreview
@Composable
internal fun PreviewQRScannerPage() {
    // Renders the connection dialog with a RemoteVHost from its no-argument constructor and empty
    // callbacks.
    val remoteVHost = RemoteVHost()

    ConnectToVhostDialog(remoteVHost, {}, {})
}

/**
 * Returns true only when input parses as a JSON object containing the keys type, host_id and
 * sync_server, whatever their values. For example, {"type":1,"host_id":"a"} returns false because
 * sync_server is missing. A JSON array or plain text throws JSONException and also returns false.
 */
fun isValidJsonString(input: String): Boolean {
    try {
        val jsonObject = JSONObject(input)
        // Check if the JSON contains the required properties
        if (jsonObject.has("type") && jsonObject.has("host_id") && jsonObject.has("sync_server")) {
            return true
        }
    } catch (e: JSONException) {
        return false
    }
    return false
}
