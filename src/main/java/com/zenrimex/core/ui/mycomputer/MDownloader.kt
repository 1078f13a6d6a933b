/*
 * Downloads files from a connected host over the peer data channel and writes them to local
 * storage, tracking each transfer as a DownloadItem in a Compose state list. downloadFile queues
 * an item, registers the broadcast receiver and the data-channel listener once, and sends the
 * request. The listener then matches incoming header and block messages to items by host path or
 * download ID and feeds the bytes into writeData, which checks MD5 at the end and updates the
 * notification, the history database and the caller's listener. Notification buttons reach
 * DownloadActionReceiver, which sends pause, resume or stop commands to the host, and the host's
 * replies finish those state changes. Once no item is still downloading, setDownloadItemStatus,
 * removeDownloadItem or cleanUp detach the receiver and the listener.
 */
package com.zenrimex.core.ui.mycomputer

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
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.main.FileExplorerActivity
import com.zenrimex.network.NotificationHelper
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilities.MD5
import com.zenrimex.utilities.MFile
import com.zenrimex.utilities.OpenFileSelector
import com.zenrimex.utilities.StringEx
import com.zenrimex.utilitytools.HostFileExplorer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MDownloader(val context: Context) {
    companion object {
        /**
         * These action strings are used both by the notification button intents and by the
         * receiver's IntentFilter, so the two must stay equal.
         */
        const val ACTION_DOWNLOAD_PAUSE = "com.zenrimex.file.download.pause"
        const val ACTION_DOWNLOAD_RESUME = "com.zenrimex.file.download.resume"
        const val ACTION_DOWNLOAD_CANCEL = "com.zenrimex.file.download.cancel"
    }

    /**
     * One transfer from the host, keyed by pathInHost until the first header message supplies
     * downloadID. Inner class so writeData can reach the outer context, database helper and
     * setDownloadItemStatus.
     */
    inner class DownloadItem(
        val showNotification: Boolean,
        val copyToDownloads: Boolean,
        var pathInHost: String,
        val targetFile: File,
        private val downloadListener: DownloadListener
    ) {
        /**
         * Stays null when showNotification is false, and until the first header message arrives,
         * because the notification needs the download ID.
         */
        var notification: NotificationCompat.Builder? = null
        /**
         * History row id; set only when showNotification is true, so all database updates are
         * skipped otherwise.
         */
        var idInDB: Long? = null
        var startTimestamp: Long = 0
        var endTimestamp: Long = 0
        var resolvedUri: Uri? = null
        /**
         * Compose state, so UI observing the item recomposes on status changes; isDownloading and
         * the teardown checks read it.
         */
        var status: DownloadHistoryDatabaseHelper.Status by mutableStateOf(
            DownloadHistoryDatabaseHelper.Status.DOWNLOADING
        )

        val isDownloading
            get() = status == DownloadHistoryDatabaseHelper.Status.DOWNLOADING

        /**
         * Records whether the lazy stream was ever created, so closeOut can close it without
         * touching out, which would create an empty target file.
         */
        var outOpened = false
            private set
        /**
         * Opened on the first write, creating missing parent folders; the target file is truncated
         * at that moment.
         */
        val out: FileOutputStream by lazy {
            targetFile.parentFile?.mkdirs()
            outOpened = true
            FileOutputStream(targetFile)
        }

        /**
         * Zero until the header message supplies the real size; writeData treats reaching exactly
         * this count as completion.
         */
        var fileSize: ULong = 0UL
        var downloadID: ULong = 0UL
        /**
         * Bytes written so far; besides driving progress, it is sent as the restart offset in the
         * resume command.
         */
        var writtenSize by mutableStateOf(0uL)
        private var lastProgress = 0
        var md5: ByteArray? = null
        /**
         * Set when the user taps pause and cleared by cancel; when the host's stop reply arrives
         * it decides whether the stop is a pause or a cancel.
         */
        var needPause by mutableStateOf(false)
        /**
         * Set only after the host confirms the stop, and tested by the cancel action to decide
         * whether the transfer can be cancelled locally.
         */
        var isPaused by mutableStateOf(false)
        /**
         * Takes the text after the last backslash, e.g. "C:\dir\a.txt" gives "a.txt"; a path with
         * no backslash gives "".
         */
        val fileName: String get() {
            val pos = pathInHost.lastIndexOf("\\")
            if (pos == -1) return ""
            return pathInHost.substring(pos + 1)
        }

        /**
         * Appends one block and decides between completion and a progress update. Completion needs
         * writtenSize to equal fileSize exactly, so a block that overshoots leaves the item in the
         * progress branch.
         */
        fun writeData(data: ByteArray, offset: Int, length: Int) {
            out.write(data, offset, length)
            writtenSize += length.toULong()

            if (writtenSize == fileSize) {
                // complete downloading
                out.flush()
                out.close()
                // A missing MD5 counts as failure, so a transfer whose header never arrived is
                // never reported as successful.
                val isSuccess = md5?.let {
                    MD5.checkMD5(it, targetFile)
                } ?: false

                // The listener hears the result before the file is copied to Downloads and before
                // the status changes.
                downloadListener.onComplete(targetFile, downloadID, isSuccess)

                if (isSuccess) {
                    // When copying to Downloads, the notification and history point at the copy's
                    // URI; if the copy returns null, the tap intent falls back to the local file.
                    val completedUri = if (copyToDownloads)
                        MFile.copyFileToDownloads(context, targetFile)
                    else Uri.fromFile(targetFile)
                    resolvedUri = completedUri

                    notification?.apply {
                        val sizeText = HelperClass.fileSize(fileSize.toLong())
                        setContentText(
                            context.getString(
                                R.string.download_complete_title,
                                sizeText[0],
                                sizeText[1]
                            )
                        ).setProgress(
                            0, 0, false
                        ).setOnlyAlertOnce(false).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(false)
                        // Tapping the finished notification opens the file rather than the
                        // explorer screen, and the pause/cancel buttons are removed because they
                        // no longer apply.
                        setContentIntent(
                            PendingIntent.getActivity(
                                context,
                                0,
                                OpenFileSelector.getIntent(completedUri ?: Uri.fromFile(targetFile), targetFile.absolutePath),
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                        clearActions()
                        setAutoCancel(true)
                    }
                    // Marking DOWNLOADED also closes the stream again (closeOut ignores a second
                    // close) and may tear down the receiver if this was the last active item.
                    setDownloadItemStatus(this, DownloadHistoryDatabaseHelper.Status.DOWNLOADED)
                    idInDB?.let { downloadHistoryDatabaseHelper.updateUri(it, completedUri?.toString()) }
                } else {
                    notification?.setContentText(context.getString(R.string.download_failed))
                        ?.setProgress(
                            0, 0, false
                        )?.setOngoing(false)
                    setDownloadItemStatus(this, DownloadHistoryDatabaseHelper.Status.FAILED)
                }
                notification?.let { HostFileExplorer.statusNotify(context, downloadID, it) }
            } else {
                // Progress is a whole percentage; e.g. 120 of 1000 bytes gives 12.
                val progress = (writtenSize.toDouble() / fileSize.toDouble() * 100.0).toInt()
                // Notification updates are throttled to steps of more than 5 points: after 12, a
                // value of 17 is skipped and 18 updates. The listener below still gets every
                // block.
                if (progress - lastProgress > 5) {
                    lastProgress = progress
                    notification?.apply {
                        setContentText(
                            context.getString(
                                R.string.notif_progress_percent,
                                progress
                            )
                        ).setProgress(
                            100, progress, false
                        )
                    }?.let { HostFileExplorer.statusNotify(context, downloadID, it) }
                }
                downloadListener.updateProgress(downloadID, writtenSize, fileSize)
            }
        }
    }

    /**
     * Backs the download history list; rows are written only for items shown with a notification.
     */
    val downloadHistoryDatabaseHelper = DownloadHistoryDatabaseHelper(context)

    /**
     * Snapshot state list shared by the UI, the receiver and the data-channel listener; lookups
     * are by pathInHost before the ID is known and by downloadID after.
     */
    val downloadItemList = mutableStateListOf<DownloadItem>()

    /**
     * True while any item still has DOWNLOADING status.
     */
    fun isDownloading(): Boolean {
        return downloadItemList.any { it.isDownloading }
    }

    /**
     * Drops the item and releases its stream. The receiver and data-channel listener are detached
     * only if no remaining item is still downloading.
     */
    fun removeDownloadItem(downloadItem: DownloadItem) {
        downloadItemList.remove(downloadItem)
        closeOut(downloadItem)
        if (downloadItemList.any { it.isDownloading }) return
        downloadStatusReceiver?.let {
            context.unregisterReceiver(it)
            downloadStatusReceiver = null
        }
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
    }

    /**
     * Non-null exactly while the receiver is registered; downloadFile uses it to register the
     * receiver and listener only once.
     */
    private var downloadStatusReceiver: DownloadActionReceiver? = null

    /**
     * Turns notification button taps into commands to the host. Each branch reads the download ID
     * stored as a Long extra, converts it to ULong, and ignores the intent if the extra or the
     * matching item is missing.
     */
    inner class DownloadActionReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent?
        ) {
            Log.e("ds", "onReceive ${intent?.action}")
            when (intent?.action) {
                ACTION_DOWNLOAD_PAUSE -> {
                    val downloadID =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // From API 33 the typed getSerializableExtra overload is used; older
                            // releases use the untyped one with a safe cast.
                            intent?.getSerializableExtra("downloadID", Long::class.javaObjectType)
                        } else {
                            intent?.getSerializableExtra("downloadID") as? Long
                        })?.toULong() ?: return
                    val downloadItem = downloadItemList.firstOrNull {
                        it.downloadID == downloadID
                    } ?: return

                    Log.e("ds", "pause download id = ${downloadID.toString()}")
                    // Only records the request; isPaused is set later, when the host's stop reply
                    // arrives in the data-channel listener.
                    downloadItem.needPause = true

                    // Stop command: two header bytes followed by the 8-byte download ID at offset
                    // 2.
                    val commandToSend = ByteArray(10)
                    commandToSend[0] = 0x06
                    commandToSend[1] = 4
                    ByteArrayEx.toByteArray(downloadID, commandToSend, 2)
                    MoApplication.peerConnectionClient?.sendToMBusChannel(commandToSend)
                }

                ACTION_DOWNLOAD_RESUME -> {
                    val downloadID =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent?.getSerializableExtra("downloadID", Long::class.javaObjectType)
                        } else {
                            intent?.getSerializableExtra("downloadID") as? Long
                        })?.toULong() ?: return
                    val downloadItem = downloadItemList.firstOrNull {
                        it.downloadID == downloadID
                    } ?: return

                    Log.e("ds", "resume download id = ${downloadID.toString()}")

                    // Resume is sent only if a pause was requested, so a tap on a stale resume
                    // button for a cancelled item does nothing.
                    if (downloadItem.needPause) {
                        val pathInBytes = StringEx.getUTF16LEBytesWithNullTerminated(downloadItem.pathInHost)
                        // header(2) + download id(8) + written size(8) + path
                        val commandToSend =
                            ByteArray(pathInBytes.size + 18)
                        commandToSend[0] = 0x06
                        commandToSend[1] = 6
                        ByteArrayEx.toByteArray(downloadID, commandToSend, 2)
                        // The written size tells the host where to continue. Layout example: an
                        // 18-byte encoded path gives a 36-byte command with the ID at 2, the size
                        // at 10 and the path at 18.
                        ByteArrayEx.toByteArray(downloadItem.writtenSize, commandToSend, 10)

                        System.arraycopy(
                            pathInBytes, 0, commandToSend, 18,
                            pathInBytes.size
                        )
                        MoApplication.peerConnectionClient?.sendToMBusChannel(commandToSend)
                    }
                }

                ACTION_DOWNLOAD_CANCEL -> {
                    val downloadID =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent?.getSerializableExtra("downloadID", Long::class.javaObjectType)
                        } else {
                            intent?.getSerializableExtra("downloadID") as? Long
                        })?.toULong() ?: return
                    val downloadItem = downloadItemList.firstOrNull {
                        it.downloadID == downloadID
                    } ?: return

                    Log.e("ds", "cancel download id = ${downloadID.toString()}")
                    // A transfer the host has already stopped can be cancelled locally: the status
                    // is set and the notification removed on the main thread.
                    if (downloadItem.isPaused) {
                        setDownloadItemStatus(downloadItem, DownloadHistoryDatabaseHelper.Status.CANCELED)
                        CoroutineScope(Dispatchers.Main).launch {
                            NotificationManagerCompat.from(this@MDownloader.context)
                                .cancel(downloadItem.downloadID.toInt())
                        }
                    } else {
                        // Clearing needPause before sending the stop command makes the host's stop
                        // reply be treated as a cancel, not a pause.
                        downloadItem.needPause = false
                        val commandToSend = ByteArray(10)
                        commandToSend[0] = 0x06
                        commandToSend[1] = 4
                        ByteArrayEx.toByteArray(downloadID, commandToSend, 2)
                        MoApplication.peerConnectionClient?.sendToMBusChannel(commandToSend)
                    }
                }
            }
        }

        /**
         * Registered as not exported; the button intents set this app's package, so they still
         * reach it.
         */
        fun registerAction() {
            val intentFilter = IntentFilter().apply {
                addAction(ACTION_DOWNLOAD_RESUME)
                addAction(ACTION_DOWNLOAD_PAUSE)
                addAction(ACTION_DOWNLOAD_CANCEL)
            }
            ContextCompat.registerReceiver(
                context,
                this,
                intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Close errors are ignored so teardown keeps going; items whose stream was never opened are
     * skipped.
     */
    private fun closeOut(item: DownloadItem) {
        if (item.outOpened) runCatching { item.out.close() }
    }

    /**
     * Checks that length bytes from offset fit in the backing array. Subtracting instead of adding
     * avoids Int overflow, and a block size read as 0xFFFFFFFF becomes -1 and is rejected. E.g. a
     * 50-byte array with offset 39 and length 12 fails because 12 > 11.
     */
    private fun inBounds(data: ByteBuffer, offset: Int, length: Int): Boolean =
        offset >= 0 && length >= 0 && length <= data.array().size - offset

    /**
     * Handles host messages whose first byte is 0x0B. With second byte 0x04, the third byte
     * selects the first header plus block (0x00), a plain data block (0x01) or a header plus block
     * after a resume (0x02). Second byte 0x05 is the host's stop reply.
     */
    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            if (data.get(0) == 0x0B.toByte()) {
                if (data.get(1) == 0x04.toByte()) {
                    if (data.get(2) == 0x00.toByte()) {
                        // Needs the 39-byte fixed header before any field is read.
                        if (!inBounds(data, 0, 39)) return
                        // id(8) at 3, md5(16) at 11, file size(8) at 27, path size(4) at 35,
                        // UTF-16LE path at 39, then block size(4) and block data
                        val queueID =
                            ByteArrayEx.byteArrayToULong(
                                data.array(),
                                3
                            )

                        val md5 = ByteArray(16)
                        System.arraycopy(
                            data.array(),
                            11,
                            md5,
                            0,
                            16
                        )

                        val fileSize = ByteArrayEx.byteArrayToULong(
                            data.array(),
                            27
                        )

                        val pathSize = ByteArrayEx.byteArrayToUInt(
                            data.array(),
                            35
                        ).toInt()
                        // Rejects a declared path length that runs past the message.
                        if (!inBounds(data, 39, pathSize)) return

                        val charset = Charset.forName("UTF-16LE")
                        val path = String(
                            data.array(),
                            39,
                            pathSize,
                            charset
                        )

                        val length = path.lastIndexOf("\\")
                        // A path with no backslash cannot be matched to a request made through
                        // downloadFile, which rejects such paths, so the message is dropped.
                        if (length == -1) return
                        val fileName = path.substring(length + 1)

                        // The item is found by host path because its downloadID is still zero
                        // here; from this point later blocks are matched by the ID assigned below.
                        downloadItemList.firstOrNull {
                            it.pathInHost == path
                        }?.let {
                            // The notification is created only now because its ID and button
                            // request codes come from the queue ID.
                            val notification = if (it.showNotification)
                                startDownloadNotification(fileName, queueID)
                            else null
                            it.notification = notification
                            it.downloadID = queueID
                            it.md5 = md5
                            it.fileSize = fileSize
                            // The history row was written with size 0; the size is known now.
                            it.idInDB?.let { idInDB ->
                                downloadHistoryDatabaseHelper.updateFileLength(idInDB, fileSize.toLong())
                            }

                            // The block size and data follow the path, at 39 + pathSize and 43 +
                            // pathSize.
                            if (!inBounds(data, 39 + pathSize, 4)) return
                            val downloadBlockSize = ByteArrayEx.byteArrayToUInt(
                                data.array(),
                                39 + pathSize
                            ).toInt()
                            if (!inBounds(data, 43 + pathSize, downloadBlockSize)) return

                            it.writeData(
                                data.array(),
                                43 + pathSize,
                                downloadBlockSize
                            )
                        }
                    } else if (data.get(2) == 0x01.toByte()) {
                        // A data block needs a 15-byte header: the ID at 3 and the block size at
                        // 11, then the data from offset 15.
                        if (!inBounds(data, 0, 15)) return
                        val queueID =
                            ByteArrayEx.byteArrayToULong(
                                data.array(),
                                3
                            )

                        val dataSize = ByteArrayEx.byteArrayToUInt(
                            data.array(),
                            11
                        ).toInt()
                        // Blocks for unknown IDs, e.g. after the item was removed, are dropped.
                        val downloadItem = downloadItemList.firstOrNull {
                            it.downloadID == queueID
                        } ?: return
                        if (!inBounds(data, 15, dataSize)) return
                        downloadItem.writeData(
                            data.array(),
                            15,
                            dataSize
                        )
                    } else if (data.get(2).toInt() == 0x02) {
                        // A resume reply repeats the first header's layout, so the same offsets
                        // and bounds checks apply.
                        if (!inBounds(data, 0, 39)) return
                        val queueID =
                            ByteArrayEx.byteArrayToULong(
                                data.array(),
                                3
                            )

                        val md5 = ByteArray(16)
                        System.arraycopy(
                            data.array(),
                            11,
                            md5,
                            0,
                            16
                        )

                        val fileSize = ByteArrayEx.byteArrayToULong(
                            data.array(),
                            27
                        )

                        val pathSize = ByteArrayEx.byteArrayToUInt(
                            data.array(),
                            35
                        ).toInt()
                        if (!inBounds(data, 39, pathSize)) return

                        downloadItemList.firstOrNull {
                            it.downloadID == queueID
                        }?.let {
                            // The resume is accepted only if a pause was requested and the MD5 and
                            // size match what the first header gave, so bytes from a changed file
                            // are not appended to the partial one.
                            if (it.needPause && it.md5.contentEquals(md5) && it.fileSize == fileSize) {
                                it.needPause = false
                                it.isPaused = false

                                // Swaps the resume button back to pause now that data is flowing
                                // again.
                                it.notification?.apply {
                                    clearActions()
                                    addPauseActionToNotification(this, queueID)
                                    addCancelActionToNotification(this, queueID)
                                    HostFileExplorer.statusNotify(context, queueID, this)
                                }

                                if (!inBounds(data, 39 + pathSize, 4)) return
                                val downloadBlockSize = ByteArrayEx.byteArrayToUInt(
                                    data.array(),
                                    39 + pathSize
                                ).toInt()
                                if (!inBounds(data, 43 + pathSize, downloadBlockSize)) return

                                it.writeData(
                                    data.array(),
                                    43 + pathSize,
                                    downloadBlockSize
                                )
                            }
                        }
                    }
                } else if (data.get(1).toInt() == 0x05) {
                    // Stop reply: the download ID is read directly at offset 2.
                    val queueID =
                        ByteArrayEx.byteArrayToULong(
                            data.array(),
                            2
                        )
                    val downloadItem = downloadItemList.firstOrNull {
                        it.downloadID == queueID
                    } ?: return
                    //暂停下载
                    if (downloadItem.needPause) {
                        // needPause still set means the stop was a pause: the item is marked
                        // paused and its notification offers resume and cancel.
                        downloadItem.isPaused = true
                        downloadItem.notification?.let {
                            it.clearActions()
                            addResumeActionToNotification(it, queueID)
                            addCancelActionToNotification(it, queueID)
                            HostFileExplorer.statusNotify(context, queueID, it)
                        }
                    } else {
                        // Without a pending pause the stop is treated as a cancel, which also runs
                        // the teardown check in setDownloadItemStatus.
                        setDownloadItemStatus(downloadItem, DownloadHistoryDatabaseHelper.Status.CANCELED)
                        CoroutineScope(Dispatchers.Main).launch {
                            NotificationManagerCompat.from(this@MDownloader.context)
                                .cancel(queueID.toInt())
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a download of targetPath into destFolder, named after the text after the last
     * backslash; a path with no backslash returns without doing anything.
     */
    fun downloadFile(
        destFolder: File,
        targetPath: String,
        showNotification: Boolean,
        copyToDownloads: Boolean,
        listener: DownloadListener
    ) {
        val fileName = with(targetPath) {
            val pos = lastIndexOf("\\")
            if (pos == -1) return
            substring(pos + 1)
        }

        val downloadPath = File(destFolder, fileName)
        val downloadItem = DownloadItem(
            showNotification,
            copyToDownloads,
            targetPath,
            downloadPath,
            listener
        )

        val existItem = downloadItemList.firstOrNull {
            it.pathInHost == targetPath
        }
        // A second request for a path that is still downloading is ignored; a finished, failed or
        // cancelled item for the same path is replaced.
        if (existItem != null) {
            if (existItem.isDownloading) return
            downloadItemList.remove(existItem)
        }
        // Any existing local file is deleted so the new transfer starts from empty.
        if (downloadPath.exists()) {
            downloadPath.delete()
        }

        downloadItemList.add(downloadItem)
        downloadItem.startTimestamp = System.currentTimeMillis()
        if (showNotification) {
            // The row is inserted with size 0 and end time 0; the size is filled in when the first
            // header arrives.
            downloadItem.idInDB =
                downloadHistoryDatabaseHelper.insertData(
                    downloadItem.pathInHost,
                    downloadItem.fileSize.toLong(),
                    downloadItem.startTimestamp,
                    0L
                )
        }

        // The receiver and the data-channel listener are attached together, and only while the
        // receiver is null, so repeated downloads do not register them twice.
        if (downloadStatusReceiver == null) {
            downloadStatusReceiver =
                DownloadActionReceiver().also {
                    it.registerAction()
                }
            MoApplication.peerConnectionClient?.addDataChannelEvent(
                dataChannelEvent
            )
        }

        // The request is sent off the main thread; any exception while building or sending it is
        // swallowed by runCatching, and the item stays DOWNLOADING.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val nameData =
                    StringEx.getUTF16LEBytesWithNullTerminated(targetPath)
                // Request layout: two header bytes followed by the encoded host path.
                val command = ByteArray(2 + nameData.size)
                command[0] = 6
                command[1] = 1
                System.arraycopy(
                    nameData, 0, command, 2,
                    nameData.size
                )
                MoApplication.peerConnectionClient?.sendToMBusChannel(command)
            }
        }
    }

    /**
     * The single place where an item leaves DOWNLOADING: it records the new status, closes the
     * file and updates history for notified items.
     */
    fun setDownloadItemStatus(
        downloadItem: DownloadItem,
        status: DownloadHistoryDatabaseHelper.Status
    ) {
        downloadItem.status = status
        closeOut(downloadItem)
        if (downloadItem.showNotification) {
            downloadItem.idInDB?.let {
                downloadHistoryDatabaseHelper.updateStatus(it, status)
            }
        }
        // Teardown runs only once no item is still downloading.
        if (downloadItemList.any { it.isDownloading }) return
        CoroutineScope(Dispatchers.Main).launch {
            // Checked again on the main thread because a new download may have started between
            // posting and running.
            if (downloadItemList.any { it.isDownloading }) return@launch
            // The temp folder is deleted only if the receiver was still registered, so a second
            // teardown does nothing.
            downloadStatusReceiver?.let {
                context.unregisterReceiver(it)
                downloadStatusReceiver = null
                MFile.deleteTempFolder(context)
            }
            MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
        }
    }

    /**
     * Returns the channel ID that NotificationHelper.createChannel yields, so callers use that
     * value rather than the one they asked for.
     */
    private fun createDownloadNotificationChannel(): String {
        val channelID = NotificationHelper.downloadChannelId(context)
        val name = context.getString(R.string.active_downloads)
        val descriptionText = context.getString(R.string.description)
        return NotificationHelper.createChannel(
            context,
            channelID,
            name,
            NotificationManager.IMPORTANCE_HIGH,
            descriptionText
        )
    }

    /**
     * Builds and posts the in-progress notification with an indeterminate bar, pause and cancel
     * buttons, and a tap that opens FileExplorerActivity; the builder is returned so writeData can
     * update it.
     */
    fun startDownloadNotification(fileName: String, downloadID: ULong): NotificationCompat.Builder {
        val pendingIntent = Intent(context, FileExplorerActivity::class.java).let {
            it.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            PendingIntent.getActivity(
                context,
                0,
                it,
                PendingIntent.FLAG_IMMUTABLE
            )
        }

        val channelID = createDownloadNotificationChannel()
        val builder = NotificationHelper.transferBuilder(context, channelID)
            .setSmallIcon(R.drawable.baseline_download_24)
            .setContentTitle(fileName)
            .setContentText(context.getString(R.string.downloading))
            .setCategory(NotificationCompat.CATEGORY_PROGRESS).setPriority(
                NotificationCompat.PRIORITY_MAX
            )
            .setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(100, 0, true)
            .setContentIntent(pendingIntent)
            .setGroup("com.zenrimex.portable.download")

        addPauseActionToNotification(builder, downloadID)
        addCancelActionToNotification(builder, downloadID)

        HostFileExplorer.statusNotify(context, downloadID, builder)
        return builder
    }

    /**
     * The download ID is both the Long extra the receiver reads back and the request code.
     * FLAG_UPDATE_CURRENT refreshes any earlier intent for the same download, and the different
     * action strings keep pause, cancel and resume apart.
     */
    fun addPauseActionToNotification(notification: NotificationCompat.Builder, downloadID: ULong) {
        val pendingIntent = Intent(ACTION_DOWNLOAD_PAUSE).apply {
            putExtra(
                "downloadID",
                downloadID.toLong()
            )
            `package` = context.applicationContext.packageName
        }.let {
            PendingIntent.getBroadcast(
                context.applicationContext,
                downloadID.toInt(),
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        notification.addAction(
            R.drawable.ic_pause_white_36px,
            context.getString(R.string.pause),
            pendingIntent
        )
    }

    /**
     * Same pattern as the pause button, with the cancel action.
     */
    fun addCancelActionToNotification(notification: NotificationCompat.Builder, downloadID: ULong) {
        val pendingIntent = Intent(ACTION_DOWNLOAD_CANCEL).apply {
            putExtra(
                "downloadID",
                downloadID.toLong()
            )
            `package` = context.applicationContext.packageName
        }.let {
            PendingIntent.getBroadcast(
                context.applicationContext,
                downloadID.toInt(),
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        notification.addAction(
            R.drawable.ic_clear_white_36px,
            context.getString(R.string.cancel),
            pendingIntent
        )
    }

    /**
     * Same pattern as the pause button, with the resume action; it is added only after the host
     * confirms a pause.
     */
    fun addResumeActionToNotification(notification: NotificationCompat.Builder, downloadID: ULong) {
        val pendingIntent = Intent(ACTION_DOWNLOAD_RESUME).apply {
            putExtra(
                "downloadID",
                downloadID.toLong()
            )
            `package` = context.applicationContext.packageName
        }.let {
            PendingIntent.getBroadcast(
                context.applicationContext,
                downloadID.toInt(),
                it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        notification.addAction(
            R.drawable.ic_play_circle_outline_white_36px,
            context.getString(R.string.resume),
            pendingIntent
        )
    }

    /**
     * Marks every notified in-progress item FAILED in history, removes those notifications, then
     * closes all streams, clears the list and unregisters the receiver on the main thread.
     */
    fun cleanUp() {
        downloadItemList.forEach {
            if (it.isDownloading && it.showNotification) {
                it.idInDB?.let { idInDB ->
                    downloadHistoryDatabaseHelper.updateStatus(
                        idInDB,
                        DownloadHistoryDatabaseHelper.Status.FAILED
                    )
                }
                CoroutineScope(Dispatchers.Main).launch {
                    NotificationManagerCompat.from(this@MDownloader.context)
                        .cancel(it.downloadID.toInt())
                }
            }
        }

        CoroutineScope(Dispatchers.Main).launch {
            downloadItemList.forEach { closeOut(it) }
            downloadItemList.clear()
            downloadStatusReceiver?.let {
                context.unregisterReceiver(it)
                downloadStatusReceiver = null
                MFile.deleteTempFolder(context)
            }
        }

        // Unlike the receiver, the data-channel listener is removed right away, so no more blocks
        // are written while the main-thread part is still pending.
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
    }

    /**
     * Implemented by callers of downloadFile. writeData calls onComplete once, when writtenSize
     * reaches fileSize, and calls updateProgress after every other block.
     */
    interface DownloadListener {
        /**
         * 下载文件完成
         * @param downloadID
         * @param isSuccess     是否下载并校验成功
         */
        @Throws(IOException::class)
        fun onComplete(file: File, downloadID: ULong, isSuccess: Boolean)

        /**
         * 更新下载进度
         */
        fun updateProgress(downloadID: ULong, downloadSize: ULong, totalSize: ULong)
    }
}
