/*
 * Runs video projection as a foreground service. Each start serves local files over an embedded
 * FTP server on port 28456 with a per-process random password. A background thread then opens a
 * UDP link on port 28454 to the host the application already reached, sends it the FTP URL of the
 * chosen video, and starts the heartbeat and ProjectionReceiveThread. The link, the server and the
 * path sit in the companion, so those helpers share them, and setVideoFilePath must run before a
 * start.
 */
package com.zenrimex.core.ui.projector

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.os.Message
import android.widget.Toast
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.VideoProjectorActivity
import com.zenrimex.network.NetworkUDP
import com.zenrimex.network.NotificationHelper
import com.zenrimex.ui.HandlerEx
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilitytools.MediaCenterHearBeatAsyncTask
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.SocketException
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.FtpException
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser

class VideoProjectorService : Service() {

    private val handler = MyHandler(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationIntent = Intent(this, VideoProjectorActivity::class.java)
        val pendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationHelper.serviceBuilder(
            this,
            NotificationHelper.createChannel(
                this,
                NotificationHelper.videoProjectorChannelId(this),
                getString(R.string.video_projector),
                2
            )
        )
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .setContentTitle(getText(R.string.videoproject_notify))
            .setContentText(getText(R.string.tap_open))
            .setContentIntent(pendingIntent).build()
        notification.flags = Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR
        // API 29 and later take a foreground service type, here data sync.
        if (Build.VERSION.SDK_INT < 29) {
            startForeground(1988, notification)
        } else {
            startForeground(
                1988,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        }

        // A null intent comes from a system restart of this sticky service, so foreground is
        // entered first and the service then stops without projecting.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        isProjecting = true

        //create ftp server
        val ftpConfigDir =
            getExternalFilesDir(null)?.absolutePath + "/ftpConfig/"
        val configDir = File(ftpConfigDir)
        if (!configDir.exists()) {
            configDir.mkdirs()//mkdir include parent path
        }

        //copy user info to the configdir
        HelperClass.copyResourceFile(this, R.raw.users, "$ftpConfigDir${"users.properties"}")

        val serverFactory = FtpServerFactory()
        val listenerFactory = ListenerFactory()
        val userManagerFactory = PropertiesUserManagerFactory()
        val userProperties = File("$ftpConfigDir${"users.properties"}")
        userManagerFactory.setFile(userProperties)
        val userManager = userManagerFactory.createUserManager()
        // The bundled users file is copied again on each start, and the admin entry gets this
        // process's password so it matches the URL from setVideoFilePath; a failed save is only
        // logged.
        try {
            val ftpUser = userManager.getUserByName(FTP_USER_NAME)
            if (ftpUser != null) {
                val user = BaseUser(ftpUser)
                user.password = ftpPassword
                userManager.save(user)
            }
        } catch (e: FtpException) {
            e.printStackTrace()
        }
        serverFactory.setUserManager(userManager)

        listenerFactory.port = 28456
        serverFactory.addListener("default", listenerFactory.createListener())
        // The server is static, so one left by an earlier start is stopped before a new one binds
        // the same port.
        m_server?.stop()
        m_server = serverFactory.createServer()
        try {
            m_server?.start()
        } catch (e: FtpException) {
            e.printStackTrace()
            stopSelf()
            return START_NOT_STICKY
        }


        // Socket work runs off the main thread, and the thread returns if no host is connected
        // through the application's UDP link.
        thread(start = true) {
            val udp = MoApplication.udp
            val hostNamePort = udp?.connectedHost
            if (hostNamePort == null) {
                return@thread
            }
            try {
                networkMediaCenterUDP = NetworkUDP(28454)
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            networkMediaCenterUDP?.connectedHost = hostNamePort
            networkMediaCenterUDP?.setRecvTimeout(0)
            try {
                val bytesUTF16 = HelperClass.getUTF16LEBytes(m_ftpvideofilepath)
                // Byte 0 is the command (0, as PROJECTOR_VIDEO_PLAY), byte 1 is zero, bytes 2 to 5
                // hold the UTF-16LE path length and the path follows; a 10-character path gives 20
                // bytes and a 26-byte packet.
                val bytes = ByteArray(bytesUTF16.size + 6)
                bytes[0] = 0
                bytes[1] = 0
                HelperClass.intToByteArray(bytesUTF16.size, bytes, 2)
                System.arraycopy(bytesUTF16, 0, bytes, 6, bytesUTF16.size)
                // If this send throws, the heartbeat is skipped, but the receive thread below
                // still starts.
                networkMediaCenterUDP?.sendSurely(bytes)

                //heart beat async task
                MediaCenterHearBeatAsyncTask(
                    HeartBeatCallback(this@VideoProjectorService)
                ).executeOnExecutor(Executors.newCachedThreadPool())

            } catch (e: IOException) {
                e.printStackTrace()
            }
            ProjectionReceiveThread(this@VideoProjectorService).start()

        }

        return START_STICKY
    }

    //stop projection when the session finished or the connection is lost
    fun stopProjection() {
        // Reached from the receive thread and from the heartbeat's lost-connection callback. It
        // announces the end through the SessionFinished extra and drops the foreground
        // notification. The toast goes through the handler because this may run off the main
        // thread.
        val updateIntent = Intent("com.zenrimex.Videoprojector")
        updateIntent.putExtra("SessionFinished", 0)
        sendBroadcast(updateIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
        val message = Message()
        message.what = 0
        handler.sendMessage(message)
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Raising needQuit lets the heartbeat see it through HeartBeatCallback.
        needQuit = true
        val bytes = ByteArray(1)
        bytes[0] = 0x03
        // NetworkUDP.send only queues the datagram, so the quit is sent here, before the socket closes.
        val udp = networkMediaCenterUDP
        // The link is captured locally because the field is cleared below while this thread may
        // still be sending byte 0x03 and cleaning up.
        thread {
            runCatching { udp?.mUDPClientSocket?.send(DatagramPacket(bytes, bytes.size, udp.connectedHost?.iNetAddress, 28454)) }
            udp?.cleanUp()
        }
        m_server?.stop()
        networkMediaCenterUDP = null
        isProjecting = false
    }

    private class MyHandler(target: VideoProjectorService) : HandlerEx<VideoProjectorService>(target) {
        override fun handleMessage(msg: Message) {
            // The handler does nothing once the service is gone, and stopProjection sends the only
            // message, what 0.
            val service = reference ?: return
            if (msg.what == 0) {
                Toast.makeText(
                    service,
                    R.string.projector_finished,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * This flag is written in onDestroy and read through HeartBeatCallback, hence volatile.
     */
    @Volatile
    var needQuit: Boolean = false

    companion object {
        const val TAG: String = "VideoProjection"
        private const val PROJECTOR_VIDEO_PLAY: Byte = 0x00
        const val PROJECTOR_VIDEO_SEEK: Byte = 0x01
        const val PROJECTOR_VIDEO_PAUSE: Byte = 0x02
        const val PROJECTOR_VIDEO_RESIZE: Byte = 0x03

        private var m_videopreview: Drawable? = null

        private var m_server: FtpServer? = null
        /**
         * This link is shared with ProjectionReceiveThread, set on the start thread and cleared in
         * onDestroy.
         */
        var networkMediaCenterUDP: NetworkUDP? = null

        private const val FTP_USER_NAME: String = "admin"

        /**
         * Sixteen random bytes are hex-encoded into a 32-character password made once per process,
         * so the stored user and every URL agree.
         */
        private val ftpPassword: String = ByteArray(16).let { bytes ->
            SecureRandom().nextBytes(bytes)
            bytes.joinToString("") { "%02x".format(it) }
        }

        var isProjecting: Boolean = false

        var m_ftpvideofilepath: String = ""
        fun setVideoFilePath(filePath: String) {
            m_ftpvideofilepath =
                "ftp://" + FTP_USER_NAME + ":" + ftpPassword + "@" + MoApplication.udp?.getValidLocalIpAddress() + ":28456" + filePath
        }

        fun setVideoPreview(draw: Drawable) {
            m_videopreview = draw
        }

        fun getVideoPreview(): Drawable? {
            return m_videopreview
        }
    }

}
