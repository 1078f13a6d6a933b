/*
 * Runs an FTP server inside a foreground service. onStartCommand first posts an ongoing,
 * low-importance notification that opens DataCableActivity. It then copies a bundled user list
 * into the app's external files directory and builds an Apache FtpServer from it, with anonymous
 * login enabled and a listener on port 28456, and starts that server. The server instance and the
 * running flag live in the companion object, so onDestroy stops the same server that the last
 * start created. If configuration or startup fails, the flag is cleared and the service stops
 * itself.
 */
package com.zenrimex.utilitytools

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.DataCableActivity
import com.zenrimex.network.NotificationHelper
import com.zenrimex.utilities.HelperClass
import java.io.File
import org.apache.ftpserver.ConnectionConfigFactory
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerConfigurationException
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.FtpException
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory

class FTPServerService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notifyIntent = Intent(this, DataCableActivity::class.java)
        val notifyPendingIntent = PendingIntent.getActivity(
            this, 0, notifyIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val channelId = NotificationHelper.dataCableChannelId(this)
        val notificationBuilder =
            NotificationHelper.serviceBuilder(
                this,
                NotificationHelper.createChannel(
                    this,
                    channelId,
                    getString(R.string.notif_channel_data_cable),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setPriority(-1)
                .setContentTitle(getText(R.string.datacable_notify))
                .setContentText(getText(R.string.tap_open))
                .setContentIntent(notifyPendingIntent)
        val notification = notificationBuilder.build()
        // The flags are assigned straight onto the built notification, so the ongoing and no-clear
        // bits keep the user from swiping it away while the server runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT or
                Notification.FLAG_NO_CLEAR
        // The three-argument startForeground that takes a service type exists from API 29, so
        // older releases use the two-argument form with the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                1987,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(
                1987,
                notification
            )
        }

        // A START_STICKY service that the system recreates receives a null intent. The foreground
        // call above has already happened, so the service can stop cleanly here without restarting
        // the server.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        isRunning = true
        val ftpConfPath = "${getExternalFilesDir(null)?.absolutePath}/ftpConfig/"
        val dir = File(ftpConfPath)
        if (!dir.exists()) dir.mkdirs()
        // The user manager below reads users.properties from this directory, so the copy has to
        // finish before the server is built.
        HelperClass.copyResourceFile(applicationContext, R.raw.users, "${ftpConfPath}users.properties")
        //start server
        val serverFactory = FtpServerFactory()
        val factory = ListenerFactory()
        val userManagerFactory = PropertiesUserManagerFactory()
        val file = File("${ftpConfPath}users.properties")
        userManagerFactory.file = file
        try {
            val userManager = userManagerFactory.createUserManager()
            serverFactory.userManager = userManager
            val con_factory = ConnectionConfigFactory()
            // With anonymous login enabled, clients can also connect without an entry in
            // users.properties.
            con_factory.isAnonymousLoginEnabled = true
            serverFactory.connectionConfig = con_factory.createConnectionConfig()
            factory.port = 28456 //set the port of the listener
            // replace the default listener
            serverFactory.addListener("default", factory.createListener())
            // start the server
            m_server = serverFactory.createServer()
            // Reaching this line without an exception leaves isRunning true, which was set before
            // setup began. Each catch below resets it.
            m_server?.start()
        } catch (e: FtpServerConfigurationException) {
            e.printStackTrace()
            isRunning = false
            stopSelf()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            isRunning = false
            stopSelf()
        } catch (e: FtpException) {
            e.printStackTrace()
            isRunning = false
            stopSelf()
        }
        // This value is returned even when a catch has called stopSelf. Any later restart then
        // comes back through the null-intent branch above.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This stops the companion's shared instance, which is the server created by the most
        // recent successful start.
        m_server?.stop()
        isRunning = false
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        // Compose state, so a screen showing it follows the service starting and stopping.
        var isRunning by mutableStateOf(false)

        /**
         * This lives in the companion so the server reference outlives any single onStartCommand
         * call.
         */
        private var m_server: FtpServer? = null
    }
}
