package com.zenrimex.core.camera

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ServiceLifecycleDispatcher
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.camera.CameraManager.CameraConfig
import com.zenrimex.core.camera.H264StreamHandler.StreamStats
import com.zenrimex.network.NotificationHelper
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx.Companion.toByteArray
import com.zenrimex.utilitytools.NaluWrapper
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 相机录制服务，负责在前台捕获 H.264 流并转发给对端
 */
class CameraH264Service : LifecycleService(), PeerConnectionClient.DataChannelEvent {

    private val dispatcher = ServiceLifecycleDispatcher(this)

    private lateinit var lifecycleRegistry: LifecycleRegistry
    private val binder = CameraH264ServiceBinder()
    private var cameraH264System: CameraH264System? = null

    private var serviceScope: CoroutineScope? = null
    
    // 初始化标志位，防止重复初始化
    @Volatile
    private var isInitializing = false
    
    /**
     * 确保相机系统已初始化
     */
    private fun ensureCameraInitialized(config: CameraConfig, onReady: (() -> Unit)? = null) {
        // When the system already exists, onReady runs at once on the caller's thread.
        if (cameraH264System != null) {
            onReady?.invoke()
            return
        }
        
        // 如果正在初始化，避免重复初始化
        if (isInitializing) {
            return
        }
        
        isInitializing = true
        
        // Reuses the service scope, creating one if onCreate has not set it yet.
        val scope = serviceScope ?: CoroutineScope(Dispatchers.Main + SupervisorJob()).also { serviceScope = it }
        scope.launch(Dispatchers.IO) {
            try {
                // 使用异步初始化方法
                cameraH264System = CameraH264Factory.createCameraSystem(
                    this@CameraH264Service,
                    this@CameraH264Service,
                    config
                ).also { system ->
                    // 异步初始化相机系统
                    system.initialize()
                }
            } catch (e: Throwable) {
                // 初始化失败时忽略错误
            } finally {
                isInitializing = false
                // Runs whether or not initialization succeeded, so the callback may find
                // cameraH264System still null.
                onReady?.let { cb ->
                    runOnUiThread { cb() }
                }
            }
        }
    }
    
    /**
     * Runs inline on the main thread; otherwise it is posted to the main looper.
     */
    private fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    val videoNALUWrapper = NaluWrapper(object : NaluWrapper.NaluEvent {
        override fun onGotNaluPacket(nalu: ByteArray, length: Int): Int {
            // Returns 1 when there is no peer connection and nothing was sent, 0 after a send.
            MoApplication.peerConnectionClient?.apply {
                // 构建头部信息
                val buffer = ByteArray(10).apply {
                    // Header layout: byte 0 is packet type 0x03 (the same type onMessage accepts)
                    // and byte 1 is 0x05; the camera handle is written from offset 2, and any
                    // bytes it leaves untouched stay zero.
                    this[0] = 0x03
                    this[1] = 0x05
                    currentCameraConfig.cameraHandle.toByteArray(this, 2)
                }
                
                // 发送到数据通道
                sendToMBusChannel(buffer + nalu, length + buffer.size)
            } ?: return 1
            
            return 0
        }
    })

    var currentCameraConfig: CameraConfig = CameraConfig()

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")
        lifecycleRegistry = LifecycleRegistry(this)
        dispatcher.onServicePreSuperOnCreate()
        serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        
        createNotificationChannel()
        // Registers for onMessage. onDestroy unregisters it.
        MoApplication.peerConnectionClient?.addDataChannelEvent(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        dispatcher.onServicePreSuperOnStart()
        
        when (intent?.action) {
            ACTION_START_CAPTURE -> {
                Log.e(TAG, "Received start capture command")
                val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("config", CameraConfig::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<CameraConfig>("config")
                } ?: CameraConfig()
                
                // Runs on the IO dispatcher. Capture starts only after initialize has returned,
                // and it uses the same config.
                CoroutineScope(Dispatchers.IO).launch {
                    cameraH264System = CameraH264Factory.createCameraSystem(
                        this@CameraH264Service,
                        this@CameraH264Service,
                        config
                    ).also { system ->
                        system.initialize()
                    }
                    startCameraCapture(config)
                }
            }
            ACTION_PENDING_CAPTURE -> {
                // On API 26+ the companion starts this service with startForegroundService, which
                // requires startForeground soon after; this action is what calls it.
                startForeground(NOTIFICATION_ID, createNotification(false))
            }
            ACTION_STOP_CAPTURE -> stopCameraCapture()
            ACTION_PAUSE_CAPTURE -> pauseCameraCapture()
            ACTION_SWITCH_CAMERA -> switchCamera()
            ACTION_SWITCH_TO_CAMERA -> {
                val lens = intent.getIntExtra("lensFacing", CameraSelector.LENS_FACING_BACK)
                cameraH264System?.switchTo(lens)
            }
        }
        
        // The service is not recreated after the process is killed; a new start intent is needed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        dispatcher.onServicePreSuperOnBind()
        return binder
    }

    override fun onDestroy() {
        Log.d(TAG, "Service destroyed")
        // Capture is stopped and released before the scope is cancelled.
        stopCameraCapture()
        serviceScope?.cancel()
        dispatcher.onServicePreSuperOnDestroy()
        MoApplication.peerConnectionClient?.removeDataChannelEvent(this)
        super.onDestroy()
    }

    override fun onMessage(data: ByteBuffer) {
        val packetType = data[0]
        // Any other packet type or function byte is ignored. 0x09 starts capture with the config
        // last stored by the companion startService, and 0x0a pauses it.
        if (packetType == 0x03.toByte()) {
            val function = data[1]
            if (function == 0x09.toByte()) {
                // Routed through an intent so the command is handled in onStartCommand like the
                // other actions.
                val intent = Intent(this, CameraH264Service::class.java).apply {
                    action = ACTION_START_CAPTURE
                    putExtra("config", activeCameraConfig)
                }
                startService(intent)
            } else if (function == 0x0a.toByte()) {
                val intent = Intent(this, CameraH264Service::class.java).apply {
                    action = ACTION_PAUSE_CAPTURE
                }
                startService(intent)
            }
        }
    }

    private fun createNotificationChannel() {
        NotificationHelper.createChannel(
            this,
            NotificationHelper.cameraChannelId(this),
            getString(R.string.notif_channel_camera),
            NotificationManager.IMPORTANCE_LOW,
            getString(R.string.notif_channel_camera_desc)
        )
    }

    private fun createNotification(isRecording: Boolean): Notification {
        val (title, text) = if (isRecording) {
            getString(R.string.notif_camera_streaming_title) to getString(R.string.notif_camera_streaming_text)
        } else {
            getString(R.string.notif_camera_ready_title) to getString(R.string.notif_camera_ready_text)
        }

        val cameraChannelId = NotificationHelper.cameraChannelId(this)
        val stopIntent = Intent(this, CameraH264Service::class.java).apply { action = ACTION_STOP_CAPTURE }
        // Request codes 0 and 1 keep the stop and switch PendingIntents separate. FLAG_IMMUTABLE
        // is required on API 31+.
        val stopPendingIntent = PendingIntent.getService(
            this,
            0,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val switchCameraIntent = Intent(this, CameraH264Service::class.java).apply { action = ACTION_SWITCH_CAMERA }
        val switchCameraPendingIntent = PendingIntent.getService(
            this,
            1,
            switchCameraIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationHelper
            .serviceBuilder(this, cameraChannelId)
            .setSmallIcon(R.drawable.ic_notif_camera_24)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        // Stop and switch buttons appear only while streaming, not in the ready notification.
        if (isRecording) {
            builder.addAction(
                R.drawable.ic_stop_white_36px,
                getString(R.string.stop),
                stopPendingIntent
            )
            builder.addAction(
                R.drawable.ic_refresh_white_36px,
                getString(R.string.notif_switch_camera),
                switchCameraPendingIntent
            )
        }

        return builder.build()
    }

    private fun startCameraCapture(config: CameraConfig) {
        currentCameraConfig = config

        try {
            // Each encoded NAL unit is fed to videoNALUWrapper, whose callback sends it to the
            // peer.
            cameraH264System?.startCapture { nalu ->
                videoNALUWrapper.feed(nalu)
            }

            // 更新通知
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, createNotification(true))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start camera capture", e)
            stopSelf()
        }
    }

    /**
     * Releases the camera system but keeps the service and its foreground notification, so a later
     * start can reuse them.
     */
    private fun pauseCameraCapture() {
        cameraH264System?.let { system ->
            system.stopCapture()
            system.release()
            cameraH264System = null
        }
    }

    /**
     * Unlike pause, this also removes the notification and stops the service.
     */
    private fun stopCameraCapture() {
        cameraH264System?.let { system ->
            system.stopCapture()
            system.release()
            cameraH264System = null
        }
        
        // STOP_FOREGROUND_REMOVE exists from API 24. Older versions use the boolean overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            stopForeground(STOP_FOREGROUND_REMOVE)
        else
            stopForeground(true)
        
        stopSelf()
    }

    private fun switchCamera() {
        cameraH264System?.switchCamera()
    }

    companion object {
        private const val TAG = "CameraH264Service"
        private const val NOTIFICATION_ID = 20250906
        
        const val ACTION_START_CAPTURE = "com.zenrimex.core.camera.ACTION_START_CAPTURE"
        const val ACTION_STOP_CAPTURE = "com.zenrimex.core.camera.ACTION_STOP_CAPTURE"
        const val ACTION_PAUSE_CAPTURE = "com.zenrimex.core.camera.ACTION_PAUSE_CAPTURE"
        const val ACTION_SWITCH_CAMERA = "com.zenrimex.core.camera.ACTION_SWITCH_CAMERA"
        const val ACTION_PENDING_CAPTURE = "com.zenrimex.core.camera.ACTION_PENDING_CAPTURE"
        const val ACTION_SWITCH_TO_CAMERA = "com.zenrimex.core.camera.ACTION_SWITCH_TO_CAMERA"
        
        /**
         * Shared across instances. onMessage reads it when a remote start arrives.
         */
        var activeCameraConfig: CameraConfig = CameraConfig()
        
        /**
         * 启动相机录制服务
         */
        fun startService(context: Context, config: CameraConfig? = null) {
            val intent = Intent(context, CameraH264Service::class.java).apply {
                action = ACTION_PENDING_CAPTURE
            }

            // A null config falls back to defaults, replacing any earlier stored config.
            activeCameraConfig = config ?: CameraConfig()
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
        
        /**
         * 停止相机录制服务
         */
        fun stopService(context: Context) {
            val intent = Intent(context, CameraH264Service::class.java).apply {
                action = ACTION_STOP_CAPTURE
            }
            context.startService(intent)
        }
    }

    inner class CameraH264ServiceBinder : Binder() {
        /**
         * Becomes null after pause or stop, so callers must check it on every use.
         */
        fun getCameraSystem(): CameraH264System? = cameraH264System
        
        fun getStreamStats(): StreamStats? = cameraH264System?.getStreamStats()
        
        fun getParameterSets(): Pair<ByteArray?, ByteArray?>? = cameraH264System?.getParameterSets()
        
        fun clearBuffer() {
            cameraH264System?.clearBuffer()
        }
    }
}
