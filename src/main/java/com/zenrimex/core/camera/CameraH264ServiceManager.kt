/*
 * Starts CameraH264Service, binds to it, and passes calls for the camera system, stream
 * statistics, parameter sets and buffer clearing through the service's binder. serviceConnection
 * fills and clears serviceBinder and the connected flag, so every binder-backed getter returns
 * null until binding completes and after unbinding. Camera switching goes to the service as intent
 * actions and needs no binder.
 */
package com.zenrimex.core.camera

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

class CameraH264ServiceManager(private val context: Context) {

    companion object {
        private const val TAG = "CameraH264ServiceManager"
    }

    private var serviceBinder: CameraH264Service.CameraH264ServiceBinder? = null
    private var isServiceConnected = false
    private var isBound = false
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var onServiceConnected: (() -> Unit)? = null
    private var onServiceDisconnected: (() -> Unit)? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "Service connected")
            serviceBinder = service as CameraH264Service.CameraH264ServiceBinder
            isServiceConnected = true
            onServiceConnected?.invoke()
        }

        // Android calls this when the connection is lost, for example when the service process
        // dies, and not on unbindService. That is why both unbind methods clear the fields
        // themselves.
        override fun onServiceDisconnected(className: ComponentName) {
            Log.d(TAG, "Service disconnected")
            serviceBinder = null
            isServiceConnected = false
            onServiceDisconnected?.invoke()
        }
    }

    fun startAndBindService(
        config: CameraManager.CameraConfig = CameraManager.CameraConfig(),
        onConnected: (() -> Unit)? = null,
        onDisconnected: (() -> Unit)? = null
    ) {
        // These replace callbacks from any earlier call, and serviceConnection invokes them on the
        // main thread.
        this.onServiceConnected = onConnected
        this.onServiceDisconnected = onDisconnected

        // 启动服务
        CameraH264Service.startService(context, config)

        // 绑定服务
        val intent = Intent(context, CameraH264Service::class.java)
        // OR-ing with the old value keeps isBound true if an earlier bind succeeded and this one
        // returns false, so a later unbind still runs.
        isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) || isBound
    }

    fun stopAndUnbindService() {
        if (isBound) {
            context.unbindService(serviceConnection)
        }
        CameraH264Service.stopService(context)
        isBound = false
        isServiceConnected = false
        serviceBinder = null
    }

    fun unbindService() {
        if (isBound) {
            context.unbindService(serviceConnection)
        }
        // Unlike stopAndUnbindService, this never calls CameraH264Service.stopService.
        isBound = false
        isServiceConnected = false
        serviceBinder = null
    }

    fun getCameraSystem(): CameraH264System? {
        return serviceBinder?.getCameraSystem()
    }

    fun getCameraState(): StateFlow<CameraManager.CameraState>? {
        return getCameraSystem()?.cameraState
    }

    fun switchCamera() {
        val intent = Intent(context, CameraH264Service::class.java).apply {
            action = "com.zenrimex.core.camera.ACTION_SWITCH_CAMERA"
        }
        // The request travels as a start-command intent with an action string, so it reaches the
        // service whether or not serviceBinder is connected.
        context.startService(intent)
    }

    fun switchTo(lensFacing: Int) {
        val intent = Intent(context, CameraH264Service::class.java).apply {
            action = "com.zenrimex.core.camera.ACTION_SWITCH_TO_CAMERA"
            putExtra("lensFacing", lensFacing)
        }
        context.startService(intent)
    }

    fun getStreamStats(): H264StreamHandler.StreamStats? {
        return serviceBinder?.getStreamStats()
    }

    /**
     * An outer null means there is no binder; otherwise either array in the pair may itself be
     * null.
     */
    fun getParameterSets(): Pair<ByteArray?, ByteArray?>? {
        return serviceBinder?.getParameterSets()
    }

    fun clearBuffer() {
        serviceBinder?.clearBuffer()
    }

    fun isReady(): Boolean {
        return isServiceConnected && serviceBinder != null
    }

    fun release() {
        scope.cancel()
        stopAndUnbindService()
    }
}
