/*
 * Uploads local files or content Uris to a peer over a data channel, tracking each upload as an
 * UploadContext and mirroring its progress in a notification and in an SQLite history table.
 * uploadFile sends an apply packet with the MD5, size and paths, inserts a history row, and adds
 * the context to uploadContextList. Replies arrive through uploadFileDataChannelEvent, which finds
 * the context by its paths or by uploadID. An approval assigns the uploadID and starts
 * beginUpload, a coroutine that reads the source in chunks and retries each slice packet until the
 * channel accepts it. Pause, resume and cancel come from notification actions through
 * UploadActionReceiver; the receiver and the channel listener are registered by uploadFile and
 * removed once no context is uploading.
 */
package com.zenrimex.core.ui.mycomputer

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.FileExplorerActivity
import com.zenrimex.network.NotificationHelper
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx.Companion.byteArrayToString
import com.zenrimex.utilities.ByteArrayEx.Companion.byteArrayToULong
import com.zenrimex.utilities.ByteArrayEx.Companion.toByteArray
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilities.MD5
import com.zenrimex.utilities.MFile
import com.zenrimex.utilities.StringEx.Companion.getUTF16LEBytesWithNullTerminated
import com.zenrimex.utilitytools.HostFileExplorer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * On API 33 and later the typed getter is used; on older versions the deprecated getter is
 * followed by a safe cast, so an extra of another type yields null instead of throwing.
 */
inline fun <reified T : Serializable> Intent.serializable(key: String): T? = when {
    Build.VERSION.SDK_INT >= 33 -> getSerializableExtra(key, T::class.java)
    else -> @Suppress("DEPRECATION") getSerializableExtra(key) as? T
}

class MUploader(val context: Context) {
    /**
     * Holds one upload's source, progress and control flags. Either sourcePath or uri names the
     * source, and sourcePath wins when both are given. Constructing an instance does blocking I/O,
     * because for a Uri source the init block reads the whole stream to count its length.
     */
    data class UploadContext(
        val showNotification: Boolean,
        private val context: Context?,
        val uri: Uri?,
        private val sourcePath: String?,
        val targetFolderPath: String,
        val uploadFileStatusListener: UploadFileStatusListener,
    ) {
        /**
         * Read by the job's tail after the send loop ends, to choose the cancel path (drop the
         * notification and send a cancel packet) over the pause path.
         */
        var needCancel = false
        /**
         * Compose state, so UI that shows paused or running recomposes when the notification
         * actions or the receiver change it.
         */
        var needPause: Boolean by mutableStateOf(false)
        var notification: NotificationCompat.Builder? = null
        /**
         * Stays 0 until the approval reply assigns it; its low 32 bits serve as the notification
         * id and as the PendingIntent request code.
         */
        var uploadID: ULong = 0uL
        /**
         * Only the application context is held, and weakly; code that reads it must handle null,
         * as the stream, name and notification paths here do.
         */
        private var contextWeakReference = WeakReference<Context?>(context?.applicationContext)
        val md5: ByteArray?
        val fileLength: Long?
        val fileName: String?
        val filePath: String?
        var fileSendLen: Long by mutableLongStateOf(0L)
        /**
         * The send loop runs only while this is UPLOADING, so any other status ends it at the next
         * pass.
         */
        var status: UploadHistoryDatabaseHelper.Status by mutableStateOf(
            UploadHistoryDatabaseHelper.Status.UPLOADING
        )
        var startTimestamp: Long = 0L
        var endTimestamp: Long = 0L
        private var uploadJob: Job? = null
        /**
         * Row id returned by insertData; SQLiteDatabase.insert gives -1 when the insert fails.
         */
        var idInDB: Long? = null
        /**
         * Filled from the approval or identical-file reply with the path the peer reports.
         */
        var finalPath: String = ""
        init {
            // For a Uri source the length is counted by reading a freshly opened stream. It is
            // null when there is neither a path nor a readable Uri, and uploadFile then returns
            // without sending anything.
            fileLength = if (sourcePath != null) {
                File(sourcePath).length()
            } else if (uri != null) {
                val inputStream = contextWeakReference.get()?.contentResolver?.openInputStream(uri)
                val len = inputStream?.let { countBytes(it) }
                inputStream?.close()
                len
            } else {
                null
            }

            // For a Uri the name comes from MFile.getFileName and is null when the weak context is
            // already gone.
            fileName = if (sourcePath != null) {
                File(sourcePath).name
            } else if (uri != null) {
                contextWeakReference.get()?.let { MFile.getFileName(it, uri) }
            } else {
                null
            }

            // For a Uri source this is only a path built from the cache folder and the file name;
            // this code creates no file there, and the string serves as the source path in the
            // apply packet and in reply matching.
            filePath = if (sourcePath != null) {
                File(sourcePath).absolutePath
            } else if (fileName != null) {
                val folderPath = (contextWeakReference.get()?.externalCacheDir?.absolutePath ?: "/storage/emulated/0")
                "$folderPath/$fileName"
            } else {
                null
            }
            Log.e("ds", "init upload context, filePath $filePath, targetFolderPath $targetFolderPath")
            val file = if (sourcePath != null) File(sourcePath) else null
            // A null MD5 makes uploadFile return before anything is sent or recorded.
            md5 = MD5.calculateMD5(contextWeakReference.get(), uri, file)
        }

        /**
         * Setting CANCELED first makes isUploading false, so the loop cannot pick up another
         * chunk. The job's tail then dismisses the notification and sends the cancel packet.
         * Before approval uploadJob is null, so no cancel packet goes out and the notification is
         * left unchanged.
         */
        fun cancelUpload() {
            status = UploadHistoryDatabaseHelper.Status.CANCELED
            endTimestamp = System.currentTimeMillis()
            needCancel = true
            needPause = false
            uploadJob?.cancel()
        }

        /**
         * Status stays UPLOADING; cancelling the job makes the next ensureActive or delay throw,
         * and the tail then swaps the notification to Resume and Cancel actions.
         */
        fun pauseUpload() {
            needPause = true
            needCancel = false
            uploadJob?.cancel()
        }

        /**
         * beginUpload joins the previous job first, so that run's tail has finished before the new
         * job starts sending.
         */
        fun resumeUpload() {
            needPause = false
            needCancel = false

            CoroutineScope(Dispatchers.IO).launch {
                beginUpload()
            }
        }

        /**
         * The constructor's context drives this action refresh, whereas progress updates inside
         * the job use the weak application context.
         */
        suspend fun beginUpload() {
            uploadJob?.join()
            context?.let { context ->
                notification?.let { notification ->
                    notification.clearActions()
                    addPauseActionToNotification(context, notification, uploadID)
                    addCancelActionToNotification(context, notification, uploadID)
                    HostFileExplorer.statusNotify(context, uploadID, notification)
                }
            }

            uploadJob = CoroutineScope(Dispatchers.IO).launch {
                // With no known length there is nothing to compare progress against, so the job
                // ends without sending or reporting.
                val fileLength = fileLength ?: return@launch
                // An exception while opening the source is reported as a failure; a null stream
                // with no exception, such as when the weak context is gone, ends the job silently.
                val fileInputStream = runCatching { getFileInputStream() }
                    .onFailure { reportFailure() }.getOrNull() ?: return@launch
                val result = runCatching {
                    // Every slice uses a 15-byte header, leaving 16384 - 3 - 8 - 4 = 16369 bytes
                    // of payload per packet.
                    val sendBuffer = ByteArray(16384)
                    // 06 08 01 [8 bytes uploadID] [4 bytes count] data
                    sendBuffer[0] = 0x06
                    sendBuffer[1] = 0x08
                    sendBuffer[2] = 0x01.toByte()

                    // The id sits in bytes 3 to 10 and stays there for every chunk; only the count
                    // and the payload change between packets.
                    uploadID.toByteArray(sendBuffer, 3)

                    var sendCount = 0
                    var needReadAndSend = true
                    var percent = 0
                    if (fileSendLen > 0L) {
                        fileInputStream.skip(fileSendLen)
                    }
                    // The loop alternates between two phases: read one chunk into the buffer, then
                    // keep offering that same buffer until the channel accepts it.
                    main@ while (isUploading()) {
                        ensureActive()
                        if (needReadAndSend) {
                            // If each read fills the buffer, a 40000-byte file goes as chunks of
                            // 16369, 16369 and 7262; after the third send fileSendLen is 40000 and
                            // the loop stops. Success itself comes later as a separate reply from
                            // the peer.
                            if (fileSendLen < fileLength) {
                                val realBufferSize =
                                    16384 - 3 - 8 - 4
                                // Data is read straight into the buffer at offset 15, after the
                                // header, so no copy is needed.
                                val count = fileInputStream.read(
                                    sendBuffer,
                                    15,
                                    realBufferSize
                                )
                                // A -1 result before fileLength is reached means the source is
                                // shorter than counted; the IOException that follows is reported
                                // as a failure at the tail.
                                if (count != -1) {
                                    // fileSendLen is counted only after a chunk is sent, so a
                                    // chunk still waiting when the job stops is read again on
                                    // resume.
                                    // 4 bytes read count
                                    count.toByteArray(sendBuffer, 3 + 8)
                                    sendCount = count
                                } else {
                                    throw IOException("Stream ended before the expected length")
                                }
                            } else {
                                break@main
                            }
                            needReadAndSend = false
                        } else {
                            // A false return means the channel did not take the packet, so the
                            // same chunk is retried after 100 ms, and that delay is also where a
                            // pause or cancel takes effect.
                            if (MoApplication.peerConnectionClient?.sendToMBusChannel(
                                    sendBuffer,
                                    sendCount + 3 + 8 + 4
                                ) == false
                            ) {
                                delay(100)
                            } else {
                                fileSendLen += sendCount
                                notification?.let { notification ->
                                    val newPercent =
                                        (fileSendLen.toDouble() / fileLength * 100.0).toInt()
                                    if (newPercent != percent) {
                                        percent = newPercent
                                        val progressText = contextWeakReference.get()?.getString(
                                            R.string.notif_progress_percent,
                                            percent
                                        ) ?: "$percent%"
                                        notification.setContentText(progressText)
                                            .setProgress(100, percent, false)
                                        contextWeakReference.get()?.let {
                                            HostFileExplorer.statusNotify(
                                                it,
                                                uploadID,
                                                notification
                                            )
                                        }

                                    }
                                }

                                // Unlike the notification, the listener is told after every
                                // accepted chunk, on a Dispatchers.IO thread.
                                uploadFileStatusListener.onProgress(
                                    uploadID, fileSendLen, fileLength
                                )
                                needReadAndSend = true
                            }
                        }
                    }
                }
                // runCatching has already caught any error, including cancellation, so the stream
                // is closed after both normal and failed runs.
                fileInputStream.close()
                result.exceptionOrNull()?.let {
                    // Cancellation and user pause or cancel are expected endings, so only other
                    // errors are reported as failures.
                    if (it !is CancellationException && !needCancel && !needPause) reportFailure()
                }
                context?.applicationContext?.let { context ->
                    if (needCancel) {
                        // Notifications are posted under uploadID.toInt(), so that is the id
                        // dismissed here.
                        CoroutineScope(Dispatchers.Main).launch {
                            with(NotificationManagerCompat.from(context)) {
                                cancel(uploadID.toInt())
                            }
                        }

                        // The cancel packet is 06 08 02 followed by the 8-byte id, 11 bytes in
                        // all.
                        val cancelUploadPacket = ByteArray(3 + 8)
                        cancelUploadPacket[0] = 0x06
                        cancelUploadPacket[1] = 0x08
                        cancelUploadPacket[2] = 0x02
                        uploadID.toByteArray(cancelUploadPacket, 3)
                        MoApplication.peerConnectionClient?.sendToMBusChannel(cancelUploadPacket)
                    } else if (needPause) {
                        notification?.let { notification ->
                            notification.clearActions()
                            addResumeActionToNotification(context, notification, uploadID)
                            addCancelActionToNotification(context, notification, uploadID)
                            HostFileExplorer.statusNotify(context, uploadID, notification)
                        }
                    }
                }
            }

        }

        private fun getFileInputStream(): FileInputStream? {
            if (sourcePath != null) {
                val file = File(sourcePath)
                return FileInputStream(file)
            } else {
                val context = contextWeakReference.get() ?: return null
                if (uri != null) {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    // A stream of another type makes this cast throw, and beginUpload's
                    // runCatching turns that into a reported failure.
                    return inputStream as FileInputStream
                }
            }

            return null
        }

        /**
         * Reads to the end in 8 KB steps without closing the stream; the caller in init closes it.
         */
        private fun countBytes(inputStream: InputStream): Long {
            val buffer = ByteArray(8192)
            var total = 0L
            while (true) {
                val read = inputStream.read(buffer)
                if (read < 0) return total
                total += read
            }
        }

        private fun reportFailure() {
            // Status is set through the application's shared MUploader so that its history row is
            // updated too; when that uploader is null, status is left as it was.
            MoApplication.hostFileExplorer?.mUploader?.setUploadContextStatus(this, UploadHistoryDatabaseHelper.Status.FAILED)
            endTimestamp = System.currentTimeMillis()
            uploadFileStatusListener.onFailed(filePath ?: "", targetFolderPath)
            val appContext = contextWeakReference.get() ?: return
            notification?.let { notification ->
                notification.setContentText(appContext.getString(R.string.upload_failed))
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                HostFileExplorer.statusNotify(appContext, uploadID, notification)
            }
        }

        fun isUploading(): Boolean {
            return status == UploadHistoryDatabaseHelper.Status.UPLOADING
        }
    }

    /**
     * Non-null exactly while this class has the receiver registered; uploadFile registers it and
     * the cleanup methods unregister it.
     */
    private var uploadStatusReceiver: UploadActionReceiver? = null

    companion object {
        const val ACTION_UPLOAD_RESUME = "com.zenrimex.file.upload.resume"
        const val ACTION_UPLOAD_PAUSE = "com.zenrimex.file.upload.pause"
        const val ACTION_UPLOAD_CANCEL = "com.zenrimex.file.upload.cancel"

        /**
         * The id travels as a Long extra, because putExtra has no ULong overload, and onReceive
         * turns it back with toULong. Setting the package keeps the broadcast inside this app.
         * Pause, resume and cancel share uploadID.toInt() as request code but use different
         * actions, so each gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes one
         * already made.
         */
        fun addPauseActionToNotification(context: Context, notification: NotificationCompat.Builder, uploadID: ULong) {
            val pauseIntent = Intent(ACTION_UPLOAD_PAUSE).apply {
                putExtra("uploadID", uploadID.toLong())
                `package` = (context.applicationContext).packageName
            }
            val pendingPauseIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                uploadID.toInt(),
                pauseIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            notification.addAction(
                R.drawable.ic_pause_white_36px,
                context.getString(R.string.pause),
                pendingPauseIntent
            )
        }

        /**
         * Same scheme as the pause action; only the action string, icon and label differ.
         */
        fun addResumeActionToNotification(context: Context, notification: NotificationCompat.Builder, uploadID: ULong) {
            val resumeIntent = Intent(ACTION_UPLOAD_RESUME).apply {
                putExtra("uploadID", uploadID.toLong())
                `package` = (context.applicationContext).packageName
            }

            val pendingResumeIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                uploadID.toInt(),
                resumeIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            notification.addAction(
                R.drawable.ic_play_circle_outline_white_36px,
                context.getString(R.string.resume),
                pendingResumeIntent
            )
        }

        /**
         * Same scheme as the pause action, carrying the cancel action string.
         */
        fun addCancelActionToNotification(context: Context, notification: NotificationCompat.Builder, uploadID: ULong) {
            val clearIntent = Intent(ACTION_UPLOAD_CANCEL).apply {
                putExtra("uploadID", uploadID.toLong())
                `package` = (context.applicationContext).packageName
            }

            val pendingClearIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                uploadID.toInt(),
                clearIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            notification.addAction(
                R.drawable.ic_clear_white_36px,
                context.getString(R.string.cancel),
                pendingClearIntent
            )
        }

    }

    val uploadHistoryDatabaseHelper = UploadHistoryDatabaseHelper(context)

    /**
     * An inner class, so it can search the outer uploadContextList; it is registered as not
     * exported, so it only takes broadcasts from this app.
     */
    inner class UploadActionReceiver: BroadcastReceiver() {
        fun registerAction() {
            val uploadActionsFilter = IntentFilter().apply {
                addAction(ACTION_UPLOAD_RESUME)
                addAction(ACTION_UPLOAD_PAUSE)
                addAction(ACTION_UPLOAD_CANCEL)
            }
            ContextCompat.registerReceiver(
                context,
                    this,
                uploadActionsFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        // A missing id, or one that matches no context, leaves everything unchanged.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?: return
            when(intent.action) {
                ACTION_UPLOAD_PAUSE -> {
                    val uploadID = (if (Build.VERSION.SDK_INT >= 33) {
                        intent.getSerializableExtra("uploadID", Long::class.javaObjectType)
                    } else {
                        intent.getSerializableExtra("uploadID") as? Long
                    })?.toULong()?: return
                    uploadContextList.find {
                        it.uploadID == uploadID
                    }?.pauseUpload()

                }
                ACTION_UPLOAD_RESUME -> {
                    val uploadID = (if (Build.VERSION.SDK_INT >= 33) {
                        intent.getSerializableExtra("uploadID", Long::class.javaObjectType)
                    } else {
                        intent.getSerializableExtra("uploadID") as? Long
                    })?.toULong()?: return
                    uploadContextList.find {
                        it.uploadID == uploadID
                    }?.resumeUpload()
                }
                // cancelUpload changes only memory state, so the history row is set to CANCELED
                // here.
                ACTION_UPLOAD_CANCEL -> {
                    val uploadID = (if (Build.VERSION.SDK_INT >= 33) {
                        intent.getSerializableExtra("uploadID", Long::class.javaObjectType)
                    } else {
                        intent.getSerializableExtra("uploadID") as? Long
                    })?.toULong()?: return
                    val uploadContext = uploadContextList.find { it.uploadID == uploadID }
                    if (uploadContext != null) {
                        uploadContext.cancelUpload()
                        uploadContext.idInDB?.let {
                            uploadHistoryDatabaseHelper.updateStatus(
                                it,
                                UploadHistoryDatabaseHelper.Status.CANCELED
                            )
                        }
                    }
                }
            }
        }
    }

    private fun createUploadNotificationChannel(): String{
        // Create and register the notification channel.
        // The importance can be changed to NotificationManager.IMPORTANCE_LOW to show the
        // transfer notification at the bottom of the shade.
        val channelId = NotificationHelper.createChannel(
            context,
            NotificationHelper.uploadChannelId(context),
            context.getString(R.string.active_uploads),
            NotificationManager.IMPORTANCE_HIGH,
            context.getString(R.string.description)
        )
        return channelId
    }

    /**
     * The failure and identical-file callbacks carry paths instead of an id, because the replies
     * behind them can arrive before any uploadID is known.
     */
    interface UploadFileStatusListener {
        fun onSuccess(uploadID: ULong)
        fun onFailed(sourcePath: String, targetFolderPath: String)
        fun onProgress(uploadID: ULong, uploadedSize: Long, totalSize: Long)
        fun onIdenticalFileFound(sourcePath: String, targetFolderPath: String, finalPath: String)
    }

    /**
     * Handles only packets starting 0B 07; the third byte selects the reply kind, and each branch
     * changes only a context that is still uploading.
     */
    private val uploadFileDataChannelEvent = object: PeerConnectionClient.DataChannelEvent {
        override fun onMessage(buffer: ByteBuffer) {
            if (buffer[0] == 0x0B.toByte() && buffer[1] == 0x07.toByte()) {
                if (buffer[2] == 0x00.toByte()) {
                    // MFILE_RP_UPLOAD_FILE_APPROVED
                    val uploadID =
                        byteArrayToULong(
                            buffer.array(),
                            3
                        )

                    // After the 3-byte header and the 8-byte id, the strings start at index 11,
                    // and each returned length moves the index on to the next string.
                    var bufferIndex = 11
                    val (sourcePathLength, sourcePath) = byteArrayToString(buffer.array(), bufferIndex)
                    bufferIndex += sourcePathLength
                    // [8 bytes uploadID] [sourcePath] [targetFolderPath] [finalPath], strings null-terminated utf16le
                    val (targetFolderPathLength, targetFolderPath) = byteArrayToString(buffer.array(), bufferIndex)
                    bufferIndex += targetFolderPathLength
                    val (finalPathLength, finalPath) = byteArrayToString(buffer.array(), bufferIndex)
                    Log.e("ds", "MFILE_RP_UPLOAD_FILE_APPROVED sourcePath $sourcePath")
                    // Approval carries the new uploadID, so the context can only be found by its
                    // paths. Two pending uploads of the same path to the same folder cannot be
                    // told apart; finished ones of the same paths are skipped, as for the other replies.
                    uploadContextList.find {
                        it.isUploading() && it.filePath == sourcePath && it.targetFolderPath == targetFolderPath
                    }?.let {uploadContext ->
                        uploadContext.notification = if (uploadContext.showNotification) startUploadNotification(uploadContext.fileName ?: "Unknown", uploadID)
                        else null

                        uploadContext.uploadID = uploadID
                        uploadContext.finalPath = finalPath
                        Log.e("ds", "finalpath $finalPath, ${uploadContext.finalPath}")
                        // beginUpload blocks on join and file I/O, so it runs off the thread that
                        // delivers messages.
                        CoroutineScope(Dispatchers.IO).launch {
                            uploadContext.beginUpload()
                        }
                    }
                } else if (buffer[2] == 0x03.toByte()) {
                    // MFILE_RP_UPLOAD_FILE_FAILED
                    val (sourcePathLength, sourcePath) = byteArrayToString(buffer.array(), 3)
                    val targetFolderPathIndex = 3 + sourcePathLength
                    val (targetFolderPathLength, targetFolderPath) = byteArrayToString(
                        buffer.array(),
                        targetFolderPathIndex
                    )
                    uploadContextList.find {
                        it.isUploading() && it.filePath == sourcePath && it.targetFolderPath == targetFolderPath
                    }?.let { uploadContext ->
                        uploadContext.uploadFileStatusListener.onFailed(sourcePath, targetFolderPath)
                        uploadContext.endTimestamp = System.currentTimeMillis()
                        // Setting FAILED also stops a running send loop at its next pass.
                        setUploadContextStatus(uploadContext, UploadHistoryDatabaseHelper.Status.FAILED)
                        uploadContext.notification?.let { notification ->
                            notification.setContentText(context.getString(R.string.upload_failed))
                                .setProgress(0, 0, false)
                                .setOngoing(false)
                            HostFileExplorer.statusNotify(
                                context,
                                uploadContext.uploadID,
                                notification
                            )
                        }
                    }

                } else if (buffer[2] == 0x01.toByte()) {
                    // MFILE_RP_UPLOAD_FILE_SUCCESS
                    val uploadID =
                        byteArrayToULong(buffer.array(), 3)
                    Log.e("ds", "MFILE_RP_UPLOAD_FILE_SUCCESS $uploadID, ${uploadContextList[0]}")
                    // Matching requires a context that is still uploading, so a late reply for a
                    // cancelled or finished upload is ignored.
                    uploadContextList.find {  it.isUploading() && it.uploadID == uploadID }?.let {uploadContext ->
                        uploadContext.uploadFileStatusListener.onSuccess(uploadID)
                        setUploadContextStatus(uploadContext, UploadHistoryDatabaseHelper.Status.UPLOADED)
                        uploadContext.endTimestamp = System.currentTimeMillis()
                        uploadContext.notification?.let { notification ->
                            val formattedFileSize = HelperClass.fileSize(uploadContext.fileLength ?: 0L)
                            notification.setContentText(
                                context.getString(
                                    R.string.upload_complete_title,
                                    formattedFileSize[0],
                                    formattedFileSize[1]
                                )
                            )
                                .setProgress(0, 0, false)
                                .setOnlyAlertOnce(false)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setOngoing(false)

                            // A finished upload drops its Pause and Cancel buttons, and
                            // auto-cancel lets a tap dismiss it; setOnlyAlertOnce(false) lets this
                            // last update alert again.
                            notification.clearActions()
                            notification.setAutoCancel(true)

                            HostFileExplorer.statusNotify(
                                context,
                                uploadID,
                                notification
                            )
                        }
                    }
                } else if (buffer[2] == 0x02.toByte()) {
                    // MFILE_RP_UPLOAD_FILE_CANCELED
                    val uploadID = byteArrayToULong(buffer.array(), 3)
                    // Handled like a failure, using the context's own paths for the listener
                    // because the packet carries only the id.
                    uploadContextList.find {  it.isUploading() && it.uploadID == uploadID }?.let {uploadContext ->
                        uploadContext.uploadFileStatusListener.onFailed(
                            uploadContext.filePath ?: "",
                            uploadContext.targetFolderPath
                        )
                        setUploadContextStatus(uploadContext, UploadHistoryDatabaseHelper.Status.FAILED)
                        uploadContext.endTimestamp = System.currentTimeMillis()
                        uploadContext.notification?.let { notification ->
                            notification.setContentText(context.getString(R.string.upload_failed))
                                .setProgress(0, 0, false)
                                .setOngoing(false)
                            HostFileExplorer.statusNotify(
                                context,
                                uploadContext.uploadID,
                                notification
                            )
                        }
                    }
                } else if (buffer[2] == 0x04.toByte()) {
                    // MFILE_RP_UPLOAD_FILE_IDENTICAL_FILE_FOUND
                    // [sourcePath] [targetFolderPath] [finalPath], strings null-terminated utf16le
                    val (sourcePathLength, sourcePath) = byteArrayToString(buffer.array(), 3)
                    val targetFolderPathIndex = 3 + sourcePathLength
                    val (targetFolderPathLength, targetFolderPath) = byteArrayToString(
                        buffer.array(),
                        targetFolderPathIndex
                    )
                    val finalPathIndex = targetFolderPathIndex + targetFolderPathLength
                    val (finalPathLength, finalPath) = byteArrayToString(
                        buffer.array(),
                        finalPathIndex
                    )

                    // The peer already has an identical file, so no data is sent and the upload is
                    // recorded as UPLOADED, with finalPath set to the existing file's path.
                    uploadContextList.find {  it.isUploading() && it.filePath == sourcePath && it.targetFolderPath == targetFolderPath }?.let {uploadContext ->
                        uploadContext.finalPath = finalPath
                        uploadContext.uploadFileStatusListener.onIdenticalFileFound(sourcePath, targetFolderPath, finalPath)
                        setUploadContextStatus(uploadContext, UploadHistoryDatabaseHelper.Status.UPLOADED)
                        uploadContext.endTimestamp = System.currentTimeMillis()
                        uploadContext.notification?.let { notification ->
                            val formattedFileSize = HelperClass.fileSize(uploadContext.fileLength ?: 0L)
                            notification.setContentText(
                                context.getString(
                                    R.string.upload_complete_title,
                                    formattedFileSize[0],
                                    formattedFileSize[1]
                                )
                            )
                                .setProgress(0, 0, false)
                                .setOnlyAlertOnce(false)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setOngoing(false)

                            notification.clearActions()
                            notification.setAutoCancel(true)

                            HostFileExplorer.statusNotify(
                                context,
                                uploadContext.uploadID,
                                notification
                            )
                        }
                    }

                }
            }
        }
    }

    /**
     * Posts straight away with indeterminate progress; setOnlyAlertOnce keeps later progress
     * updates silent. Every upload shares request code 0 for the content intent, so they all open
     * the same activity intent.
     */
    fun startUploadNotification(fileName: String, uploadID: ULong): NotificationCompat.Builder {
        val intent = Intent(context, FileExplorerActivity::class.java).apply {
            flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE)

        val channelID = createUploadNotificationChannel()
        val builder = NotificationHelper.transferBuilder(context, channelID)
            .setSmallIcon(R.drawable.baseline_file_upload_24)
            .setContentTitle(fileName)
            .setContentText(context.getString(R.string.uploading))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .setContentIntent(pendingIntent).setGroup("com.zenrimex.portable.upload")

        HostFileExplorer.statusNotify(context, uploadID, builder)
        return builder
    }

    /**
     * Snapshot state list, so UI that observes it recomposes; finished contexts stay in it until
     * removeUploadContext or cleanUp.
     */
    val uploadContextList = mutableStateListOf<UploadContext>()

    /**
     * A missing MD5, length or path makes it return silently, with no history row and no listener
     * call.
     */
    fun uploadFile(uploadContext: UploadContext) {
        val md5 = uploadContext.md5?: return
        val fileLength = uploadContext.fileLength ?: return
        val filePath = uploadContext.filePath ?: return
        // The receiver and the channel listener are registered together only when no receiver is
        // registered yet, so several uploads share one registration.
        if (uploadStatusReceiver == null) {
            uploadStatusReceiver = UploadActionReceiver().apply {
                registerAction()
            }
            MoApplication.peerConnectionClient?.addDataChannelEvent(uploadFileDataChannelEvent)
        }

        // apply upload file
        // 06 08 00 [MD5] 02 [8 bytes fileSize] [sourcePath nullterminated utf16le] [targetFolderPath nullterminated utf16le]
        val applyUpload = byteArrayOf(0x06, 0x08, 0x00) + md5 + 0x02.toByte()

        // The length goes into exactly 8 bytes, in the byte order that ByteArrayEx's toByteArray
        // defines.
        val fileSizeInBytes = ByteArray(8)
        fileLength.toByteArray(fileSizeInBytes)

        val applyDownloadFilePacket = applyUpload + fileSizeInBytes +
            filePath.getUTF16LEBytesWithNullTerminated() +
            uploadContext.targetFolderPath.getUTF16LEBytesWithNullTerminated()

        uploadContext.startTimestamp = System.currentTimeMillis()
        // The row starts with end time 0 and status uploading; later changes go through
        // updateStatus by idInDB.
        uploadContext.idInDB = uploadHistoryDatabaseHelper.insertData(
            uploadContext.fileName ?: "Unknown",
            uploadContext.filePath,
            uploadContext.targetFolderPath,
            fileLength,
            uploadContext.startTimestamp,
            0,
            uploadContext.uri?.toString()
        )

        // The context is visible to reply matching, with its history row, before the request is
        // sent, so a quick reply finds it.
        uploadContextList += uploadContext
        Log.e("ds", "apply upload file, sourcePath $filePath, targetFolderPath ${uploadContext.targetFolderPath}")
        MoApplication.peerConnectionClient?.sendToMBusChannel(applyDownloadFilePacket)
    }

    /**
     * The history row is updated only for contexts that show a notification, so uploads without
     * one keep their initial uploading status in the table.
     */
    fun setUploadContextStatus(uploadContext: UploadContext, status: UploadHistoryDatabaseHelper.Status) {
        uploadContext.status = status
        if (uploadContext.showNotification) {
            uploadContext.idInDB?.let {
                uploadHistoryDatabaseHelper.updateStatus(it, status)
            }
        }
        // The test runs again on the main thread because a new upload may start before the
        // coroutine runs; only when none is uploading are the receiver and the channel listener
        // removed.
        if (uploadContextList.any { it.isUploading() }) return
        CoroutineScope(Dispatchers.Main).launch {
            if (uploadContextList.any { it.isUploading() }) return@launch
            uploadStatusReceiver?.let {
                context.unregisterReceiver(it)
                uploadStatusReceiver = null
            }
            MoApplication.peerConnectionClient?.removeDataChannelEvent(
                uploadFileDataChannelEvent
            )
        }
    }

    /**
     * The receiver is unregistered on the main thread, but the channel listener is removed at
     * once, on the calling thread.
     */
    fun removeUploadContext(uploadContext: UploadContext) {
        uploadContextList.remove(uploadContext)

        if (uploadContextList.any { it.isUploading() }) return

        CoroutineScope(Dispatchers.Main).launch {
            uploadStatusReceiver?.let {
                context.unregisterReceiver(it)
                uploadStatusReceiver = null
            }
        }
        MoApplication.peerConnectionClient?.removeDataChannelEvent(
            uploadFileDataChannelEvent
        )
    }

    /**
     * Each running upload is marked FAILED in the history before cancelUpload changes its memory
     * status to CANCELED, so the table records failure while the job's tail still sends the cancel
     * packet.
     */
    fun cleanUp() {
        uploadContextList.forEach { uploadContext ->
            if (uploadContext.isUploading()) {
                uploadContext.idInDB?.let {
                    uploadHistoryDatabaseHelper.updateStatus(it, UploadHistoryDatabaseHelper.Status.FAILED)
                }
                uploadContext.cancelUpload()
                CoroutineScope(Dispatchers.Main).launch {
                    with(NotificationManagerCompat.from(context)) {
                        cancel(uploadContext.uploadID.toInt())
                    }
                }
            }
        }
        CoroutineScope(Dispatchers.Main).launch {
            // The list is cleared on the main thread after the cancel loop above, and Compose
            // state lists are observed from there.
            uploadContextList.clear()
            uploadStatusReceiver?.let {
                context.unregisterReceiver(it)
                uploadStatusReceiver = null
            }
        }
        MoApplication.peerConnectionClient?.removeDataChannelEvent(
            uploadFileDataChannelEvent
        )
    }

}
