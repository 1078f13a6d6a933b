/*
 * Puts a CameraManager, built from the given context and lifecycle owner, and an H264StreamHandler
 * behind one class. Setup, capture and lens switching go to the camera manager using the
 * constructor's config. Statistics, parameter sets and buffer clearing go to the stream handler,
 * and release frees the camera manager before the stream handler.
 */
package com.zenrimex.core.camera

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.StateFlow

class CameraH264System(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val config: CameraManager.CameraConfig
) {
    private val cameraManager = CameraManager(context, lifecycleOwner)
    private val streamHandler = H264StreamHandler()

    // State flows
    val cameraState: StateFlow<CameraManager.CameraState> = cameraManager.cameraState

    /**
     * Suspends until the camera manager finishes setting up with the config passed to the
     * constructor.
     */
    suspend fun initialize() {
        cameraManager.initializeCamera(config)
    }

    fun startCapture(onEncodedFrame: (ByteArray) -> Unit) {
        cameraManager.startRecording(onEncodedFrame)
    }

    fun stopCapture() {
        cameraManager.stopRecording()
    }

    fun switchCamera() {
        cameraManager.switchCamera()
    }

    fun switchTo(lensFacing: Int) {
        cameraManager.switchTo(lensFacing)
    }

    fun getStreamStats(): H264StreamHandler.StreamStats? {
        return streamHandler.getStreamStats()
    }

    fun getParameterSets(): Pair<ByteArray?, ByteArray?> {
        return streamHandler.getParameterSets()
    }

    fun clearBuffer() {
        streamHandler.clearBuffer()
    }

    fun release() {
        cameraManager.release()
        streamHandler.release()
    }
}
