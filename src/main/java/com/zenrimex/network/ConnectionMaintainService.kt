package com.zenrimex.network

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.NewerApiCalls
import com.zenrimex.core.ui.main.ComMainActivity
import com.zenrimex.core.ui.mycomputer.MDownloader
import com.zenrimex.utilities.ByteArrayEx
import kotlin.random.Random

/**
 * Foreground service that keeps the app's process, and so its connection to the PC, alive while
 * the app is in the background. MoApplication starts it once a host is authenticated and stops
 * it when the connection ends; the file explorer binds to it while downloads run.
 */
class ConnectionMaintainService : Service() {
    inner class LocalBinder : Binder() {
        val service: ConnectionMaintainService
            get() = this@ConnectionMaintainService
    }

    private val localBinder = LocalBinder()
    private var downloadStatusReceiver: BroadcastReceiver? = null

    /** True while the file explorer's downloader still has a download running. */
    val isDownloading: Boolean
        get() = MoApplication.hostFileExplorer?.mDownloader?.isDownloading() == true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification(getString(R.string.tap_open))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NewerApiCalls.startConnectionMaintainForeground(
                this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    private fun buildNotification(text: CharSequence): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, ComMainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val hostName = MoApplication.connectedHost?.name ?: MoApplication.connectingHost?.name ?: ""
        return NotificationHelper.serviceBuilder(
            this,
            NotificationHelper.createChannel(
                this,
                NotificationHelper.connectionChannelId(this),
                getString(R.string.connected),
                NotificationManager.IMPORTANCE_LOW
            )
        )
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setContentTitle("${getString(R.string.connected_to)} $hostName")
            .setContentText(text)
            .setContentIntent(openIntent)
            .build()
    }

    /**
     * Follows the downloader's pause, resume and cancel actions, so the service's notification
     * tells while a download runs. Registered once, for the service's lifetime.
     */
    fun registerDownloadStatusReceiver() {
        if (downloadStatusReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val text = getString(if (intent?.action == MDownloader.ACTION_DOWNLOAD_RESUME) R.string.downloading else R.string.tap_open)
                getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
            }
        }
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter().apply {
                addAction(MDownloader.ACTION_DOWNLOAD_PAUSE)
                addAction(MDownloader.ACTION_DOWNLOAD_RESUME)
                addAction(MDownloader.ACTION_DOWNLOAD_CANCEL)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        downloadStatusReceiver = receiver
    }

    override fun onBind(intent: Intent): IBinder = localBinder

    override fun onDestroy() {
        downloadStatusReceiver?.let { unregisterReceiver(it) }
        downloadStatusReceiver = null
        NewerApiCalls.stopConnectionMaintainForeground(this, STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1986

        fun startService(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ConnectionMaintainService::class.java))
        }

        /**
         * The 8 bytes that identify this phone to the PC (discovery and handshake): the 64-bit
         * ANDROID_ID, or a random id kept in the preferences where the system gives none.
         */
        fun getAndroidID(context: Context): ByteArray {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.toULongOrNull(16)?.toLong() ?: run {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                preferences.getLong("android_id", 0L).takeIf { it != 0L }
                    ?: Random.nextLong().also { preferences.edit().putLong("android_id", it).apply() }
            }
            return ByteArray(8).also { ByteArrayEx.toByteArray(androidId, it) }
        }
    }
}
