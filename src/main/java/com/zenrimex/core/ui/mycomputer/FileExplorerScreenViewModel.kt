/*
 * Backs a Compose screen that browses a remote host's files over the peer connection's bus
 * channel. It sends listing, rename, delete and display-name requests, and rebuilds the visible
 * list from the replies. navigateTo resets state and sends a listing request. The dataChannelEvent
 * listener, registered in init and removed in cleanUp, gathers fixed-size records into
 * curFilesInDir under a lock, filters them by the hidden and system preferences once the announced
 * count is reached, and publishes them to showedFilesInDir on the main thread. mBrowseHistory
 * works as a path stack whose last entry is the current directory, and getFileLocation and
 * getTitle both rely on it.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx
import com.zenrimex.utilities.MFile
import com.zenrimex.utilities.StringEx
import com.zenrimex.utilitytools.Shortcut
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileExplorerScreenViewModel : ViewModel() {
    companion object {
        /**
         * Drives are matched on the whole attribute value: 2u gives the USB icon, 5u the CD icon
         * and anything else the hard drive icon. Other entries with bit 16 or bit 64 set are
         * folders, the same test isDirectory uses. Everything else goes to the file-name lookup,
         * or to the generic file icon when the name is null.
         */
        fun getIconFromFile(file: MFileInfo): Int {
            return if (file.isDrive) {
                when (file.iFileAttributes) {
                    2u -> R.drawable.usb_flash_drive
                    5u -> R.drawable.cd_drive
                    else -> R.drawable.hard_drive
                }
            } else if ((file.iFileAttributes and 16u) != 0u || (file.iFileAttributes and 64u) != 0u) {
                R.drawable.folder
            } else {
                file.cFileName?.let { getIconFromFileName(it) } ?: R.drawable.file
            }
        }

        /**
         * The when is exhaustive over Shortcut.Type, so any new type needs a branch here before
         * this compiles.
         */
        fun getIconFromShortcut(shortcut: Shortcut): Int {
            return when (shortcut.type) {
                Shortcut.Type.HARD_DRIVE -> R.drawable.hard_drive
                Shortcut.Type.CDROM -> R.drawable.cd_drive
                Shortcut.Type.REMOVABLE -> R.drawable.usb_flash_drive
                Shortcut.Type.FOLDER -> R.drawable.folder
                Shortcut.Type.FILE -> {
                    getIconFromFileName(shortcut.name)
                }
            }
        }

        /**
         * The suffix runs from the last dot to the end, so "backup.tar.zip" yields ".zip" and the
         * zip icon. A name without a dot, or with an unlisted suffix, keeps the generic file icon.
         * Every comparison ignores case, so ".ASF" also matches ".asf".
         */
        private fun getIconFromFileName(name: String): Int {
            var file = (R.drawable.file)
            val dot = name.lastIndexOf('.')
            if (dot != -1) {
                // The dot stays in the suffix, and a name such as ".hidden" uses the whole name as
                // its suffix.
                val suffix = name.substring(dot)
                if (suffix.equals(".jpg", true) || suffix.equals(".png", true) ||
                    suffix.equals(".gif", true) || suffix.equals(
                        ".tiff",
                        true
                    ) ||
                    suffix.equals(".jpeg", true) || suffix.equals(".bmp", true)
                )
                    file = R.drawable.image_file
                else if (suffix.equals(".apk", true))
                    file = R.drawable.apk
                else if (suffix.equals(".wav", true) || suffix.equals(".mp3", true) ||
                    suffix.equals(".wma", true) || suffix.equals(".aac", true) ||
                    suffix.equals(
                        ".ape",
                        true
                    ) || suffix.equals(".midi", true)
                )
                    file = R.drawable.audio_file
                else if (suffix.equals(".txt", true) || suffix.equals(".log", true) ||
                    suffix.equals(
                        ".ini",
                        true
                    ) || suffix.equals(".chm", true)
                )
                    file = R.drawable.txt_file
                else if (suffix.equals(".zip", true) || suffix.equals(".rar", true) ||
                    suffix.equals(
                        ".7z",
                        true
                    )
                )
                    file = R.drawable.zip_file
                else if (suffix.equals(".iso", true) || suffix.equals(".gho", true) ||
                    suffix
                        .equals(".img", true)
                )
                    file = R.drawable.cd_disc_file
                else if (suffix.equals(".exe", true))
                    file = R.drawable.exe_file
                else if (suffix.equals(".dll", true) || suffix.equals(".sys", true))
                    file = R.drawable.dll_file
                else if (suffix.equals(".avi", true) || suffix.equals(".rm", true) ||
                    suffix
                        .equals(".rmvb", true) || suffix.equals(".mp4", true) ||
                    suffix
                        .equals(".mov", true) || suffix.equals(".ASF", true) ||
                    suffix
                        .equals(".wmv", true) || suffix.equals(".3GP", true) ||
                    suffix
                        .equals(".mkv", true) || suffix.equals(".flv", true) ||
                    suffix
                        .equals(".f4v", true) || suffix.equals(".WebM", true) ||
                    suffix
                        .equals(".mpg", true) || suffix.equals(".vob", true)
                )
                    file = R.drawable.video_file
                else if (suffix.equals(".doc", true) || suffix.equals(".docx", true))
                    file = R.drawable.word_file
                else if (suffix.equals(".xls", true) || suffix.equals(".xlsx", true))
                    file = R.drawable.excel_file
                else if (suffix.equals(".ppt", true) || suffix.equals(".pptx", true)) file =
                    R.drawable.ppt_file
            }
            return file
        }

    }

    /**
     * Compose-observed. init loads it from the "isGridLayout" preference and toggleLayout writes
     * it back.
     */
    var isGridLayout: Boolean by mutableStateOf(true)

    var isLoading: Boolean by mutableStateOf(false)

    /**
     * Starts with the root marker, a single backslash. navigateBack never removes the last entry,
     * so last() in getCurrentDir always finds an element.
     */
    val mBrowseHistory = mutableStateListOf("\\")
    var knownFolders = mutableStateListOf<MFileInfo>()
    /**
     * Raw, unfiltered records of the listing being received. They are changed only inside
     * synchronized(curFilesInDir), together with curFilesCountInDir.
     */
    var curFilesInDir = arrayListOf<MFileInfo>()
    var shortcutList: MutableList<Shortcut> = arrayListOf()
    /**
     * Filtered entries that the UI shows. At the root, getTitle copies them into knownFolders.
     */
    var showedFilesInDir = mutableStateListOf<MFileInfo>()
    /**
     * Entry count announced in the listing header. Reaching it in curFilesInDir.size is the only
     * signal that a listing is complete.
     */
    var curFilesCountInDir = 0
    /**
     * A non-null value names the entry the delete dialog is for; null means no dialog.
     */
    var tryToDeleteFile: MFileInfo? by mutableStateOf(null)
    var tryToRenameFile: MFileInfo? by mutableStateOf(null)
    var showPropertyFile: MFileInfo? by mutableStateOf(null)
    var showNonPremiumUserDownloadSizeLimitDialog: Boolean by mutableStateOf(false)
    var showNonPremiumUserUploadSizeLimitDialog: Boolean by mutableStateOf(false)

    /**
     * String resource id of a pending snackbar. onSnackBarShown resets it to null so the same
     * message is not shown again.
     */
    var snackBarMessage: Int? by mutableStateOf(null)
    /**
     * Read in init from "hidsystem_pref", which defaults to true, and consulted when a listing is
     * filtered.
     */
    private var needHideSystemFiles = false
    /**
     * Read in init from "show_hidden_pref", which defaults to false.
     */
    private var needShowHiddenFiles = false

    /**
     * The steps run in this order so the listener and both filter preferences are in place before
     * the first listing request. A reply arriving before registration would be lost, and one
     * filtered before the reads would use the field defaults.
     */
    suspend fun init(context: Context) {
        shortcutList.clear()
        shortcutList.addAll(Shortcut.getShortcuts(context))
        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        needShowHiddenFiles =
            defaultSharedPreferences.getBoolean("show_hidden_pref", false)
        needHideSystemFiles =
            defaultSharedPreferences.getBoolean("hidsystem_pref", true)

        isGridLayout = defaultSharedPreferences.getBoolean("isGridLayout", true)
        // On a fresh view model this reloads the root; otherwise it reloads the directory already
        // at the top of the history.
        navigateTo(getCurrentDir())
    }


    /**
     * The toggle flips the state first and then persists it. apply() writes the preference
     * asynchronously.
     */
    fun toggleLayout(context: Context) {
        isGridLayout = !isGridLayout
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()
        editor.putBoolean("isGridLayout", isGridLayout)
        editor.apply()
    }

    /**
     * The temp folder is deleted only when a downloader exists and reports that it is not
     * downloading. A null downloader makes the comparison with false fail, so the folder is kept.
     */
    fun cleanUp(context: Context) {
        if (MoApplication.hostFileExplorer?.mDownloader?.isDownloading() == false)
            MFile.deleteTempFolder(context)
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
    }

    fun getCurrentDir(): String {
        return this.mBrowseHistory.last()
    }

    fun onSnackBarShown() {
        snackBarMessage = null
    }

    /**
     * Pops the current path and reloads its parent. With only the root left, it finishes the
     * hosting activity instead. navigateTo never pushes onto mBrowseHistory, so forward moves must
     * add the path themselves.
     */
    fun navigateBack(context: Context) {
        if (mBrowseHistory.size > 1) {
            mBrowseHistory.removeAt(mBrowseHistory.size - 1)
            navigateTo(mBrowseHistory[mBrowseHistory.size - 1])
        } else {
            context.getActivity()?.finish()
        }
    }

    /**
     * Does nothing unless the connected host is authenticated. The request is bytes 6 and 0,
     * followed by the path as null-terminated UTF-16LE, and any exception while sending is
     * swallowed. isLoading stays true until a complete listing reply arrives.
     */
    fun navigateTo(path: String) {
        if (MoApplication.connectedHost?.isAuthenticated != true) return
        Log.e("ds", "navigateTo $path")
        isLoading = true
        showedFilesInDir.clear()
        // Takes the same lock as onMessage, so a reset cannot interleave with records being
        // appended.
        synchronized(curFilesInDir) {
            curFilesInDir.clear()
            curFilesCountInDir = 0
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Request the directory listing
                var request = byteArrayOf(6, 0)
                request += StringEx.getUTF16LEBytesWithNullTerminated(path)
                MoApplication.peerConnectionClient?.sendToMBusChannel(request)
            } catch (e: Throwable) {
            }
        }
    }


    /**
     * Only messages whose first byte is 11 are handled. The second byte selects the reply: 0
     * listing, 1 display name, 2 rename result, 3 delete result. Anything else is ignored.
     */
    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            if (data[0].toInt() == 11) {
                // Directory listing reply
                if (data[1].toInt() == 0) {
                    // Layout is two header bytes, a 4-byte count, then 548-byte records. A listing
                    // may span several messages, because records accumulate while the count is
                    // re-read from each header. For example, with a count of 3 and two records in
                    // the first message nothing is shown; one more record makes the size 3 and the
                    // list is published.
                    var offset = 2
                    synchronized(curFilesInDir) {
                    curFilesCountInDir =
                        ByteArrayEx.byteArrayToUInt(data.array(), offset).toInt()

                    offset += 4

                    // Receive all files
                    while (data.remaining() - offset >= 548) {
                        val newFile: MFileInfo? =
                            MFileInfo.fromStream(data.array(), offset)
                        newFile?.let {
                            curFilesInDir.add(newFile)
                        }
                        offset += 548
                    }

                    // For example, with the default preferences an entry with attributes 6u is
                    // dropped by the system check, and an entry with 2u is dropped as hidden. A
                    // drive with the same bits is kept.
                    if (curFilesCountInDir == curFilesInDir.size) {
                        val fileList: ArrayList<MFileInfo> = ArrayList()
                        for (f in curFilesInDir) {
                            // "." and ".." are dropped. Drives are always kept. Other entries with
                            // attribute bit 2 are hidden unless the show-hidden preference is on.
                            // Entries with attribute bit 4 are hidden while the hide-system
                            // preference is on.
                            if ((f.cFileName == ".") || (f.cFileName == "..")) continue
                            if (f.isDrive) {
                                fileList.add(f)
                            } else {
                                if (needHideSystemFiles && (f.iFileAttributes and 4u) != 0u) continue
                                if (needShowHiddenFiles) {
                                    fileList.add(f)
                                } else {
                                    if ((f.iFileAttributes and 2u) == 0u) {
                                        fileList.add(f)
                                    }
                                }
                            }
                        }
                        // Runs on Main because showedFilesInDir and isLoading are Compose snapshot
                        // state that the UI reads.
                        CoroutineScope(Dispatchers.Main).launch {
                            showedFilesInDir.addAll(fileList)
                            isLoading = false
                            withContext(Dispatchers.IO) {
                                // The current directory is checked only after switching to IO, so
                                // display-name requests are skipped if the user has left the root
                                // by then. Each root entry's name is sent with prefix 6, 11, and
                                // the answers come back as reply type 1.
                                if (getCurrentDir() == "\\" && fileList.size > 0) {
                                    for (info in fileList) {
                                        try {
                                            info.cFileName?.let { cFileName ->
                                                val bname =
                                                    StringEx.getUTF16LEBytesWithNullTerminated(
                                                        cFileName
                                                    )
                                                bname?.let { bName ->
                                                    val byteList = ByteArray(bName.size + 2)
                                                    byteList[0] = 6
                                                    byteList[1] = 11
                                                    System.arraycopy(
                                                        bName,
                                                        0,
                                                        byteList,
                                                        2,
                                                        bName.size
                                                    )
                                                    MoApplication.peerConnectionClient?.sendToMBusChannel(
                                                        byteList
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
                } else if (data[1].toInt() == 1) {
                    // Display name reply
                    var offset = 2
                    // Reply layout is a 4-byte length and that many bytes of UTF-16LE file name,
                    // then a 4-byte length and the display-name bytes. Each length is checked
                    // against the array before copying, and the method returns early on a negative
                    // or oversized value.
                    if (data.array().size - offset < 4) return
                    var str_len =
                        ByteArrayEx.byteArrayToUInt(data.array(), offset).toInt()

                    offset += 4

                    if (str_len < 0 || str_len > data.array().size - offset) return

                    val bytes = ByteArray(str_len)
                    System.arraycopy(data.array(), offset, bytes, 0, str_len)
                    offset += str_len

                    // The name must equal cFileName exactly; a name with no match changes nothing.
                    val file = String(bytes, StandardCharsets.UTF_16LE)
                    for (i in showedFilesInDir.indices) {
                        if (showedFilesInDir[i].cFileName == file) {
                            if (data.array().size - offset < 4) return
                            val displayNameLen = ByteArrayEx.byteArrayToUInt(data.array(), offset).toInt()

                            offset += 4

                            if (displayNameLen < 0 || displayNameLen > data.array().size - offset) return

                            val rawDisplayName = ByteArray(displayNameLen)
                            System.arraycopy(data.array(), offset, rawDisplayName, 0, displayNameLen)

                            val entry = showedFilesInDir[i]
                            // entry is captured before launching, so the assignment reaches that
                            // object even if the list changes in the meantime.
                            CoroutineScope(Dispatchers.Main).launch {
                                entry.displayName =
                                    String(rawDisplayName, StandardCharsets.UTF_16LE)
                            }
                        }
                    }
                } else if (data[1].toInt() == 2) {
                    Log.e("ds", "MFILE_RP_RENAME")

                    // A third byte of 1 counts as success and any other value as failure. Either
                    // way loading ends and the current directory is reloaded.
                    val sucess = (data[2].toInt() == 1)
                    CoroutineScope(Dispatchers.Main).launch {
                        isLoading = false
                        snackBarMessage = if (sucess)
                            R.string.toast_rename_success
                        else
                            R.string.toast_rename_failed
                        navigateTo(getCurrentDir())
                    }
                } else if (data[1].toInt() == 3) {
                    // Delete result reply
                    val sucess = (data[2].toInt() == 1)
                    // Follows the same pattern as the rename reply: success depends on byte 2, and
                    // the listing reloads so the removed entry disappears.
                    CoroutineScope(Dispatchers.Main).launch {
                        isLoading = false
                        snackBarMessage = if (sucess)
                            R.string.mc_toast_delsuccess
                        else R.string.mc_toast_delfailed

                        navigateTo(getCurrentDir())
                    }
                }
            }
        }
    }

    /**
     * Sends bytes 6 and 5, then the target and the new name, each as null-terminated UTF-16LE. The
     * result arrives as reply type 2. If either encoding is null nothing is sent, exceptions are
     * swallowed, and the send runs on the caller's thread.
     */
    fun renameFile(target: String, rename: String) {
        try {
            val fileByteArray: ByteArray? = StringEx.getUTF16LEBytesWithNullTerminated(target)
            val newNameByteArray: ByteArray? =
                StringEx.getUTF16LEBytesWithNullTerminated(rename)

            fileByteArray?.let { fileByte ->
                newNameByteArray?.let { newNameByte ->
                    var bs =
                        ByteArray(2 + fileByte.size + newNameByte.size)
                    bs[0] = 6
                    bs[1] = 5
                    System.arraycopy(fileByte, 0, bs, 2, fileByte.size)
                    System.arraycopy(
                        newNameByte,
                        0,
                        bs,
                        2 + fileByte.size,
                        newNameByte.size,
                    )
                    MoApplication.peerConnectionClient?.sendToMBusChannel(bs)
                }
            }

        } catch (e: Throwable) {
        }
    }

    fun downloadFile(file: MFileInfo, context: Context) {
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes, and the check is strictly greater. A
        // non-premium download of exactly that size proceeds, while one byte more only raises the
        // dialog flag.
        if (!MoApplication.user.isPremium && getFileSizeLong(file) > 10UL * 1024UL * 1024UL) {
            showNonPremiumUserDownloadSizeLimitDialog = true
            return
        }
        // A null temp folder aborts the download silently.
        val tempFolder = MFile.generateRandomTempFolder(context) ?: return
        MoApplication.hostFileExplorer?.mDownloader?.downloadFile(
            tempFolder, getFileLocation(file), true, true,
            object : MDownloader.DownloadListener {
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
     * At the root the bare name is returned. Otherwise a separator is added only when the
     * directory lacks a trailing one: "C:\" plus "a.txt" gives "C:\a.txt", and "C:\Docs" gives
     * "C:\Docs\a.txt". A null name at the root yields "/".
     */
    fun getFileLocation(mFileInfo: MFileInfo): String {
        var path = mFileInfo.cFileName
        val curDir = getCurrentDir()
        if (curDir != "\\") {
            path = if ((curDir[curDir.length - 1]) == '\\') {
                curDir + path
            } else {
                "$curDir\\$path"
            }
        }
        return path ?: "/"
    }


    /**
     * Sends bytes 6 and 2 plus the full path on an IO coroutine. The result arrives as reply type
     * 3, which shows the snackbar and reloads.
     */
    fun removeFile(file: MFileInfo) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val path = getFileLocation(file)
                val bname1 = StringEx.getUTF16LEBytesWithNullTerminated(path)
                bname1?.let { bName ->
                    val bs = ByteArray(2 + bName.size)
                    bs[0] = 6
                    bs[1] = 2
                    System.arraycopy(bName, 0, bs, 2, bName.size)
                    MoApplication.peerConnectionClient?.sendToMBusChannel(bs)
                }
            } catch (e: Throwable) {
            }
        }
    }


    /**
     * Bit 2 gives the hidden text and bit 1 the read-only text. With both set the result is
     * "read-only | hidden", in that order, and with neither it is the normal text.
     */
    fun getAttribute(context: Context, mFileInfo: MFileInfo): String {
        val attribute1: String =
            if ((mFileInfo.iFileAttributes and 2u) != 0u) context.getText(R.string.mc_attri_hide)
                .toString() else ""
        val attribute2 =
            if ((mFileInfo.iFileAttributes and 1u) != 0u) context.getText(R.string.mc_attri_readonly)
                .toString() else ""
        return if (attribute2.isEmpty() && attribute1.isEmpty()) context.getText(R.string.mc_attri_normal)
            .toString() else if (attribute2.isNotEmpty() && attribute1.isNotEmpty()) "$attribute2 | $attribute1" else attribute2.ifEmpty { attribute1 }
    }

    /**
     * At the root this also refreshes knownFolders from the shown entries as a side effect. Any
     * other path ending in a backslash, such as "C:\", is returned whole. Otherwise the last
     * segment is used, so "C:\Docs\Work" gives "Work", and a path with no backslash keeps the
     * default title.
     */
    fun getTitle(context: Context): String {
        var result = context.getString(R.string.file_explorer)
        Log.e("ds", "getTitle ${getCurrentDir()}")
        if (getCurrentDir().endsWith("\\")) {
            // This is a special case of root directory
            if (getCurrentDir() == "\\") {
                result = context.getString(R.string.file_explorer)
                knownFolders.clear()
                showedFilesInDir.forEach {
                    knownFolders.add(it)
                }
            } else {
                result = getCurrentDir()
            }
        } else {
            val tokens = getCurrentDir().lastIndexOf("\\")
            if (tokens != -1) {
                result = getCurrentDir().substring(tokens + 1)
            }
        }
        return result
    }

    /**
     * Uses the same two attribute bits as the folder icon test.
     */
    fun isDirectory(file: MFileInfo): Boolean {
        return (file.iFileAttributes and 16u) != 0u || (file.iFileAttributes and 64u) != 0u
    }


    /**
     * Drives show total and free space, files show their size, and folders show their last write
     * time formatted with the pattern from R.string.mc_time_formate.
     */
    fun getFileDetail(context: Context, file: MFileInfo): String {
        if (file.isDrive) {
            return getDriveSizeInfo(context, file)
        } else {
            if ((file.iFileAttributes and 16u) == 0u && (file.iFileAttributes and 64u) == 0u) {
                return getFileSize(file)
            } else
                return DateFormat.format(
                    context.getText(R.string.mc_time_formate),
                    file.lastWriteTime
                )
                    .toString()
        }
    }

    /**
     * Joins two 32-bit halves: a high of 1 and a low of 5 give 4,294,967,301 bytes.
     */
    fun getFileSizeLong(file: MFileInfo): ULong {
        var nFileSizeLow = file.nFileSizeLow.toULong()
        var nFileSizeHigh = file.nFileSizeHigh.toULong()
        val fileSizeL = (nFileSizeHigh shl 32) or (nFileSizeLow)
        return fileSizeL
    }

    /**
     * Thresholds are 1024, 1,048,576 and 1,073,741,824 bytes, so 1536 bytes prints "1.50KB".
     * Output has two decimals in the default locale and no space before the unit.
     */
    private fun getFileSize(mFileInfo: MFileInfo): String {
        val result: String
        var fileSize = 0F
        var unit = "bytes"

        val fileSizeL = getFileSizeLong(mFileInfo)

        if (fileSizeL < 1024U) {
            fileSize = fileSizeL.toDouble().toFloat()
            unit = "bytes"
        } else if (fileSizeL < 1048576U) {
            fileSize = (fileSizeL.toDouble().toFloat()) / 1024
            unit = "KB"
        } else if (fileSizeL < 1073741824U) {
            fileSize = (fileSizeL.toDouble().toFloat()) / 1048576
            unit = "MB"
        } else {
            fileSize = (fileSizeL.toDouble().toFloat()) / 1073741824
            unit = "GB"
        }

        result = String.format(Locale.getDefault(), "%.2f%s", fileSize, unit)

        return result
    }

    /**
     * nFileSizeHigh is formatted as the total and nFileSizeLow as the free value. Each is divided
     * by 1024 and labelled GB when above 1024, otherwise printed unchanged with MB: 2048 gives
     * "2.00GB" and 512 gives "512.00MB". The detail text sits between the two values.
     */
    private fun getDriveSizeInfo(context: Context, mFileInfo: MFileInfo): String {
        var temp = mFileInfo.nFileSizeHigh.toDouble().toFloat()
        var unit1 = "GB"
        val driveSize = if (temp > 1024) {
            temp = (temp) / 1024
            unit1 = "GB"
            temp
        } else {
            unit1 = "MB"
            temp
        }

        temp = mFileInfo.nFileSizeLow.toDouble().toFloat()
        var unit2 = "GB"
        val driveSize_free = if (temp > 1024) {
            temp = (temp) / 1024
            unit2 = "GB"
            temp
        } else {
            unit2 = "MB"
            temp
        }

        return String.format(
            Locale.getDefault(),
            "%.2f%s %s %.2f%s",
            driveSize,
            unit1,
            context.getText(R.string.mc_diskdrive_detail),
            driveSize_free,
            unit2
        )
    }

    /**
     * Only a successful upload changes state, by reloading the current directory so the new file
     * is listed. The failure and duplicate callbacks just log, and progress is ignored.
     */
    val uploadFileStatusListener = object : MUploader.UploadFileStatusListener {
        override fun onSuccess(uploadID: ULong) {
            Log.e("ds", "onSuccess $uploadID")
            navigateTo(getCurrentDir())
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
