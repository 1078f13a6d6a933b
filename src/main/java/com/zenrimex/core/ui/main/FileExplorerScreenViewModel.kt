/*
 * Backs a Compose file browser for a remote host, turning user actions into byte messages sent
 * over the peer connection's bus channel and turning the host's replies into observable UI state.
 * Requests go out through sendToMBusChannel with a two-byte header and UTF-16LE null-terminated
 * paths, and replies come back through dataChannelEvent.onMessage, which is routed on its second
 * byte. init must run first: it binds the connection service, registers the reply handler, loads
 * preferences and requests the first listing, and cleanUp undoes those steps. The browse history
 * drives the current directory, and every reply that changes the host's files re-lists that
 * directory.
 */
package com.zenrimex.core.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.text.format.DateFormat
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.mycomputer.MDownloader
import com.zenrimex.core.ui.mycomputer.MFileInfo
import com.zenrimex.core.ui.mycomputer.MUploader
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.MFile
import com.zenrimex.utilities.StringEx
import com.zenrimex.utilitytools.Shortcut
import java.io.File
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds browser state as Compose snapshot state so the screen recomposes when listings, dialogs or
 * the loading flag change. Replies arrive on the data channel's thread and are pushed to the main
 * dispatcher before they touch this state.
 */
class FileExplorerScreenViewModel : ViewModel() {
    companion object {
        /**
         * Drives get an icon from their type code. Entries with attribute bit 0x10 or 0x40 get the
         * folder icon. Anything else is matched by file name, and an entry with a null name keeps
         * the generic file icon.
         */
        fun getIconFromFile(file: MFileInfo): Int {
            val iconId: Int
            if (file.isDrive) {
                // for drives the attribute field holds the drive type
                iconId = when (file.iFileAttributes) {
                    2u -> R.drawable.usb_flash_drive
                    5u -> R.drawable.cd_drive
                    else -> R.drawable.hard_drive
                }
            } else if ((file.iFileAttributes and 0x10u) != 0u || (file.iFileAttributes and 0x40u) != 0u) {
                iconId = R.drawable.folder
            } else {
                iconId = R.drawable.file
                file.cFileName?.let {
                    return getIconFromFileName(it)
                }
            }

            return iconId
        }

        /**
         * The when covers every Shortcut.Type, so only FILE shortcuts fall through to the
         * extension lookup.
         */
        fun getIconFromShortcut(shortcut: Shortcut): Int {

            return when (shortcut.type) {
                Shortcut.Type.HARD_DRIVE -> R.drawable.hard_drive
                Shortcut.Type.CDROM -> R.drawable.cd_drive
                Shortcut.Type.REMOVABLE -> R.drawable.usb_flash_drive
                Shortcut.Type.FOLDER -> R.drawable.folder
                Shortcut.Type.FILE -> getIconFromFileName(shortcut.name)
            }
        }

        /**
         * Takes the text from the last dot onward, so "backup.tar.7z" gives ".7z" and the zip
         * icon. A name with no dot, such as "README", keeps the generic file icon, as does any
         * unlisted extension.
         */
        fun getIconFromFileName(name: String): Int {
            var iconId = R.drawable.file
            val postfixIndex = name.lastIndexOf('.')
            if (postfixIndex != -1) {
                val postfix = name.substring(postfixIndex)
                // extensions are compared case-insensitively
                fun isOneOf(vararg extensions: String) =
                    extensions.any { postfix.equals(it, ignoreCase = true) }
                when {
                    isOneOf(".jpg", ".png", ".gif", ".tiff", ".jpeg", ".bmp") -> {
                        iconId = R.drawable.image_file
                    }
                    isOneOf(".apk") -> {
                        iconId = R.drawable.apk
                    }
                    isOneOf(".wav", ".mp3", ".wma", ".aac", ".ape", ".midi") -> {
                        iconId = R.drawable.audio_file
                    }
                    isOneOf(".txt", ".log", ".ini", ".chm") -> {
                        iconId = R.drawable.txt_file
                    }
                    isOneOf(".zip", ".rar", ".7z") -> {
                        iconId = R.drawable.zip_file
                    }
                    isOneOf(".iso", ".gho", ".img") -> {
                        iconId = R.drawable.cd_disc_file
                    }
                    isOneOf(".exe") -> {
                        iconId = R.drawable.exe_file
                    }
                    isOneOf(".dll", ".sys") -> {
                        iconId = R.drawable.dll_file
                    }
                    isOneOf(".avi", ".rm", ".rmvb", ".mp4", ".mov", ".ASF", ".wmv", ".3GP", ".mkv", ".flv", ".f4v", ".WebM", ".mpg", ".vob") -> {
                        iconId = R.drawable.video_file
                    }
                    isOneOf(".doc", ".docx") -> {
                        iconId = R.drawable.word_file
                    }
                    isOneOf(".xls", ".xlsx") -> {
                        iconId = R.drawable.excel_file
                    }
                    isOneOf(".ppt", ".pptx") -> {
                        iconId = R.drawable.ppt_file
                    }
                }
            }
            return iconId
        }
    }

    /**
     * Mirrors the "isGridLayout" preference; init loads it and toggleLayout writes it back.
     */
    var isGridLayout by mutableStateOf(true)
    /**
     * A stack of visited paths that starts at the root "\\". navigateTo does not push onto it;
     * navigateBack pops it.
     */
    val mBrowseHistory = mutableStateListOf("\\")
    /**
     * Always the top of mBrowseHistory, so it is defined even at the root because the history
     * never drops below one entry.
     */
    val currentDir get() = mBrowseHistory.last()
    var shortcutList = mutableListOf<Shortcut>()
    /**
     * The filtered entries the screen shows. These are filled only on the main thread after a
     * complete listing arrives.
     */
    var showedFilesInDir = mutableStateListOf<MFileInfo>()
    var knownFolders = mutableStateListOf<MFileInfo>()
    /**
     * The entry count the host announced for the listing in progress. It is compared against
     * curFilesInDir.size to know when all parts have arrived.
     */
    var curFilesCountInDir = 0;
    /**
     * Raw entries accumulated across listing messages. Access is synchronized on this list because
     * the data channel thread appends while navigateTo clears.
     */
    var curFilesInDir = arrayListOf<MFileInfo>()
    var isLoading by mutableStateOf(false)
    var snackBarMessage by mutableStateOf<Int?>(null)

    var tryToDeleteFile by mutableStateOf<MFileInfo?>(null)
    var tryToRenameFile by mutableStateOf<MFileInfo?>(null)
    var showPropertyFile by mutableStateOf<MFileInfo?>(null)
    var showNonPremiumUserDownloadSizeLimitDialog: Boolean by mutableStateOf(false)
    var showNonPremiumUserUploadSizeLimitDialog: Boolean by mutableStateOf(false)
    var showTransferList: Boolean by mutableStateOf(false)

    /**
     * Held weakly and set only after the service connects. Calls through it are skipped while it
     * is null or cleared.
     */
    private var connectionMaintainService: WeakReference<ConnectionMaintainService?>? = null
    private var needShowHiddenFiles = false
    private var needHideSystemFiles = false
    private var isServiceBound = false

    private val dataChannelEvent =
        object : PeerConnectionClient.DataChannelEvent {
            override fun onMessage(data: ByteBuffer) {
                // Only messages whose first byte is 11 are handled here. Anything else, and any
                // unknown second byte, is ignored.
                if (data[0].toInt() != 11) {
                    return
                }
                when (data[1].toInt()) {
                    // directory listing
                    0 -> synchronized(curFilesInDir) {
                        // The count is read as four bytes at offset 2, and entries start at offset
                        // 6.
                        curFilesCountInDir = ByteArrayEx.byteArrayToUInt(data.array(), 2).toInt()
                        var i = 6
                        // each entry occupies 548 bytes
                        while (data.remaining() - i >= 548) {
                            val mFileInfo =
                                MFileInfo.fromStream(
                                    data.array(),
                                    i
                                )
                            if (mFileInfo != null) {
                                curFilesInDir.add(mFileInfo)
                            }
                            i += 548
                        }

                        val fileToBeShown = arrayListOf<MFileInfo>()
                        // A listing split over messages is shown only once all parts are in. For
                        // example, with a count of 3, a message carrying 2 entries shows nothing,
                        // and the next carrying 1 makes the size 3 and triggers display.
                        if (curFilesCountInDir == curFilesInDir.size) {
                            for (finfo in curFilesInDir) {
                                if (finfo.cFileName == "." || finfo.cFileName == "..") {
                                    continue
                                }
                                // Drives bypass the system and hidden filters below.
                                if (finfo.isDrive) {
                                    fileToBeShown.add(finfo)
                                    continue
                                }
                                // Attribute bit 4 marks system files, dropped when the
                                // hidsystem_pref preference is on (its default).
                                if (needHideSystemFiles && (finfo.iFileAttributes and 4u) != 0u) {
                                    continue
                                }
                                // Attribute bit 2 marks hidden files; they are shown only when
                                // show_hidden_pref is on.
                                var isHidden: Boolean =
                                    (finfo.iFileAttributes and 2u) != 0u
                                if (needShowHiddenFiles) {
                                    isHidden = isHidden and false
                                }
                                if (!isHidden) {
                                    fileToBeShown.add(finfo)
                                }
                            }

                            // The filtered list is built on the channel thread, then handed to the
                            // main thread. This is where isLoading drops back to false for a
                            // listing.
                            CoroutineScope(Dispatchers.Main).launch {
                                showedFilesInDir.addAll(fileToBeShown)
                                isLoading = false

                                // The drive name requests go out from the IO dispatcher so sending
                                // does not block the main thread. currentDir is read at this
                                // point, after the listing was added.
                                withContext(Dispatchers.IO) {
                                    // at the root, ask for the display name of every drive
                                    if (currentDir == "\\" && fileToBeShown.size > 0) {
                                        fileToBeShown.forEach {
                                            try {
                                                it.cFileName?.let { name ->
                                                    StringEx.getUTF16LEBytesWithNullTerminated(
                                                        name
                                                    )?.also { bytes ->
                                                        val msg = ByteArray(bytes.size + 2)
                                                        // A drive name request is header bytes 6 and 11
                                                        // followed by the entry name. The reply comes back
                                                        // through case 1 of this handler.
                                                        msg[0] = 6
                                                        msg[1] = 11

                                                        bytes.copyInto(
                                                            msg,
                                                            2
                                                        )
                                                        MoApplication.peerConnectionClient?.sendToMBusChannel(
                                                            msg
                                                        )
                                                    }
                                                }
                                            } catch (e: UnsupportedEncodingException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // drive display name
                    1 -> {
                        // The header plus a four-byte name length needs at least 6 bytes.
                        if (data.remaining() < 6) {
                            return
                        }
                        val nameSizeInByte =
                            ByteArrayEx.byteArrayToUInt(data.array(), 2).toInt()
                        // Rejects a length that would read past the message, so the copy below
                        // stays in bounds.
                        if (nameSizeInByte < 0 || nameSizeInByte > data.remaining() - 6) {
                            return
                        }
                        val nameBytes = ByteArray(nameSizeInByte)
                        data.array().copyInto(nameBytes, 0, 6, 6 + nameSizeInByte)
                        // startIndex walks forward through the description records that follow the
                        // name. For example, a 6-byte name occupies bytes 6 to 11, the first
                        // description length is read at 12 to 15, and its text starts at 16.
                        var startIndex = 6 + nameSizeInByte
                        val name = String(nameBytes, StandardCharsets.UTF_16LE)

                        val size = showedFilesInDir.size
                        for (i in 0 until size) {
                            val fileInfo = showedFilesInDir[i]
                            // Every shown entry with the matching name gets the description;
                            // fileInfo is captured so the main-thread write targets the same entry.
                            if (fileInfo.cFileName == name) {
                                // Each matching entry consumes one length-prefixed description.
                                // The loop stops once fewer than four bytes remain for the next
                                // length.
                                if (data.remaining() - startIndex < 4) {
                                    break
                                }
                                val descrSizeInByte =
                                    ByteArrayEx.byteArrayToUInt(data.array(), startIndex).toInt()
                                startIndex += 4
                                // The bounds check mirrors the one on the name, so a bad length
                                // ends the scan instead of overreading.
                                if (descrSizeInByte < 0 || descrSizeInByte > data.remaining() - startIndex) {
                                    break
                                }
                                val descrBytes = ByteArray(descrSizeInByte)
                                data.array().copyInto(
                                    descrBytes, 0, startIndex, startIndex + descrSizeInByte
                                )
                                CoroutineScope(Dispatchers.Main).launch {
                                    fileInfo.displayName = String(
                                        descrBytes,
                                        StandardCharsets.UTF_16LE
                                    )
                                }
                            }
                        }

                    }
                    // rename result
                    2 -> {
                        Log.e("ds","MFILE_RP_RENAME")
                        // Byte 2 equal to 1 means success, and any other value is reported as a
                        // failure.
                        val succeed = data[2].toInt() == 1
                        CoroutineScope(Dispatchers.Main).launch {
                            isLoading = false
                            snackBarMessage =
                                if (succeed) R.string.toast_rename_success
                                else R.string.toast_rename_failed

                            // The directory is re-listed so the renamed entry appears under its
                            // new name.
                            navigateTo(currentDir)
                        }
                    }
                    // delete result
                    3 -> {
                        // Same result layout as rename: byte 2 equal to 1 means the delete
                        // succeeded.
                        val succeed = data[2].toInt() == 1
                        CoroutineScope(Dispatchers.Main).launch {
                            isLoading = false
                            snackBarMessage =
                                if (succeed) R.string.mc_toast_delsuccess
                                else R.string.mc_toast_delfailed

                            // The directory is re-listed so the deleted entry disappears.
                            navigateTo(currentDir)
                        }
                    }
                }
            }
        }

    private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // A binder of another type leaves the reference holding null rather than throwing.
                val binder: ConnectionMaintainService.LocalBinder? =
                    service as? ConnectionMaintainService.LocalBinder
                connectionMaintainService = WeakReference(binder?.service)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                connectionMaintainService = null
            }
        }

    /**
     * Must run before any browsing, since navigateTo relies on the registered event to receive the
     * listing. The reply handler is added before the first request so that reply reaches
     * onMessage.
     */
    suspend fun init(context: Context) {
        context.bindService(
            Intent(context, ConnectionMaintainService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
        // Recorded so cleanUp unbinds only once, even when the service never connected.
        isServiceBound = true

        shortcutList.clear()
        shortcutList.addAll(Shortcut.getShortcuts(context))

        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Both filter flags are read once here. A preference change takes effect on the next init,
        // and each listing applies the flags as they stand.
        needShowHiddenFiles = preferences.getBoolean(
            "show_hidden_pref",
            false
        )
        needHideSystemFiles = preferences.getBoolean(
            "hidsystem_pref",
            true
        )

        isGridLayout = preferences.getBoolean("isGridLayout", true)
        // Lists the current directory, which on a fresh model is the root "\\".
        navigateTo(currentDir)
    }

    /**
     * Flips the layout and stores it at once with apply, so the next init restores the same
     * choice.
     */
    fun toggleLayout(context: Context) {
        isGridLayout = !isGridLayout
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()
        editor.putBoolean("isGridLayout", isGridLayout)
        editor.apply()
    }

    /**
     * Reverses init: it unbinds, deletes the temp folder and removes the reply handler. The temp
     * folder is kept while the service reports a download in progress, and also when the service
     * is not connected.
     */
    fun cleanUp(context: Context) {
        // The binding made in init is released here whether or not the service is connected now.
        if (isServiceBound) {
            context.unbindService(serviceConnection)
            isServiceBound = false
        }
        connectionMaintainService?.get()?.let {
            if (!it.isDownloading) {
                MFile.deleteTempFolder(context)
            }
        }
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
    }

    /**
     * Clears the message so the same snackbar is not shown again on recomposition.
     */
    fun onSnackBarShown() {
        snackBarMessage = null
    }

    /**
     * Pops the top path and re-lists the one beneath it. At the root, with only "\\" left, it
     * finishes the hosting activity instead.
     */
    fun navigateBack(context: Context) {
        if (mBrowseHistory.size > 1) {
            mBrowseHistory.removeAt(mBrowseHistory.size - 1)
            navigateTo(mBrowseHistory.last())
        } else {
            context.getActivity()?.finish()
        }
    }

    fun navigateTo(path: String) {
        // This is a no-op unless the connected host is authenticated. It does not push path onto
        // mBrowseHistory; callers append it.
        if (MoApplication.connectedHost?.isAuthenticated != true) return
        Log.e("ds","navigateTo $path")
        // The shown and raw lists are reset before sending, so replies are collected only for this
        // request. curFilesInDir is cleared under the same lock the reply handler uses.
        isLoading = true
        showedFilesInDir.clear()
        synchronized(curFilesInDir) {
            curFilesInDir.clear()
            curFilesCountInDir = 0
        }
        CoroutineScope(Dispatchers.IO).launch {
            // runCatching swallows any encoding or send failure. In that case no reply comes and
            // isLoading stays true.
            runCatching {
                // request the directory listing
                val msg = ByteArray(2)
                msg[0] = 6
                msg[1] = 0

                StringEx.getUTF16LEBytesWithNullTerminated(path)?.also {
                    MoApplication.peerConnectionClient?.sendToMBusChannel(msg + it)
                }
            }
        }
    }

    /**
     * Sends header 6 and 5, then the old name, then the new name, each null-terminated UTF-16LE.
     * This runs on the caller's thread, and any exception is swallowed. The result arrives in case
     * 2 of onMessage.
     */
    fun renameFile(target: String, rename: String) {
        runCatching {
            val targetBytes = StringEx.getUTF16LEBytesWithNullTerminated(target)
            val renameBytes = StringEx.getUTF16LEBytesWithNullTerminated(rename)
            val msg = ByteArray(targetBytes.size + 2 + renameBytes.size)
            msg[0] = 6
            msg[1] = 5
            targetBytes.copyInto(msg, 2)
            renameBytes.copyInto(msg, targetBytes.size + 2)

            MoApplication.peerConnectionClient?.sendToMBusChannel(msg)
        }
    }

    fun downloadFile(file: MFileInfo, context: Context) {
        // The limit is 10 MiB, strictly greater than 10485760 bytes. A file of exactly that size
        // is allowed.
        if (!MoApplication.user.isPremium && getFileSizeLong(file) > 10UL * 1024UL * 1024UL) {
            showNonPremiumUserDownloadSizeLimitDialog = true
            return
        }
        connectionMaintainService?.get()?.registerDownloadStatusReceiver()
        // Without a temp folder the download is skipped silently.
        val tempFolder = MFile.generateRandomTempFolder(context) ?: return
        // The downloader sends the request and receives the blocks.
        MoApplication.hostFileExplorer?.mDownloader?.downloadFile(
            tempFolder, getFileLocation(file), true, true,
            object : MDownloader.DownloadListener {
                // Both callbacks are empty, so this model reacts neither to progress nor to
                // completion.
                override fun updateProgress(
                    downloadID: ULong,
                    downloadSize: ULong,
                    totalSize: ULong
                ) {
                }

                override fun onComplete(file: File, downloadID: ULong, isSuccess: Boolean) {
                }
            }
        )
    }

    /**
     * Uploads a file picked on the phone into the folder shown now. Non-premium users are limited
     * to 10 MiB, as for downloads.
     */
    fun uploadFile(context: Context, uri: Uri) {
        // The target folder is captured before the coroutine starts, so navigating away during the
        // upload does not change where the file goes.
        val targetFolderPath = currentDir
        CoroutineScope(Dispatchers.IO).launch {
            // The upload context reads the file's length and MD5 when it is built.
            val uploadContext = MUploader.UploadContext(
                true, context.applicationContext, uri, null, targetFolderPath, uploadFileStatusListener
            )
            // An unknown length counts as 0 and passes the limit.
            if (!MoApplication.user.isPremium && (uploadContext.fileLength ?: 0L) > 10L * 1024L * 1024L) {
                showNonPremiumUserUploadSizeLimitDialog = true
                return@launch
            }
            MoApplication.hostFileExplorer?.mUploader?.uploadFile(uploadContext)
        }
    }

    /**
     * Joins the current directory and the entry name with one backslash. At the root "\\" the name
     * alone is used, so "C:\\" with "a.txt" gives "C:\\a.txt" and "C:\\dir" gives
     * "C:\\dir\\a.txt". A null name at the root yields "/".
     */
    fun getFileLocation(mFileInfo: MFileInfo): String {
        var fileLoc = mFileInfo.cFileName
        if (currentDir != "\\") {
            fileLoc = if (currentDir[currentDir.length - 1] != '\\') {
                "$currentDir\\$fileLoc"
            } else currentDir + fileLoc
        }
        return fileLoc ?: "/"
    }

    /**
     * A delete request is header bytes 6 and 2 followed by the full path from getFileLocation. It
     * is sent from the IO dispatcher, any exception is swallowed, and the result is handled in
     * case 3.
     */
    fun removeFile(file: MFileInfo) {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                getFileLocation(file).let {
                    StringEx.getUTF16LEBytesWithNullTerminated(
                        it
                    )
                }?.also {
                    val msg = ByteArray(it.size + 2)
                    msg[0] = 6
                    msg[1] = 2
                    it.copyInto(msg, 2)
                    MoApplication.peerConnectionClient?.sendToMBusChannel(msg)
                }
            }
        }
    }

    /**
     * Bit 1 is read-only and bit 2 is hidden. Both set give "readOnly | hide", one gives just that
     * label, and neither gives the normal label.
     */
    fun getAttribute(context: Context, mFileInfo: MFileInfo): String {
        val isHide =
            (mFileInfo.iFileAttributes and 2u) != 0u
        val hide =
            if (isHide) context.getText(R.string.mc_attri_hide).toString() else ""
        val isReadOnly =
            (mFileInfo.iFileAttributes and 1u) != ((0.toUInt()))
        val readOnly =
            if (isReadOnly) context.getText(R.string.mc_attri_readonly).toString() else ""
        return if (readOnly.isEmpty() && hide.isEmpty()) {
            context.getText(R.string.mc_attri_normal).toString()
        } else if (readOnly.isNotEmpty() && hide.isNotEmpty()) "$readOnly | $hide" else "$readOnly$hide"
    }

    /**
     * A path ending in a backslash is shown whole, for example "C:\\". Otherwise only the last
     * segment is shown, so "C:\\dir\\sub" gives "sub". At the root it also copies the shown
     * entries into knownFolders, so that list follows whatever the root listing held when the
     * title was last computed.
     */
    fun getTitle(context: Context): String {
        var title = context.getString(R.string.file_explorer)
        Log.e("ds","getTitle $currentDir")
        if (currentDir.endsWith("\\")) {
            if (currentDir == "\\") {
                title = context.getString(R.string.file_explorer)
                knownFolders.clear()
                showedFilesInDir.forEach {
                    knownFolders.add(it)
                }
            } else {
                title = currentDir
            }
        } else {
            val start: Int = currentDir.lastIndexOf("\\")
            if (start != -1) {
                title = currentDir.substring(start + 1)
            }
        }
        return title
    }

    fun isDirectory(file: MFileInfo): Boolean {
        // Uses the same 0x10 and 0x40 bits as the folder test in getIconFromFile.
        return (file.iFileAttributes and 16u) != 0u || (file.iFileAttributes and 64u) != 0u
    }

    /**
     * Drives show total and free space, plain files show a formatted size, and entries with either
     * folder bit show their last write time formatted with a pattern from resources.
     */
    fun getFileDetail(context: Context, file: MFileInfo): String {
        var fileSizeStr = ""
        if (file.isDrive) {
            fileSizeStr = getDriveSizeInfo(context, file)
        } else {
            // plain files show their size, folders and devices their last write time
            if (file.iFileAttributes and 0x10u == 0u
                && file.iFileAttributes and 0x40u == 0u
            ) {
                fileSizeStr = getFileSize(file)
            } else {
                fileSizeStr =
                    DateFormat.format(
                        context.getText(R.string.mc_time_formate),
                        file.lastWriteTime
                    ).toString()
            }
        }
        return fileSizeStr
    }

    /**
     * Joins the two 32-bit halves into one size; high 1 and low 5 give 4294967301.
     */
    fun getFileSizeLong(file: MFileInfo): ULong {
        var nFileSizeLow = file.nFileSizeLow.toULong()
        var nFileSizeHigh = file.nFileSizeHigh.toULong()
        val fileSizeL = (nFileSizeHigh shl 32) or (nFileSizeLow)
        return fileSizeL
    }

    /**
     * Picks the largest unit below the value and formats it with two decimals and the default
     * locale. For example, 1536 bytes gives "1.50KB", and anything from 1 GiB up is given in GB.
     */
    private fun getFileSize(file: MFileInfo): String {
        val size: ULong =
            (file.nFileSizeHigh.toULong() shl 32) or file.nFileSizeLow.toULong()
        val sizeStr: Float
        val kb: String
        when {
            size < 1024u -> {
                sizeStr = size.toFloat()
                kb = "bytes"
            }
            size >= 1024u && size < 1024u * 1024u -> {
                sizeStr = size.toFloat() / 1024
                kb = "KB"
            }
            size >= 1024u * 1024u && size < 1024u * 1024u * 1024u -> {
                sizeStr = size.toFloat() / (1024 * 1024)
                kb = "MB"
            }
            else -> {
                sizeStr = size.toFloat() / (1024 * 1024 * 1024)
                kb = "GB"
            }
        }
        return String.format(Locale.getDefault(), "%.2f%s", sizeStr, kb)
    }

    // for drives the size fields hold total and free space in MB
    private fun getDriveSizeInfo(
        context: Context,
        file: MFileInfo
    ): String {
        var fileSizeStr: String
        val freeStr: String
        // Values above 1024 MB are divided by 1024 and labelled GB. For example, 2048 gives
        // "2.00GB", while exactly 1024 stays "1024.00MB".
        val fileSize =
            if (file.nFileSizeHigh > 1024u) file.nFileSizeHigh.toFloat() / 1024 else file.nFileSizeHigh.toFloat()
        fileSizeStr = if (file.nFileSizeHigh > 1024u) "GB" else "MB"
        val freeSize =
            if (file.nFileSizeLow > 1024u) file.nFileSizeLow.toFloat() / 1024 else file.nFileSizeLow.toFloat()
        freeStr = if (file.nFileSizeLow > 1024u) "GB" else "MB"

        fileSizeStr = String.format(
            Locale.getDefault(), "%.2f%s %s %.2f%s",
            fileSize, fileSizeStr, context.getText(R.string.mc_diskdrive_detail),
            freeSize, freeStr
        )
        return fileSizeStr
    }

    /**
     * Only success triggers a visible effect: it re-lists currentDir as it is when the upload
     * finishes. The other callbacks just log.
     */
    val uploadFileStatusListener = object : MUploader.UploadFileStatusListener {
        override fun onSuccess(uploadID: ULong) {
            Log.e("ds", "onSuccess $uploadID")
            navigateTo(currentDir)
        }

        override fun onIdenticalFileFound(sourcePath: String, targetFolderPath: String, finalPath: String) {
            Log.e("ds", "onIdenticalFileFound $sourcePath $targetFolderPath $finalPath")
        }

        override fun onFailed(sourcePath: String, targetFolderPath: String) {
            Log.e("ds", "onFailed $sourcePath $targetFolderPath")
        }

        override fun onProgress(
            uploadID: ULong,
            uploadedSize: Long,
            totalSize: Long
        ) {
        }
    }
}
