/*
 * Connects a CameraX Preview use case to an H.264 encoder's input surface for a lifecycle owner,
 * optionally passing frames through a GlRotator that rotates or mirrors them. initializeCamera
 * checks the camera permission, obtains the ProcessCameraProvider and calls setupCamera, which
 * under a mutex on the main thread unbinds everything, builds the encoder surface, picks the
 * direct or GL path and rebinds the preview. cameraState moves from IDLE through INITIALIZING to
 * READY, toggles between READY and RECORDING, and drops to ERROR on failures. Lens switches copy
 * currentConfig and re-run setupCamera, and release tears down recording, GL, encoder, bindings
 * and the scope in that order.
 */
package com.zenrimex.core.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.zenrimex.core.camera.gl.GlRotator
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) {
    companion object {
        private const val TAG = "CameraManager"

        // Default resolution and settings
        const val DEFAULT_WIDTH = 640
        const val DEFAULT_HEIGHT = 480
        const val DEFAULT_BITRATE = 2000000  // 2Mbps
        const val DEFAULT_FRAME_RATE = 30
    }

    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * Uses the main dispatcher so CameraX calls run on the main thread, and a SupervisorJob so one
     * failed launch does not cancel the others. The handler logs exceptions that escape a launch,
     * such as a rethrown binding failure from switchCamera or switchTo.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, e ->
            Log.e(TAG, "Camera coroutine failed", e)
        }
    )

    /**
     * A single encoder instance lives for the whole manager and is reused by every setupCamera
     * call.
     */
    private val h264Encoder = H264Encoder()
    /**
     * Stays null on the direct path, where the encoder surface goes straight to the preview.
     */
    private var glRotator: GlRotator? = null

    // Camera state
    enum class CameraState {
        IDLE,
        INITIALIZING,
        READY,
        RECORDING,
        ERROR
    }

    /**
     * cameraHandle is stored as a ULong but parcelled as a Long, which round-trips bit for bit:
     * ULong.MAX_VALUE is written as -1L and read back as ULong.MAX_VALUE.
     */
    data class CameraConfig(val cameraHandle: ULong = 0u,
                            val width: Int = DEFAULT_WIDTH,
                            val height: Int = DEFAULT_HEIGHT,
                            val bitrate: Int = DEFAULT_BITRATE,
                            val frameRate: Int = DEFAULT_FRAME_RATE,
                            val lensFacing: Int = CameraSelector.LENS_FACING_BACK,
                            val rotationDegreesCW: Int = 90) : Parcelable {

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so any change to one
         * order must be mirrored in the other.
         */
        constructor(parcel: Parcel) : this(
            parcel.readLong().toULong(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(cameraHandle.toLong())
            parcel.writeInt(width)
            parcel.writeInt(height)
            parcel.writeInt(bitrate)
            parcel.writeInt(frameRate)
            parcel.writeInt(lensFacing)
            parcel.writeInt(rotationDegreesCW)
        }

        override fun describeContents(): Int = 0

        /**
         * Android looks up the Parcelable creator by the name CREATOR, so this companion must keep
         * that name.
         */
        companion object CREATOR : Parcelable.Creator<CameraConfig> {
            override fun createFromParcel(parcel: Parcel): CameraConfig = CameraConfig(parcel)

            override fun newArray(size: Int): Array<CameraConfig?> = arrayOfNulls(size)
        }
    }

    private val _cameraState = MutableStateFlow(CameraState.IDLE)
    val cameraState: StateFlow<CameraState> = _cameraState.asStateFlow()

    /**
     * Holds the base configuration that switchCamera and switchTo copy. It is assigned both in
     * initializeCamera and in each setupCamera run.
     */
    private var currentConfig: CameraConfig = CameraConfig()
    /**
     * Serialises overlapping setups, for example a lens switch started while initialization is
     * still binding. Kotlin's Mutex is not reentrant, so setupCamera must not call itself while
     * holding it.
     */
    private val setupMutex = Mutex()

    /**
     * Returns only after the launched job ends, because of join. Without the camera permission it
     * sets ERROR and returns without touching the provider.
     */
    suspend fun initializeCamera(config: CameraConfig = CameraConfig()) {
        if (!hasCameraPermission()) {
            _cameraState.value = CameraState.ERROR
            Log.e(TAG, "Camera permission not granted")
            return
        }

        _cameraState.value = CameraState.INITIALIZING
        currentConfig = config

        coroutineScope.launch {
            try {
                // getInstance returns a future, and get() waits for it on the thread this
                // coroutine is running on, which is the main dispatcher.
                val cameraProvider = ProcessCameraProvider.getInstance(context).get()
                this@CameraManager.cameraProvider = cameraProvider

                setupCamera(config)
                _cameraState.value = CameraState.READY

            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize camera", e)
                _cameraState.value = CameraState.ERROR
            }
        }.join()
    }

    // setupCamera 成功后，随时允许调用
    private suspend fun setupCamera(config: CameraConfig) {
        withContext(Dispatchers.Main) {
            setupMutex.withLock {
                val cameraProvider = this@CameraManager.cameraProvider
                if (cameraProvider == null) {
                    Log.e(TAG, "setupCamera: cameraProvider is null")
                    return@withContext
                }
                currentConfig = config

                // Detaches the previous preview before a new one is bound, so a rebind never
                // leaves two previews attached.
                cameraProvider.unbindAll()

                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(config.lensFacing)
                    .build()

                // If the requested size is not supported, CameraX picks the closest larger size,
                // or a smaller one if no larger size exists. The size actually used is reported to
                // the surface provider below.
                val resolutionSelector = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            android.util.Size(config.width, config.height),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER
                        )
                    )
                    .build()
                val previewBuilder = Preview.Builder().setResolutionSelector(resolutionSelector)

                val encoderSurface = try {
                    h264Encoder.createInputSurface(config)
                } catch (e: Exception) {
                    Log.e(TAG, "setupCamera: Failed to create encoder surface", e)
                    _cameraState.value = CameraState.ERROR
                    return@withContext
                }
                if (encoderSurface == null) {
                    Log.e(TAG, "setupCamera: encoderSurface is null!")
                    _cameraState.value = CameraState.ERROR
                    return@withContext
                }

                // Wrap encoder surface with GlRotator when we need to rotate
                val previewRotationCW = if (config.lensFacing == CameraSelector.LENS_FACING_FRONT)
                    (config.rotationDegreesCW + 180) % 360
                else (config.rotationDegreesCW % 360)
                val isFrontCamera = config.lensFacing == CameraSelector.LENS_FACING_FRONT

                // GL is skipped only for a non-front lens whose rotation is a multiple of 360.
                // With defaults, a back lens at 90 uses GL at 90. A front lens at 90 becomes 270,
                // and a front lens at 0 becomes 180, with mirroring.
                val useGl = !(previewRotationCW % 360 == 0 && !isFrontCamera)

                val finalSurface = if (useGl) {
                    // A quarter-turn swaps the output axes: 640x480 at 90 or 270 gives 480x640,
                    // while at 180 it stays 640x480.
                    val swappedDimensions = previewRotationCW % 180 != 0
                    val outW = if (swappedDimensions) config.height else config.width
                    val outH = if (swappedDimensions) config.width else config.height
                    // Frees the previous rotator before a new one is attached to the newly created
                    // encoder surface.
                    glRotator?.release()
                    glRotator = GlRotator(
                        encoderSurface, config.width, config.height,
                        outW, outH, previewRotationCW, isFrontCamera
                    )
                    // If GL surface creation throws, the state becomes ERROR and nothing is bound.
                    // If the rotator yields null, the encoder surface is used directly.
                    try {
                        // Preview sends to this surface; GL renders the rotated output onto the encoder surface
                        glRotator?.createCameraInputSurface() ?: encoderSurface
                    } catch (t: Throwable) {
                        Log.e(TAG, "setupCamera: Failed to create GL camera input surface", t)
                        _cameraState.value = CameraState.ERROR
                        return@withContext
                    }
                } else {
                    glRotator?.release()
                    glRotator = null
                    encoderSurface
                }

                val preview = previewBuilder.build().apply {
                    // CameraX calls this when the preview needs a surface. request.resolution is
                    // the resolution it actually chose, which may differ from config.width and
                    // config.height after fallback, so the GL input buffer is sized from it.
                    setSurfaceProvider { request ->
                        // When using GL path, set the camera input buffer size from Preview resolution
                        if (useGl) {
                            glRotator?.setInputBufferSize(
                                request.resolution.width,
                                request.resolution.height
                            )
                        }
                        val mainExecutor = ContextCompat.getMainExecutor(context)
                        // The completion result is only logged, and the surface is not released
                        // here.
                        request.provideSurface(finalSurface, mainExecutor) { result ->
                            Log.d(TAG, "Preview SurfaceProvider: provideSurface result: $result")
                        }
                    }
                }

                try {
                    camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview
                    )
                    // When setup runs during recording, for example after a lens switch, the
                    // encoder is started if needed and the rotator resumes. A key frame is then
                    // requested so the new stream can be decoded from its first output. Otherwise
                    // the rotator is stopped, so it draws only while recording.
                    if (_cameraState.value == CameraState.RECORDING) {
                        h264Encoder.startIfNeeded()
                        if (useGl) {
                            glRotator?.start()
                        }
                        h264Encoder.requestKeyFrame()
                    } else {
                        glRotator?.stop()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "setupCamera: Use case binding failed", e)
                    _cameraState.value = CameraState.ERROR
                    // During initializeCamera this is caught there and leaves ERROR set. When
                    // called from a switch launch, it reaches the scope's exception handler and is
                    // logged.
                    throw e
                }
            }
        }
    }

    /**
     * Works only from READY. The encoder is started with the callback, then the rotator begins
     * drawing, then a key frame is requested so the first delivered frame is decodable.
     */
    fun startRecording(onEncodedFrame: (ByteArray) -> Unit) {
        if (_cameraState.value != CameraState.READY) {
            Log.w(TAG, "Camera not ready for recording")
            return
        }

        h264Encoder.startEncoding(onEncodedFrame)
        glRotator?.start()
        h264Encoder.requestKeyFrame()
        _cameraState.value = CameraState.RECORDING
    }

    /**
     * Does nothing unless the state is RECORDING. It stops the rotator, then the encoder, and
     * returns to READY.
     */
    fun stopRecording() {
        if (_cameraState.value == CameraState.RECORDING) {
            glRotator?.stop()
            h264Encoder.stopEncoding()
            _cameraState.value = CameraState.READY
        }
    }

    /**
     * Toggles the lens: front becomes back, and any other lens value becomes front. currentConfig
     * is read inside the launch, outside the mutex.
     */
    fun switchCamera() {
        coroutineScope.launch {
            val newLensFacing =
                if (currentConfig.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                    CameraSelector.LENS_FACING_BACK
                } else {
                    CameraSelector.LENS_FACING_FRONT
                }

            val newConfig = currentConfig.copy(lensFacing = newLensFacing)
            setupCamera(newConfig)
        }
    }

    fun switchTo(lensFacing: Int) {
        coroutineScope.launch {
            // Does nothing when the requested lens is already in use, so no rebind happens.
            if (currentConfig.lensFacing == lensFacing) return@launch
            val newConfig = currentConfig.copy(lensFacing = lensFacing)
            setupCamera(newConfig)
        }
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * After the scope is cancelled, later launches from this instance (switches or initialization)
     * do not run, so the manager cannot be reused.
     */
    fun release() {
        stopRecording()
        glRotator?.release()
        glRotator = null
        h264Encoder.release()
        cameraProvider?.unbindAll()
        coroutineScope.cancel()
    }
}
