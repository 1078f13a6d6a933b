/*
 * Runs a foreground service that lets the PC play a file from this device: it serves files over an
 * embedded Apache FtpServer on port 28456 and tells the PC which URL to open. Each start command
 * rebuilds and starts the FTP server; a new thread then opens a dedicated ActiveConnection, sends
 * the URL held in currentFilePath, and starts a KeepAliveWatchdog and a ReceiveThread. The
 * watchdog calls back through ProjectorCallbacks to read the stopped flag and to reach
 * finishSession, which broadcasts the end of the session, stops the service and shows a toast. The
 * shared state (file path, thumbnail, connection, running) is static and exposed through the
 * companion, so the path must be set before the start command's thread reads it. onDestroy tells
 * the PC that the session ended, stops the FTP server and closes the connection.
 */
package com.zenrimex.utilitytools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import common.utils.codec.ByteCodec;

import com.zenrimex.core.DrawableRes;
import com.zenrimex.core.RawIds;
import com.zenrimex.core.StringIds;
import com.zenrimex.network.ActiveConnection;
import com.zenrimex.network.ConnectionInfo;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.ui.WeakActivityHandler;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public final class VideoProjectorService extends Service {
    /**
     * Set in onDestroy and polled by the watchdog through ProjectorCallbacks.isProjectorStopped;
     * volatile so that threads other than the one writing it see the update.
     */
    private volatile boolean stopped;
    private final ServiceHandler handler = new ServiceHandler(this);

    public static final VideoProjectorCompanion companion = new VideoProjectorCompanion(null);

    /**
     * True from onCreate until onDestroy.
     */
    private static boolean running;
    /**
     * Starts empty and is read by startStreaming, so an empty path is sent if nothing has set it
     * first.
     */
    private static String currentFilePath = "";
    public static final boolean isRunning() {
        return running;
    }
    private static Drawable thumbnail;

    private static FtpServer ftpServer;
    /**
     * Created once when the class loads and kept for the life of the process, so every start
     * command and every URL built by updateFtpUrl uses the same password.
     */
    private static final String ftpPassword = newFtpPassword();
    private static final String tag = "VideoProjection";

    /**
     * Encodes 16 random bytes as two lowercase hex digits each, giving 32 characters; masking with
     * 0xff maps a byte such as -1 to 255, which is written as "ff".
     */
    private static String newFtpPassword() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
    private static ActiveConnection connection;


    /**
     * Holds its service weakly; a message whose owner is gone is dropped.
     */
    private static final class ServiceHandler extends WeakActivityHandler<VideoProjectorService> {
        public ServiceHandler(VideoProjectorService videoProjectorService) {
            super(videoProjectorService);
        }


        @Override
        public void handleMessage(Message msg) {
            VideoProjectorService videoProjectorService = getOwner();
            if(videoProjectorService==null){
                return;
            }
            // Message 0 comes from finishSession and shows the finished toast.
            if(msg.what==0){
                Toast.makeText(videoProjectorService, StringIds.videoproject_finished,1).show();
            }
        }
    }


    public static final class VideoProjectorCompanion {
        private VideoProjectorCompanion() {
        }

        public /* synthetic */ VideoProjectorCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getCurrentFilePath(){
            return VideoProjectorService.getCurrentFilePath();
        }

        public final ActiveConnection getConnection(){
            return VideoProjectorService.getConnection();
        }

        public final Drawable getThumbnail(){
            return VideoProjectorService.getThumbnail();
        }

        public final boolean isRunning(){
            return VideoProjectorService.isRunning();
        }

        public final void setCurrentFilePath(String str){
            VideoProjectorService.setCurrentFilePath(str);
        }

        public final void setConnection(ActiveConnection activeConnection){
            VideoProjectorService.setConnection(activeConnection);
        }

        public final void updateFtpUrl(String str){
            StringBuilder sb = new StringBuilder();
            sb.append("ftp://admin:");
            sb.append(VideoProjectorService.ftpPassword);
            sb.append("@");
            ActiveConnection mainConnection = ConnectionMaintainService.companion.getConnection();
            sb.append(mainConnection== null? null :mainConnection.getLocalAddress());
            sb.append(":28456");
            sb.append(str);
            VideoProjectorService.setCurrentFilePath( sb.toString());
        }

        public final void setThumbnail(Drawable drawable){
            VideoProjectorService.setThumbnail(drawable);
        }

    }


    public static final String getCurrentFilePath() {
        return VideoProjectorService.currentFilePath;
    }

    public static final Drawable getThumbnail() {
        return VideoProjectorService.thumbnail;
    }

    public static final boolean isStopped(VideoProjectorService videoProjectorService){
        return videoProjectorService.stopped;
    }

    public static final ActiveConnection getConnection(){
        return VideoProjectorService.connection;
    }

    public static final String getTag(){
        return VideoProjectorService.tag;
    }

    public static final void setCurrentFilePath(String str){
        VideoProjectorService.currentFilePath = str;
    }

    public static final void setThumbnail(Drawable drawable){
        VideoProjectorService.thumbnail=drawable;
    }

    public static final void setConnection(ActiveConnection connection1){
        VideoProjectorService.connection = connection1;
    }


    public static final void stopProjection(VideoProjectorService videoProjectorService){
        videoProjectorService.finishSession();
    }

    /**
     * Announces the end with a broadcast that carries the SessionFinished extra, stops the
     * service, which leads to onDestroy, and posts message 0 for the toast.
     */
    private final void finishSession(){
        Intent intent = new Intent("com.zenrimex.Videoprojector");
        intent.putExtra("SessionFinished",0);
        sendBroadcast(intent);
        stopSelf();
        Message message = new Message();
        message.what = 0x00;
        handler.sendMessage(message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Tapping the notification opens VideoProjectActivity.
        Intent intent = new Intent(this, VideoProjectActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
        String channelID = ConnectionMaintainService.companion.getNotificationChannelId(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelID);
        builder.k("service");
        Notification notification = builder.setOngoing(true).setSmallIcon(DrawableRes.ic_stat_notification).setPriority(-2)
                .setContentTitle(getText(StringIds.videoproject_notify)).setContentText(getText(StringIds.tap_open))
                .setContentIntent(activity).build();
        notification.flags = 32|2;
        // Runs as a foreground service with notification id 1988, then marks the service as
        // running.
        startForeground(1988,notification);
        running =true;

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first, so the watchdog sees the stop through ProjectorCallbacks while the cleanup
        // below runs.
        stopped = true;
        // tells the PC that the session ends
        byte[] bArr = new byte[]{0x03};
        if(connection!=null){
            // Sent before the close below, so the end byte goes out on the still-open connection.
            connection.send(bArr);
        }
        if(ftpServer!=null){
            ftpServer.stop();
        }
        if(connection!=null){
            connection.close();
        }
        // Cleared so that companion.getConnection returns null after the service ends, and a later
        // start creates a fresh connection.
        connection = null;
        running = false;

    }


    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // The FTP user file lives under the app's external files directory in RemoteApp/ftpConfig,
        // which is created when missing.
        File externalFilesDir = getExternalFilesDir(null);
        String str1 = (externalFilesDir == null ? null : externalFilesDir.getAbsolutePath()) + "/RemoteApp/ftpConfig/";
        File file = new File(str1);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Copied from the raw resource ftp_users on every start, which resets the stored users
        // before the admin password is set below.
        ByteCodec.copyRawResource(this, RawIds.ftp_users, str1 + "users.properties");
        FtpServerFactory ftpServerFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        String str2 = str1 + "users.properties";
        File file2 = new File(str2);

        userManagerFactory.setFile(file2);
        UserManager userManager = userManagerFactory.createUserManager();
        try {
            // If the copied file has an admin user, a copy of it with the session password
            // replaces it, so FTP logins must use ftpPassword; without an admin user no password
            // is set.
            User adminUser = userManager.getUserByName("admin");
            if (adminUser != null) {
                BaseUser sessionUser = new BaseUser(adminUser);
                sessionUser.setPassword(ftpPassword);
                userManager.save(sessionUser);
            }
        } catch (FtpException e) {
            e.printStackTrace();
        }
        ftpServerFactory.setUserManager(userManager);


        listenerFactory.setPort(28456);


        ftpServerFactory.addListener("default",listenerFactory.createListener());
        // A server left from an earlier start command is stopped before the new one is created, so
        // two servers do not compete for port 28456.
        if(ftpServer!=null){
            ftpServer.stop();
        }
        ftpServer = ftpServerFactory.createServer();
        if(ftpServer!=null){
            try {
                // A start failure is only logged; the streaming thread below still runs.
                ftpServer.start();
            }catch (FtpException e){
                e.printStackTrace();
            }
        }
        // Wraps startStreaming as a Kotlin Function0 so that it can run on the thread created
        // below.
        final class StreamStartAction extends Lambda<Unit> implements Function0<Unit> {
            StreamStartAction(){
                super(0);

            }


            public final void startStreaming() {
                ActiveConnection mainConnection = ConnectionMaintainService.companion.getConnection();
                ConnectionInfo connectionInfo = mainConnection == null ? null : mainConnection.getConnectionInfo();
                // Without a main connection there is no PC to reach, so nothing is sent and
                // neither the watchdog nor the receive thread starts.
                if (connectionInfo == null) {
                    return;
                }
                try {
                    if (false) throw new SocketException();
                    // Any connection left from an earlier start is closed before the new
                    // ActiveConnection(28454) replaces it.
                    ActiveConnection oldConnection = VideoProjectorService.companion.getConnection();
                    if (oldConnection != null) {
                        oldConnection.close();
                    }
                    VideoProjectorService.companion.setConnection(new ActiveConnection(28454));
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                VideoProjectorCompanion projectorCompanion = VideoProjectorService.companion;
                ActiveConnection conn = projectorCompanion.getConnection();
                if (conn != null) {
                    // The new connection takes its peer details from the main connection, and then
                    // gets setTimeout(0).
                    conn.setConnectionInfo(connectionInfo);
                }
                ActiveConnection conn2 = projectorCompanion.getConnection();
                if (conn2 != null) {
                    conn2.setTimeout(0);
                }
                try {
                    // two header bytes, the path length, then the path
                    byte[] filePathBytes = ByteCodec.stringToBytes(projectorCompanion.getCurrentFilePath());
                    // For a 40-byte path the array is 46 bytes: two zero header bytes, the length
                    // written by ByteCodec.writeInt at offset 2, then the path from offset 6.
                    byte[] data = new byte[filePathBytes.length + 6];
                    data[0] = 0x00;
                    data[1] = 0x00;
                    ByteCodec.writeInt(filePathBytes.length, data, 2);
                    System.arraycopy(filePathBytes, 0, data, 6, filePathBytes.length);

                    ActiveConnection conn3 = projectorCompanion.getConnection();
                    if (conn3 != null) {
                        conn3.trySend(data);
                    }
                    // executeOnExecutor with a new cached pool runs the watchdog outside
                    // AsyncTask's default serial executor, so it does not wait behind tasks
                    // started with execute, such as LoadProcessesTask.
                    new KeepAliveWatchdog(new ProjectorCallbacks(VideoProjectorService.this)).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // Outside the try, so the receive thread starts even when building or sending the
                // URL threw an IOException.
                new ReceiveThread(VideoProjectorService.this).start();

            }

            @Override
            public Unit invoke() {
                startStreaming();
                return Unit.INSTANCE;
            }

        }
        StreamStartAction streamStartAction = new StreamStartAction();
        // Starts the action right away on a new non-daemon thread, so onStartCommand returns
        // without waiting for the network work.
        ThreadsKt.thread(true,
                false, null,
                null,
                -1, streamStartAction);
        return 1;
    }

}
