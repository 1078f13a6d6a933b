/*
 * Gathers Android framework calls into static methods, which @JvmStatic also exposes to Java, so
 * callers reach them in one place: creating a notification channel, starting a foreground service,
 * registering a receiver with flags, building an audio playback capture configuration, and
 * starting or stopping foreground state for several app services. Each method passes its arguments
 * through unchanged and returns the framework's result. None checks the device API level, so
 * callers must gate these calls themselves.
 */
package com.zenrimex.core.ui.main

import android.app.Notification
import android.app.NotificationChannel
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioPlaybackCaptureConfiguration
import android.media.projection.MediaProjection
import androidx.activity.ComponentActivity
import com.zenrimex.core.camera.CameraH264Service
import com.zenrimex.core.ui.projector.ScreenProjectorService
import com.zenrimex.core.ui.projector.VideoProjectorService
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.utilitytools.FTPServerService

object NewerApiCalls {
    @JvmStatic
    fun createNotificationChannel(id: String, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun startForegroundService(activity: ComponentActivity, intent: Intent): ComponentName? {
        return activity.startForegroundService(intent)
    }

    @JvmStatic
    fun registerReceiver(
        activity: ComponentActivity,
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        flags: Int,
    ): Intent? {
        return activity.registerReceiver(receiver, filter, flags)
    }

    @JvmStatic
    fun createAudioPlaybackCaptureBuilder(projection: MediaProjection): AudioPlaybackCaptureConfiguration.Builder {
        return AudioPlaybackCaptureConfiguration.Builder(projection)
    }

    @JvmStatic
    fun doNothing() {
    }

    /**
     * flags takes a Service STOP_FOREGROUND_* value, for example STOP_FOREGROUND_REMOVE, which
     * also removes the notification.
     */
    @JvmStatic
    fun stopCameraForeground(service: CameraH264Service, flags: Int) {
        service.stopForeground(flags)
    }

    @JvmStatic
    fun stopScreenProjectorForeground(service: ScreenProjectorService, flags: Int) {
        service.stopForeground(flags)
    }

    /**
     * foregroundServiceType must fall within the types the service declares in its manifest, or
     * the platform throws.
     */
    @JvmStatic
    fun startScreenProjectorForeground(
        service: ScreenProjectorService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    @JvmStatic
    fun stopVideoProjectorForeground(service: VideoProjectorService, flags: Int) {
        service.stopForeground(flags)
    }

    @JvmStatic
    fun startVideoProjectorForeground(
        service: VideoProjectorService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    @JvmStatic
    fun stopConnectionMaintainForeground(service: ConnectionMaintainService, flags: Int) {
        service.stopForeground(flags)
    }

    @JvmStatic
    fun startConnectionMaintainForeground(
        service: ConnectionMaintainService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }

    /**
     * Follows the same start pattern as the projector and connection services.
     */
    @JvmStatic
    fun startFtpServerForeground(
        service: FTPServerService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int,
    ) {
        service.startForeground(id, notification, foregroundServiceType)
    }
}
