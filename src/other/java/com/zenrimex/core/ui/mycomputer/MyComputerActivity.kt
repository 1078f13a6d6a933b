/*
 * Browses a remote machine's file system through a socket-like Connection and shows the entries in
 * a RecyclerView, as a grid or as a list. browseHistory is a stack of backslash-separated paths
 * whose last entry is the current folder; loadDirectory empties fileList and starts FileListTask,
 * which sends a listing request, parses fixed-size records into MfspFile objects and copies them
 * back on the main thread. Each AsyncTask holds the activity through a WeakReference, does its
 * byte-level I/O in doInBackground and then shows a toast, reloads, or finishes the activity in
 * onPostExecute. onCreate pushes the root path first, and onPostResume runs ConnectionCheckTask
 * when there is no live connection; a successful check loads the current folder. fileList,
 * browseHistory, connection, progressDialog and downloading are shared by the activity, its
 * adapters, its tasks and MessageHandler.
 */
package com.zenrimex.core.ui.mycomputer

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextMenu
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.zenrimex.core.BaseActivity
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.MenuIds
import com.zenrimex.core.StringIds
import com.zenrimex.core.StyleIds
import com.zenrimex.core.ViewIds
import com.zenrimex.core.databinding.MyComputerBinding
import com.zenrimex.network.Connection
import com.zenrimex.network.ConnectionHandle
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import com.zenrimex.ui.ContentLoadingProgressBarEx
import com.zenrimex.ui.InfoDialog
import com.zenrimex.ui.ProgressDialog
import com.zenrimex.ui.WeakActivityHandler
import com.zenrimex.utilitytools.MfspFile
import com.zenrimex.utilitytools.Shortcut

import common.base.utils.ByteCodec
import common.base.utils.PinyinHelper
import common.base.utils.files.FileHelper
import common.base.utils.intents.IntentBuilder

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds both the screen and the request/reply packet code; the tasks call the private request
 * helpers and read the connection field from background threads.
 */
class MyComputerActivity : BaseActivity() {
    companion object

    /**
     * Both flags are read again from the default shared preferences on every loadDirectory call,
     * and FileListTask reads them on its worker thread.
     */
    private var showHiddenFiles = false
    private var hideSystemFiles = false
    /**
     * True while the list layout is shown; the activity starts in the grid layout with this false.
     */
    private var gridMode = false
    /**
     * Non-null only after showProgress(true, ...); DownloadTask sets its max and progress, and
     * dismissProgressDialog clears it back to null.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Set in DownloadTask.doInBackground and cleared when the download finishes or when
     * MessageHandler gets message 2; while it is true, message -1 triggers sendRefresh.
     */
    private var downloading = false
    /**
     * The adapter currently attached to the RecyclerView; updateNavigation notifies it, so
     * onCreate must assign it before any directory load.
     */
    private lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * Created only the first time the list layout is chosen; the isInitialized check in
     * onOptionsItemSelected guards that.
     */
    private lateinit var listAdapter: FileListAdapter
    private lateinit var gridAdapter: FileGridAdapter
    private lateinit var listLayoutManager: LinearLayoutManager
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Assigned at the very end of onCreate, so the listeners and menu handlers reach the
     * RecyclerView through safe calls.
     */
    var binding: MyComputerBinding? = null
        private set
    /**
     * The single data source for both adapters; positions in the RecyclerView index straight into
     * it, and it is changed only by loadDirectory (clear) and FileListTask.onPostExecute (addAll),
     * both on the main thread.
     */
    private val fileList = ArrayList<MfspFile>()
    private var progressBar: ContentLoadingProgressBarEx? = null
    /**
     * Filled in by ConnectionCheckTask; while it is null, the request helpers that use safe calls
     * write nothing and return the zero they started with.
     */
    private var connection: Connection? = null//Current active connection

    /**
     * Every access reads the last element, so the list must never be empty; onCreate pushes the
     * root path and goBack never pops the last entry.
     */
    private val browseHistory = ArrayList<String>()

    /**
     * Given to the ProgressDialog builder so that messages from the dialog arrive in
     * MessageHandler.
     */
    private val handler =
        MessageHandler<MyComputerActivity>(this)
    /**
     * Replaced wholesale when Shortcut.LoadTask finishes; adding a shortcut appends to it and
     * saves the whole list again.
     */
    private var shortcuts: MutableList<Shortcut> = mutableListOf()

    /**
     * Builds a 64-bit size from the record's two halves and scales it by powers of 1024 before
     * formatting it with the default locale.
     */
    private fun formatSize(file: MfspFile): String {
        // The high half is shifted into the top 32 bits and OR-ed with the low half; for example
        // high 1 and low 0 give 4294967296.
        val fileSize = (file.sizeHigh shl 32) or file.sizeLow
        val size: Float
        val unit: String
        // Each branch divides by the largest power of 1024 that is not above the size: 1536 falls
        // in the second branch and becomes 1.5, while 3221225472 lands in the last branch and
        // becomes 3.0.
        if (fileSize < 1024L) {
            size = fileSize.toFloat()
            unit = ""
        } else if (fileSize < 1048576L) {
            size = fileSize.toFloat() / 1024
            unit = ""
        } else if (fileSize < 1073741824L) {
            size = fileSize.toFloat() / 1048576
            unit = ""
        } else {
            size = fileSize.toFloat() / 1073741824
            unit = ""
        }
        return String.format(Locale.getDefault(), "", size, unit)
    }


    /**
     * Joins the current folder and the entry name with one backslash: current folder C:\Users plus
     * a.txt gives C:\Users\a.txt, and C:\ plus a.txt gives C:\a.txt, because a trailing backslash
     * is not doubled.
     */
    private fun getFilePath(file: MfspFile): String {
        var path = file.name
        var history = browseHistory[browseHistory.size - 1]
        // At the root the listing holds drives, so the bare name is returned with no prefix.
        if (history != "\\") {
            if (history[history.length - 1] != '\\') {
                history = "$history\\"
            }
            path = history + path
        }
        // Only at the root can the name still be null here, and then "/" is returned.
        return path ?: "/"
    }

    /**
     * Picks an icon resource from the file name's suffix and falls back to the generic file icon.
     */
    private fun resolveFileIcon(s: String): Int {
        var icon = DrawableRes.fileGeneric;
        // The extension is taken from the first dot, so a.tar.gz gives .tar.gz; the endsWith
        // checks then compare only the end of that text, ignoring case, and a name with no dot
        // keeps the generic icon.
        val posDot = s.indexOf('.')
        if (posDot != -1) {
            val ext = s.substring(posDot)

            // The groups are tested in order and the first one whose suffix matches sets the icon,
            // so the order of these branches decides the result for any name that more than one
            // group could match.
            if (ext.endsWith(".jpg", true) || ext.endsWith(".png", true) || ext.endsWith(
                    ".gif",
                    true
                )
                || ext.endsWith(".tiff", true) || ext.endsWith(".jpeg", true)
                || ext.endsWith(".bmp", true)
            ) {
                icon = DrawableRes.fileImage;
            } else if (ext.endsWith(".apk", true)) {
                icon = DrawableRes.fileApk;
            } else if (ext.endsWith(".wav", true) || ext.endsWith("", true) || ext.endsWith(
                    "",
                    true
                )
                || ext.endsWith("", true) || ext.endsWith("", true) || ext.endsWith(".midi", true)
            ) {
                icon = DrawableRes.fileAudio;
            } else if (ext.endsWith(".txt", true) || ext.endsWith(".log", true) || ext.endsWith(
                    ".ini",
                    true
                )
                || ext.endsWith("", true)
            ) {
                icon = DrawableRes.fileText;
            } else if (ext.endsWith(".zip", true) || ext.endsWith("", true) || ext.endsWith(
                    "",
                    true
                )
            ) {
                icon = DrawableRes.fileArchive;
            } else if (ext.endsWith(".iso", true) || ext.endsWith("", true) || ext.endsWith(
                    ".img",
                    true
                )
            ) {
                icon = DrawableRes.fileDiscImage;
            } else if (ext.endsWith("", true)) {
                icon = DrawableRes.filePdf;
            } else if (ext.endsWith("", true) || ext.endsWith("", true)) {
                icon = DrawableRes.fileExecutable;
            } else if (ext.endsWith(".avi", true)
                || ext.endsWith("", true) || ext.endsWith("", true)
                || ext.endsWith("", true) || ext.endsWith("", true)
                || ext.endsWith("", true) || ext.endsWith("", true)
                || ext.endsWith("", true) || ext.endsWith(".mkv", true)
                || ext.endsWith("", true) || ext.endsWith("", true)
                || ext.endsWith(".WebM", true) || ext.endsWith("", true)
                || ext.endsWith("", true)
            ) {
                icon = DrawableRes.fileVideo;
            } else if (ext.endsWith(".doc", true) || ext.endsWith("", true)) {
                icon = DrawableRes.fileDocument;
            } else if (ext.endsWith("", true) || ext.endsWith("", true)) {
                icon = DrawableRes.fileSpreadsheet;
            } else if (ext.endsWith("", true) || ext.endsWith("", true)) {
                icon = DrawableRes.filePresentation;
            }
        }
        return icon
    }

    /**
     * Clears both kinds of progress indicator, so it can be called no matter which mode
     * showProgress used.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
        // Nulling the field makes later progress updates from DownloadTask go nowhere instead of
        // reaching a dismissed dialog.
        progressDialog = null

        progressBar?.hide()
    }

    /**
     * Returns true only when writing to external storage needs no further grant; in every other
     * case it starts a permission request and returns false, so the calling download is not
     * started by this call.
     */
    private fun checkStoragePermission(): Boolean {
        // Check if we have write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 (API 29) on, no runtime grant is asked for here.
            return true
        }
        val permission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // When the system says a rationale should be shown, the explanation dialog comes
                // first and the request is made from its button callback; otherwise the request is
                // made directly.
                val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
                    .q(StringIds.storagePermissionTitle)
                    .g(StringIds.storagePermissionMessage)
                    .m(StringIds.grantPermission) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this@MyComputerActivity,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            0
                        )
                    }.a()
                dialog.show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
            }
            // The user has not answered yet at this point, so the caller must not go on.
            false
        } else {
            true
        }
    }

    /**
     * Sends one request with leading byte 2 followed by the UTF-8 path and returns the single
     * reply byte; DirectoryCheckTask compares that byte with 4.
     */
    @Throws(IOException::class)
    private fun sendStatusRequest(pathUtf8: ByteArray): Byte {
        // Packet layout is [2][path bytes], so a 7-byte path gives an 8-byte packet.
        val dataPacket = ByteArray(1 + pathUtf8.size)
        dataPacket[0] = 2
        System.arraycopy(pathUtf8, 0, dataPacket, 1, pathUtf8.size)
        connection?.write(dataPacket)
        // A new array starts at zero, so with no connection, or when the read fills nothing, the
        // returned byte is 0.
        val replyBuf = ByteArray(1)
        connection?.read(replyBuf)
        return replyBuf[0]
    }

    /**
     * Sends a rename request made of the old and new full paths and returns the one reply byte
     * that RenameTask compares with 4.
     */
    @Throws(IOException::class)
    private fun sendRenameRequest(pathUtf8: ByteArray, nameUtf8: ByteArray): Byte {
        // One type byte, two separator bytes and both paths: a 3-byte old path and a 4-byte new
        // path give a 10-byte packet.
        val packet = ByteArray(1 + 2 + pathUtf8.size + nameUtf8.size)
        packet[0] = 5
        var index = 1
        for (b in pathUtf8) packet[index++] = b
        // two zero bytes separate the old path from the new one
        packet[index++] = 0
        packet[index++] = 0
        for (b in nameUtf8) packet[index++] = b
        connection?.write(packet)

        val replyBuf = ByteArray(1)
        connection?.read(replyBuf)
        return replyBuf[0]
    }

    /**
     * Asks for a new name and hands the old and new full paths to RenameTask; drive entries get no
     * dialog.
     */
    private fun showRenameDialog(file: MfspFile) {
        if (!file.isDrive) {
            val edittext = EditText(this)
            edittext.setText(file.name)
            val builder = AlertDialog.Builder(this, StyleIds.dialogTheme)
            builder.setTitle(StringIds.renameTitle)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setView(edittext)
            builder.setPositiveButton(getText(StringIds.ok)) { _, _ ->
                showProgress(false, false)
                // The old and new paths get the current-folder prefix in the same way getFilePath
                // builds it.
                var path = file.name
                var history = browseHistory[browseHistory.size - 1]
                val name: String?
                if (history != "\\") {
                    if (history[history.length - 1] != '\\') {
                        history = "$history\\"
                    }
                    path = history + path
                    name = history + edittext.text
                } else {
                    name = path
                }
                // Both paths go in as wrapped byte arrays; RenameTask reads them back through
                // array() in the same order.
                try {
                    val task = RenameTask(this@MyComputerActivity)
                    task.execute(
                        ByteBuffer.wrap(ByteCodec.encodeString(path)),
                        ByteBuffer.wrap(ByteCodec.encodeString(name))
                    )
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            builder.setNegativeButton(getText(StringIds.cancel), null)
            builder.show()
        }
    }

    /**
     * Used by the tasks whenever an I/O exchange fails: it drops the progress dialog, tells the
     * user, and closes the screen.
     */
    private fun showErrorAndExit() {
        progressDialog?.apply {
            dismiss()
            progressDialog = null
        }
        Toast.makeText(applicationContext, getText(StringIds.communicationError), Toast.LENGTH_SHORT)
            .show()
        finish()
    }

    /**
     * Starts an asynchronous reload of one folder; the caller is in charge of browseHistory, and
     * the list stays empty until FileListTask finishes.
     */
    private fun loadDirectory(path: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Reading the preferences on each load makes a changed setting take effect on the next
        // navigation or refresh.
        showHiddenFiles = sharedPreferences.getBoolean("show_hidden_pref", false)
        hideSystemFiles = sharedPreferences.getBoolean("hidsystem_pref", true)
        showProgress(false, false)
        // Clearing before updateNavigation makes the adapter drop the old rows at once instead of
        // showing them while the new listing loads.
        fileList.clear()
        updateNavigation()
        // The task lists the path it is given, not the top of browseHistory, which onFileClicked
        // only updates after this call.
        FileListTask(this).execute(path)
    }

    /**
     * Confirms the operation on a non-drive entry, then runs DirectoryCheckTask on its full path;
     * the result toast and the reload happen in that task.
     */
    private fun showDeleteConfirm(file: MfspFile) {
        if (!file.isDrive) {
            val dialog = AlertDialog.Builder(this, StyleIds.dialogTheme)
            var title = StringIds.deleteFileTitle
            // Attribute bit 0x10 is what the code here and in the adapters treats as a folder, and
            // it picks the folder wording.
            if ((file.attributes and 0x10) > 0) {
                title = StringIds.deleteFolderTitle
                dialog.setMessage("${getText(StringIds.deleteFolderConfirm)}\r\n${file.name}")
            } else {
                dialog.setMessage("${getText(StringIds.deleteFileConfirm)}\r\n${file.name}")
            }
            dialog.setTitle(title)
            dialog.setIcon(android.R.drawable.ic_dialog_alert)
            dialog.setPositiveButton(getText(StringIds.ok)) { dialog, _ ->
                dialog.dismiss()
                showProgress(false, false)

                try {
                    // The confirm dialog is dismissed before the task starts, and the progress bar
                    // stays up until the task's onPostExecute.
                    DirectoryCheckTask(this).execute(
                        ByteBuffer.wrap(
                            ByteCodec.encodeString(
                                getFilePath(
                                    file
                                )
                            )
                        )
                    )
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
            dialog.setNegativeButton(getText(StringIds.cancel)) { _, _ -> }
            dialog.create().show()
        }
    }

    /**
     * Shows a determinate progress dialog, makes sure the destination folder exists, and starts
     * DownloadTask with the remote path and the local target file.
     */
    private fun downloadFile(file: MfspFile, destinationPath: String) {
        showProgress(true, true)

        try {
            val fileName = file.name
            FileHelper.ensureDirectory(destinationPath)
            val destination = File(destinationPath, fileName)
            // The remote name decides the local path, so a name like ../x would resolve outside
            // the download folder; such a target is refused with a toast and no request is sent.
            if (!isInsideFolder(destination, destinationPath)) {
                dismissProgressDialog()
                Toast.makeText(applicationContext, StringIds.operationFailed, Toast.LENGTH_SHORT)
                    .show()
                return
            }

            // DownloadTask expects exactly this order: the ByteBuffer of the remote path first,
            // then the destination File.
            val task = DownloadTask(this)
            task.execute(ByteBuffer.wrap(ByteCodec.encodeString(getFilePath(file))), destination)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    /**
     * Compares canonical paths so that dot segments and links are resolved before the prefix test;
     * an IOException while resolving counts as outside.
     */
    private fun isInsideFolder(target: File, folder: String): Boolean {
        return try {
            val base = File(folder).canonicalPath
            // The trailing separator stops a sibling folder from matching: base /dl accepts /dl/a
            // but not /dl2/a.
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            target.canonicalPath.startsWith(prefix)
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Turns attribute bits into label text: bit 1 gives read-only and bit 2 gives hidden.
     */
    private fun getAttributesText(file: MfspFile): String {
        var attrib = ""
        var attrib2 = ""
        if ((file.attributes and 2) > 0) {
            attrib2 = "${getText(StringIds.attributeHidden)}"
        }
        if ((file.attributes and 1) > 0) {
            attrib = "${getText(StringIds.attributeReadOnly)}"
        }
        // Attributes 0 give the normal label, 1 gives read-only alone, 2 gives hidden alone, and 3
        // gives read-only | hidden.
        if (attrib.isEmpty() && attrib2.isEmpty()) {
            attrib = "${getText(StringIds.attributeNormal)}"
        } else if (!attrib.isEmpty() && !attrib2.isEmpty()) {
            attrib = "$attrib | $attrib2"
        }
        return attrib
    }

    /**
     * For drive entries the two size halves are used as two separate values, the high half as
     * capacity and the low half as the free-space figure, and both go into one locale-formatted
     * line.
     */
    private fun buildSummaryText(file: MfspFile): String {
        val scale1: String
        var fcapacity = file.sizeHigh.toFloat()
        // Each value is divided by 1024 only when it is above 1024, so 2048 becomes 2.0 while 1024
        // stays 1024.0.
        if (file.sizeHigh > 1024) {
            fcapacity /= 1024
            scale1 = ""
        } else {
            scale1 = ""
        }
        var scale2 = ""
        val ffreeSpace: Float
        if (file.sizeLow > 1024) {
            ffreeSpace = file.sizeLow.toFloat() / 1024
        } else {
            ffreeSpace = file.sizeLow.toFloat()
            scale2 = ""
        }

        return String.format(
            Locale.getDefault(),
            "",
            fcapacity,
            scale1,
            getText(StringIds.freeSpace),
            ffreeSpace,
            scale2
        )
    }

    /**
     * Builds the per-entry menu; items get only titles and no ids, so onContextItemSelected tells
     * them apart by comparing title text.
     */
    private fun populateContextMenu(menu: ContextMenu, v: View) {
        val item = binding?.recyclerView?.d0(v) ?: return
        // The position looked up for the row view is checked against NO_POSITION before it is used
        // as an index into fileList.
        if (item == RecyclerView.NO_POSITION) return
        val file = fileList[item]
        menu.setHeaderTitle(StringIds.fileOperations)
        var mi = menu.add(StringIds.addShortcut)
        // Each item carries the row view as its action view so the selection handler can find the
        // same entry again.
        mi.actionView = v
        mi = menu.add(StringIds.open)
        mi.actionView = v
        mi = menu.add(StringIds.openOnComputer)
        mi.actionView = v
        // The download item is left out for entries with the folder bit set.
        if ((file.attributes and 0x10) <= 0)
        {
            mi = menu.add(StringIds.download)
            mi.actionView = v
        }
        mi = menu.add(StringIds.delete)
        mi.actionView = v
        mi = menu.add(StringIds.rename)
        mi.actionView = v
        mi = menu.add(StringIds.properties)
        mi.actionView = v
    }

    /**
     * Either a modal dialog, which can be determinate and is wired to handler, or the inline
     * progress bar; dismissProgressDialog undoes both.
     */
    private fun showProgress(useDialog: Boolean, determinate: Boolean) {
        if (useDialog) {
            // The dialog is always titled with the downloading string, and that matches its only
            // determinate caller, downloadFile.
            val typeDialog = ProgressDialog.Builder(
                this,
                StringIds.downloading,
                handler
            )
            progressDialog = typeDialog.build(determinate)
            progressDialog?.show()
        } else {
            progressBar?.show()
        }
    }

    /**
     * Pops the current folder and reloads the one below it; at the root the activity finishes
     * instead.
     */
    private fun goBack() {
        if (browseHistory.size > 1) {
            browseHistory.removeAt(browseHistory.size - 1)
            loadDirectory(browseHistory[browseHistory.size - 1])
        } else {
            finish()
        }
    }

    /**
     * Folders, drives and entries with bit 0x40 are opened; any other entry opens its context
     * menu.
     */
    private fun onFileClicked(file: MfspFile, v: View) {
        if (((file.attributes and 0x10) > 0) || file.isDrive || (file.attributes and 0x40) > 0)//Directory
        {
            // loadDirectory runs before the push, so its updateNavigation still sees the previous
            // folder; the title is brought up to date when FileListTask calls updateNavigation
            // after it finishes.
            val history = getFilePath(file)
            loadDirectory(history)
            browseHistory.add(history)
        } else {
            // On API 24 and later the menu is placed at the view's measured width and height,
            // which is its bottom-right corner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                v.showContextMenu(
                    v.measuredWidth.toFloat(),
                    v.measuredHeight.toFloat()
                )
            } else {
                v.showContextMenu()
            }
        }

    }

    /**
     * Reloads the top of browseHistory without changing the stack; used after rename, delete
     * checks, reconnects and the refresh action.
     */
    private fun reloadCurrentDirectory() {
        loadDirectory(browseHistory[browseHistory.size - 1])
    }

    /**
     * Shows a properties dialog for a non-drive entry at the given position; folders get name,
     * location, creation time and attributes, and files also get size and modified and accessed
     * times.
     */
    private fun showFileProperties(file: MfspFile, item: Int) {
        var iconResId = DrawableRes.fileGeneric
        // The icon id comes from the tag that onBindViewHolder stores on the row's image; if a
        // grid or list holder is found but its tag is not an Int, the method returns without
        // showing a dialog.
        binding?.let { b ->
            b.recyclerView?.let { gv ->
                when (val holder = gv.X(item)) {
                    is FileGridAdapter.GridItemHolder ->
                        iconResId = holder.imageView.tag as? Int ?: return

                    is FileListAdapter.ListItemHolder ->
                        iconResId = holder.iconView.tag as? Int ?: return

                }
            }
        }

        // Drive entries get no properties dialog.
        if (!file.isDrive) {
            val dialog: Dialog
            // The location shown is the current folder from browseHistory, not a path stored in
            // the entry.
            if ((file.attributes and 0x10) > 0) {
                val builder = InfoDialog.Builder(
                    this,
                    StringIds.labelName,
                    file.name,
                    StringIds.labelLocation,
                    browseHistory[browseHistory.size - 1],
                    StringIds.labelCreated,
                    DateFormat.format(getText(StringIds.dateFormat), file.creationTime).toString(),
                    StringIds.labelAttributes,
                    getAttributesText(file),
                    iconResId
                )
                builder.setPositiveButton(StringIds.ok) { d, _ ->
                    d.dismiss()
                }
                dialog = builder.buildFolderDialog() ?: return
            } else {
                val builder = InfoDialog.Builder(
                    this,
                    StringIds.labelName,
                    file.name,
                    StringIds.labelLocation,
                    browseHistory[browseHistory.size - 1],
                    StringIds.labelSize,
                    formatSize(file),
                    StringIds.labelCreated,
                    DateFormat.format(getText(StringIds.dateFormat), file.creationTime).toString(),
                    StringIds.labelModified,
                    DateFormat.format(getText(StringIds.dateFormat), file.lastWriteTime).toString(),
                    StringIds.labelAccessed,
                    DateFormat.format(getText(StringIds.dateFormat), file.lastAccessTime).toString(),
                    StringIds.labelAttributes,
                    getAttributesText(file),
                    iconResId
                )
                builder.setPositiveButton(StringIds.ok) { d, _ ->
                    d.dismiss()
                }
                dialog = builder.buildFileDialog() ?: return
            }
            dialog.show()
        }
    }

    /**
     * When the drawer is not handled, back navigation walks up one folder, and at the root it
     * finishes the activity.
     */
    override fun onBackPressed() {
        val drawer = findViewById<View>(ViewIds.drawerLayout) as DrawerLayout
        if (drawer.C(Gravity.START)) {
            drawer.d(Gravity.START)
        } else {
            goBack()
        }
    }

    /**
     * Finds the entry through the row view stored as the item's action view, then dispatches on
     * the item's title text.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val title = item.title ?: return super.onContextItemSelected(item)
        val result = binding?.recyclerView?.d0(item.actionView) ?: return false
        if (result == RecyclerView.NO_POSITION) return false


        val file = fileList[result]

        // Titles are compared with getText results, so two menu strings with equal text would run
        // the first matching branch.
        if (title == getText(StringIds.download)) {
            // When permission is still pending nothing happens, and the user has to pick download
            // again after granting it.
            if (checkStoragePermission()) {
                FileHelper.downloadDirectory(this)?.apply {
                    val downloadFolder = absolutePath
                    downloadFile(file, downloadFolder)
                }

            }
        } else if (title == getText(StringIds.open)) {
            onFileClicked(file, item.actionView!!)
        } else if (title == getText(StringIds.delete)) {
            showDeleteConfirm(file)
        } else if (title == getText(StringIds.rename)) {
            showRenameDialog(file)
        } else if (title == getText(StringIds.properties)) {
            showFileProperties(file, result)
        } else if (title == getText(StringIds.openOnComputer)) {
            // Sends the request on a plain thread because it writes to the socket; failures are
            // only printed.
            Thread {
                try {
                    val pathUtf8 = ByteCodec.encodeString(getFilePath(file))

                    // Layout is [36][4-byte path length][path]; a 10-byte path gives a 15-byte
                    // packet with the length written at offset 1.
                    val packet = ByteArray(1 + 4 + pathUtf8.size)
                    packet[0] = 36
                    ByteCodec.putInt(pathUtf8.size, packet, 1)
                    System.arraycopy(pathUtf8, 0, packet, 5, pathUtf8.size)

                    // This goes through the service holder's connection(), not the activity's
                    // connection field.
                    val connection = ConnectionMaintainService.holder.connection()
                    connection?.write(packet)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }.start()
        } else if (title == getText(StringIds.addShortcut)) {
            // The shortcut stores the full remote path, and the whole list is saved each time one
            // is added.
            val shortut = Shortcut(getFilePath(file))
            shortcuts.add(shortut)
            Shortcut.save(this, shortcuts)
            Toast.makeText(this, StringIds.shortcutAdded, Toast.LENGTH_SHORT).show()
        }

        // Every branch falls through to the superclass result.
        return super.onContextItemSelected(item)
    }

    /**
     * Sets up the toolbar, the drawer toggle and the RecyclerView in grid mode, starts loading
     * shortcuts, and pushes the root path; the first listing is started later by onPostResume
     * through ConnectionCheckTask.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that the views built from now on use it.
        setTheme(StyleIds.activityTheme)
        super.onCreate(savedInstanceState)

        val binding: MyComputerBinding =
            DataBindingUtil.setContentView(this, LayoutIds.activityMyComputer)
        binding.setLifecycleOwner(this)
        ConnectionMaintainService.holder.also { service ->
            if (service.shouldShowAds()) {
                setupAdView(binding.adView)
            }
        }

        // Loads asynchronously; when it finishes, the callback replaces the shortcuts list with
        // the loaded one.
        Shortcut.LoadTask(
            this,
            object : Shortcut.LoadCallback {
                override fun onLoaded(shortcutList: MutableList<Shortcut>) {
                    this@MyComputerActivity.shortcuts = shortcutList
                }
            }).execute()

        setSupportActionBar(binding.toolbar)

        val toggle =
            ActionBarDrawerToggle(
                this,
                binding.drawerLayout,
                binding.toolbar,
                StringIds.open,
                StringIds.close
            )
        binding.drawerLayout.a(toggle)
        toggle.syncState()


        // Four columns in grid mode; both layout managers are kept so switching modes does not
        // create new ones.
        gridLayoutManager = GridLayoutManager(this, 4)

        listLayoutManager = LinearLayoutManager(this)

        gridAdapter = FileGridAdapter()

        adapter = gridAdapter

        binding.recyclerView.setLayoutManager(gridLayoutManager)
        binding.recyclerView.setAdapter(adapter)

        // The root entry must be there before any updateNavigation, reload or getFilePath call,
        // since they all read the last element.
        browseHistory.add("\\")

        // Published only after setup, so listeners that read the field with safe calls see either
        // null or a fully set-up binding.
        this.binding = binding
    }

    /**
     * Inflates the action menu and sets the close, refresh and layout icons in code.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuIds.myComputer, menu)
        menu.findItem(ViewIds.mcClose).setIcon(DrawableRes.actionClose)
        menu.findItem(ViewIds.mcRefresh).setIcon(DrawableRes.actionRefresh)
        // Starts with the grid icon, matching the grid layout that onCreate sets up.
        menu.findItem(ViewIds.mcLayout).setIcon(DrawableRes.layoutGrid)
        return true
    }

    /**
     * FileHelper.cleanUp runs before the superclass teardown.
     */
    override fun onDestroy() {
        FileHelper.cleanUp(this)
        super.onDestroy()
    }

    /**
     * Handles close, refresh and the grid/list toggle, and returns true for every item id.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ViewIds.mcClose -> finish()
            ViewIds.mcRefresh -> reloadCurrentDirectory()
            ViewIds.mcLayout -> {
                // After the flip the icon shows the layout now in use: list while gridMode is
                // true, grid otherwise.
                gridMode = !gridMode
                item.setIcon(if (gridMode) DrawableRes.layoutList else DrawableRes.layoutGrid)
                adapter = if (gridMode) {
                    binding?.recyclerView?.setLayoutManager(listLayoutManager)
                    // The adapters are created once and reused, so switching back and forth keeps
                    // the same instances.
                    if (!::listAdapter.isInitialized) {
                        listAdapter = FileListAdapter()
                    }
                    listAdapter
                } else {
                    binding?.recyclerView?.setLayoutManager(gridLayoutManager)
                    if (!::gridAdapter.isInitialized) {
                        gridAdapter = FileGridAdapter()
                    }
                    gridAdapter
                }
                binding?.recyclerView?.setAdapter(adapter)
                // The new adapter has to be told about the current fileList, and updateNavigation
                // does that.
                updateNavigation()
            }
        }

        // Returns true even for ids this method does not handle.
        return true
    }

    /**
     * Reconnects whenever there is no connection or it is no longer connected; a successful check
     * reloads the current folder, so this is also how the first listing is loaded.
     */
    override fun onPostResume() {
        super.onPostResume()
        val c = connection
        if (c == null || !c.isConnected) {
            showProgress(false, false)
            ConnectionCheckTask(this).execute()
        }
    }

    /**
     * Sends a status request for one path and maps the reply to a toast followed by a reload, or
     * to closing the screen on an I/O error.
     */
    private class DirectoryCheckTask(myComputer: MyComputerActivity) :
        AsyncTask<ByteBuffer, Void, Int>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        /**
         * Three result codes passed from doInBackground to onPostExecute.
         */
        private val errorResult = 0
        private val successResult = 1
        private val conflictResult = 2
        override fun doInBackground(vararg params: ByteBuffer?): Int {
            // If the activity is already gone a result is still returned, and onPostExecute then
            // stops at its own null check.
            val myComputer: MyComputerActivity = activityRef.get()?: return conflictResult
            val pathUtf8 = params[0]!!.array()
            return try {
                // Reply byte 4 gives conflictResult and any other reply gives successResult.
                if (myComputer.sendStatusRequest(pathUtf8) == 4.toByte()) conflictResult else successResult
            } catch (e: IOException) {
                e.printStackTrace()
                errorResult
            }
        }

        /**
         * Runs on the main thread; it hides the progress indicators before showing the outcome.
         */
        override fun onPostExecute(result: Int?) {
            val myComputer: MyComputerActivity = activityRef.get() ?: return
            myComputer.dismissProgressDialog()
            val messageId: Int
            // As written, successResult shows the operationFailed string and conflictResult shows
            // operationSucceeded, so reply byte 4 leads to the succeeded message.
            if (result == successResult) {
                messageId = StringIds.operationFailed
            } else if (result == conflictResult) {
                messageId = StringIds.operationSucceeded
            } else if (result == errorResult) {
                myComputer.showErrorAndExit()
                return
            } else return

            Toast.makeText(
                myComputer.applicationContext,
                messageId,
                Toast.LENGTH_SHORT
            ).show()
            // Reloads so the listing shows the server's state after the operation.
            myComputer.reloadCurrentDirectory()
        }

    }

    /**
     * Sends the rename packet built from the two encoded paths; its result codes and onPostExecute
     * follow the same mapping as DirectoryCheckTask.
     */
    private class RenameTask(myComputer: MyComputerActivity) :
        AsyncTask<ByteBuffer, Void, Int>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        private val errorResult = 0
        private val successResult = 1
        private val conflictResult = 2
        override fun doInBackground(vararg params: ByteBuffer?): Int {
            val myComputer: MyComputerActivity = activityRef.get() ?:return conflictResult

            // array() gives back the arrays that showRenameDialog wrapped, in the order old path,
            // then new path.
            val pathByteArray = params[0]!!.array()
            val nameByteArray = params[1]!!.array()

            return try {
                if (myComputer.sendRenameRequest(pathByteArray, nameByteArray) == 4.toByte())
                    conflictResult
                else
                    successResult
            } catch (e: IOException) {
                e.printStackTrace()
                errorResult
            }
        }

        /**
         * Reply byte 4 ends with the operationSucceeded toast, any other reply with
         * operationFailed, and an I/O error closes the screen.
         */
        override fun onPostExecute(result: Int?) {
            val myComputer: MyComputerActivity = activityRef.get()?: return
            myComputer.dismissProgressDialog()

            val messageId: Int
            if (result == successResult) {
                messageId = StringIds.operationFailed
            } else if (result == conflictResult) {
                messageId = StringIds.operationSucceeded
            } else if (result == errorResult) {
                myComputer.showErrorAndExit()
                return
            } else return

            Toast.makeText(
                myComputer.applicationContext,
                messageId,
                Toast.LENGTH_SHORT
            ).show()

            myComputer.reloadCurrentDirectory()
        }

    }

    /**
     * List-mode adapter: one row per fileList entry with an icon, a title and a detail line, plus
     * a SectionIndexer that looks up the first name starting with a given letter.
     */
    inner class FileListAdapter : RecyclerView.Adapter<FileListAdapter.ListItemHolder>(),
        SectionIndexer {
        inner class ListItemHolder(v: View) : RecyclerView.ViewHolder(v) {
            val iconView: ImageView = v.findViewById(ViewIds.mcImg)
            val titleView: TextView = v.findViewById(ViewIds.mcTitle)
            val detailView: TextView = v.findViewById(ViewIds.mcDetail)

            init {
                // Every row uses the same activity-level listeners, which find the entry again
                // through the row view.
                v.setOnClickListener(itemClickListener)
                v.setOnCreateContextMenuListener(contextMenuListener)
            }
        }

        /**
         * Shows the display name when there is one; the icon and detail text depend on whether the
         * entry is a drive, a folder or a file.
         */
        override fun onBindViewHolder(holder: ListItemHolder, position: Int) {
            val file = fileList[position]

            holder.titleView.text = if (file.displayName != null) file.displayName else file.name

            var resId = DrawableRes.fileGeneric
            val detailTextStr: CharSequence
            if (file.isDrive) {
                // For drives the whole attributes value is compared, not its bits: 2 and 5 pick
                // their own icons and anything else gets the fixed-drive icon.
                resId = when (file.attributes) {
                    2 -> DrawableRes.driveRemovable
                    5 -> DrawableRes.driveCdrom
                    else -> DrawableRes.driveFixed
                }
                // Drives show capacity and free space, folders show their last-write time, and
                // files show their formatted size.
                detailTextStr =
                    buildSummaryText(file)
            } else if ((file.attributes and 0x10) > 0 || (file.attributes and 0x40) > 0) {
                // Bit 0x10 or bit 0x40 gets the folder icon, the same test onFileClicked uses to
                // decide what to open.
                resId = DrawableRes.folder
                detailTextStr = DateFormat.format(getText(StringIds.dateFormat), file.lastWriteTime)
            } else {
                // A null name keeps the generic icon.
                resId = file.name?.let { resolveFileIcon(it) } ?: DrawableRes.fileGeneric
                detailTextStr = formatSize(file)

            }

            holder.detailView.text = detailTextStr
            holder.iconView.setImageResource(resId)
            // The id is kept in the tag because showFileProperties reads it back from the holder.
            holder.iconView.tag = resId
        }

        /**
         * Snapshot of entry names used by getPositionForSection; entries with null names are left
         * out, so its indexes can differ from fileList positions.
         */
        var nameList: ArrayList<String>? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.listItemFile, parent, false)
            // Rebuilt each time a holder is created, so it reflects fileList as it was when the
            // last holder was made.
            nameList = ArrayList()
            for (file in fileList) {
                val name: String = file.name ?: continue
                nameList?.add(name)
            }
            return ListItemHolder(v)
        }

        override fun getItemCount(): Int {
            return fileList.size
        }

        /**
         * Returns the first index whose name, or the name's first pinyin letter, upper-cased with
         * the default locale, starts with the character whose code is section.
         */
        override fun getPositionForSection(section: Int): Int {
            // '#' always maps to the top.
            if (section == '#'.code) return 0
            val pyHelp = PinyinHelper()
            // forEachIndexed returns Unit, so the elvis return only happens when nameList is still
            // null; a full scan with no match falls through to the final -1.
            nameList?.forEachIndexed { index, name ->
                if (name.uppercase(Locale.getDefault())[0].code == section) return index
                val pinyin = pyHelp.getFirstLetter(name)
                if (pinyin.uppercase(Locale.getDefault())[0].code == section) return index
            } ?: return -1
            return -1
        }

        /**
         * Every position reports section 0.
         */
        override fun getSectionForPosition(position: Int): Int {
            return 0
        }

        /**
         * No section objects are provided.
         */
        override fun getSections(): Array<Any>? {
            return null
        }

    }

    /**
     * Grid-mode adapter: icon and title only, with the same item rules and section lookup as
     * FileListAdapter.
     */
    inner class FileGridAdapter : RecyclerView.Adapter<FileGridAdapter.GridItemHolder>(),
        SectionIndexer {
        inner class GridItemHolder(v: View) : RecyclerView.ViewHolder(v) {
            val imageView = v.findViewById<ImageView>(ViewIds.mcImageGrid)
            val titleView = v.findViewById<TextView>(ViewIds.mcTitleGrid)

            init {
                v.setOnClickListener(itemClickListener)
                v.setOnCreateContextMenuListener(contextMenuListener)
            }

        }

        /**
         * Same icon choice as the list adapter, but without a detail line.
         */
        override fun onBindViewHolder(holder: GridItemHolder, position: Int) {
            val file = fileList[position]
            holder.titleView.text = if (file.displayName != null) file.displayName else file.name
            val resId: Int
            if (file.isDrive) {
                resId = when (file.attributes) {
                    2 -> DrawableRes.driveRemovable
                    5 -> DrawableRes.driveCdrom
                    else -> DrawableRes.driveFixed
                }
            } else if ((file.attributes and 0x10) > 0 || (file.attributes and 0x40) > 0) {
                resId = DrawableRes.folder
            } else {
                resId = file.name?.let { resolveFileIcon(it) } ?: DrawableRes.fileGeneric
            }

            holder.imageView.setImageResource(resId)
            // Stored for showFileProperties, just as in the list adapter.
            holder.imageView.tag = resId
        }

        /**
         * Rebuilt on every onCreateViewHolder call from the non-null names in fileList.
         */
        var nameList: ArrayList<String>? = null
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(LayoutIds.gridItemFile, parent, false)
            nameList = ArrayList()
            for (file in fileList) {
                val name: String = file.name ?: continue
                nameList?.add(name)
            }
            return GridItemHolder(v)
        }

        override fun getItemCount(): Int = fileList.size

        override fun getSections(): Array<Any>? {
            return null
        }

        /**
         * Matches the section code against each name's first letter, then against its first pinyin
         * letter; '#' returns 0 and no match returns -1.
         */
        override fun getPositionForSection(section: Int): Int {
            if (section == '#'.code) return 0
            // The elvis return runs only when nameList is null.
            nameList?.let {
                val pyHelp = PinyinHelper()
                it.forEachIndexed { index, name ->
                    if (name.uppercase(Locale.getDefault())[0].code == section) return index
                    val pinyin = pyHelp.getFirstLetter(name)
                    if (pinyin.uppercase(Locale.getDefault())[0].code == section) return index
                }
            } ?: return -1
            return -1
        }

        override fun getSectionForPosition(position: Int): Int {
            return 0
        }

    }

    /**
     * Shared by all rows; property initializers run at construction, so these listeners exist
     * before onCreate creates any holder.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val item = binding?.recyclerView?.d0(v) ?: return@OnClickListener
        if (item != RecyclerView.NO_POSITION) {
            val file = fileList[item]
            onFileClicked(file, v)
        }
    }

    /**
     * Passes the row view along so populateContextMenu can store it on every menu item.
     */
    private val contextMenuListener = View.OnCreateContextMenuListener { menu, v, _ ->
        populateContextMenu(menu, v)
    }

    /**
     * Sends a refresh when the activity stops.
     */
    override fun onStop() {
        super.onStop()
        // Runs on the Default dispatcher because sendRefresh may write to the socket; the scope is
        // new and not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            sendRefresh()
        }
    }

    //Create a new connection to the server
    private class ConnectionCheckTask(myComputer: MyComputerActivity) :
        AsyncTask<Void, Void, Boolean>() {
        /**
         * Registers with the server through one of two routes and stores the resulting connection
         * in the activity; onPostExecute reloads on success and finishes the activity on failure.
         */
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        override fun doInBackground(vararg params: Void?): Boolean {
            val activity = activityRef.get()
            activity ?: return false

            // Starts at zero, so the reply test below only passes once a read has actually stored
            // 4.
            val dataBuf = ByteArray(1)
            val registerPacket = ByteArray(1 + 1)
            registerPacket[0] = 12

            with(ConnectionMaintainService.holder) {
                val active = activeConnection()
                // When the service already has a live connection, the register packet [12][3] is
                // sent over it and a new ConnectionHandle is opened to the same address.
                if (active != null && active.isConnected) {
                    registerPacket[1] = 3
                    val conn = activeConnection() ?: return false
                    val address = conn.info()?.address() ?: return false
                    var count = 0
                    // Each exchange waits up to the configured timeout; timeouts are counted and
                    // retried, while any other IOException ends the task with false.
                    conn.setTimeout(1000)
                    while (true) {
                        try {
                            conn.write(registerPacket)
                            conn.read(dataBuf)
                        } catch (e: SocketTimeoutException) {
                            e.printStackTrace()
                            ++count
                        } catch (e: IOException) {
                            e.printStackTrace()
                            return false
                        }

                        // The loop stops on reply 4 or after five timeouts; after five timeouts
                        // dataBuf still holds 0, so the task falls through and returns false.
                        if (dataBuf[0] == 4.toByte() || count >= 5) break
                    }

                    if (dataBuf[0] == 4.toByte()) {
                        try {
                            // The port is fixed here; if opening the handle throws, the error is
                            // printed and the task still returns true.
                            activity.connection =
                                ConnectionHandle(address, 28452)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        return true
                    }
                } else {
                    // With no live connection, the packet [12][2] goes through the holder's
                    // listener() in a single exchange with no retry.
                    registerPacket[1] = 2
                    try {
                        Log.e("", "")
                        listener()?.write(registerPacket)
                        Log.e("", "")
                        listener()?.read(dataBuf)
                        Log.e("", "bth recved ")
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return false
                    }

                    if (dataBuf[0] == 4.toByte()) {
                        try {
                            // On reply 4 the listener itself becomes the activity's connection.
                            activity.connection = listener()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        return true
                    }

                }
            }


            // Reached for any reply other than 4 on either route.
            return false
        }

        /**
         * A null result is ignored, false closes the screen after a toast, and true reloads the
         * current folder.
         */
        override fun onPostExecute(result: Boolean?) {
            val myComputer = activityRef.get() ?: return
            if (result == null) return
            myComputer.dismissProgressDialog()
            if (!result) {
                Toast.makeText(
                    myComputer.applicationContext,
                    myComputer.getText(StringIds.connectFailed),
                    Toast.LENGTH_SHORT
                ).show()
                myComputer.finish()
            } else {
                myComputer.reloadCurrentDirectory()
            }
        }
    }

    /**
     * Downloads one file: sends the request, reads an 8-byte length, then copies the stream to the
     * destination file while updating the progress dialog from the worker thread.
     */
    private class DownloadTask(myComputer: MyComputerActivity) :
        AsyncTask<Any, Void, String>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        /**
         * Kept so that a failed transfer can delete the partly written file and so the
         * notification can show its name.
         */
        var destFile: File? = null
        override fun doInBackground(vararg params: Any): String? {
            val myComputer = activityRef.get()
            if (myComputer != null) {
                val connection: Connection = myComputer.connection ?: return null
                val pathUtf8 = (params[0] as? ByteBuffer)?.array()
                if (pathUtf8 == null) {
                    return null
                } else {
                    val file = params[1] as? File ?: return null
                    destFile = file
                    // Set before any I/O so that MessageHandler's -1 message triggers refreshes
                    // during the transfer.
                    myComputer.downloading = true
                    try {
                        // Request layout is [1][path bytes].
                        val request = ByteArray(1 + pathUtf8.size)
                        request[0] = 1
                        System.arraycopy(pathUtf8, 0, request, 1, pathUtf8.size)
                        connection.write(request)

                        // Total length  = 4 bytes(Int) + 4 bytes(int)
                        val lengthBuffer = ByteArray(4 * 2)
                        connection.readFully(lengthBuffer, 8)
                        // The two 4-byte halves are swapped before decoding: bytes b0..b7 are
                        // passed as b4 b5 b6 b7 b0 b1 b2 b3 to readLong.
                        val fileSize = ByteCodec.readLong(
                            byteArrayOf(
                                lengthBuffer[4],
                                lengthBuffer[5],
                                lengthBuffer[6],
                                lengthBuffer[7],
                                lengthBuffer[0],
                                lengthBuffer[1],
                                lengthBuffer[2],
                                lengthBuffer[3]
                            ), 0, 8
                        )
                        // The dialog's maximum is the announced size, so setProgress reaches it
                        // when the whole file has been received.
                        myComputer.progressDialog?.setMax(fileSize)

                        val output =FileOutputStream(file)
                        // Reads up to 10240 bytes at a time and writes each chunk at once,
                        // flushing after every write.
                        val buf = ByteArray(10240)
                        var totalPayload = 0
                        // A do-while, so at least one read happens even when the announced size is
                        // 0; the loop ends once the running total reaches fileSize.
                        do {
                            val readBytes = connection.read(buf)
                            output.write(buf, 0, readBytes)
                            output.flush()

                            totalPayload += readBytes
                            Log.e(
                                "",
                                "donwload task flush, $readBytes, $totalPayload, $fileSize"
                            )
                            // totalPayload is an Int while fileSize is a Long; the progress value
                            // is the running byte count.
                            myComputer.progressDialog?.setProgress(totalPayload)
                        } while (totalPayload < fileSize)
                        output.close()
                    } catch (e: IOException) {
                        Log.e("", "donwload task exception delete file")
                        // Any I/O error deletes the partly written file and returns null, which
                        // makes onPostExecute close the screen.
                        destFile?.delete()
                        e.printStackTrace()
                        return null
                    }

                    return destFile?.absolutePath
                }
            } else {
                return null
            }
        }

        /**
         * On success, checks the link first: a lost connection leads to a reconnect, otherwise the
         * user gets a toast and a notification that opens the file.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val activity = activityRef.get()
            if (activity != null) {
                if (result != null) {
                    activity.downloading = false
                    activity.dismissProgressDialog()
                    val connection = activity.connection
                    // If the connection dropped during the transfer, a Bluetooth listener is
                    // closed, the user is told, and ConnectionCheckTask is started again.
                    if (connection == null || !connection.isConnected) {
                        with(ConnectionMaintainService.holder) {
                            if (info().type() == ConnectionType.BLUETOOTH) {
                                listener()?.close()
                            }
                        }

                        Toast.makeText(
                            activity.applicationContext,
                            activity.getText(StringIds.connectionLost),
                            Toast.LENGTH_SHORT
                        ).show()

                        activity.showProgress(false, false)
                        ConnectionCheckTask(activity).execute()
                    } else {
                        // The download path is turned into a content URI through FileHelper so
                        // that another app can open it from the notification.
                        val apkURI = FileHelper.uriForFile(
                            activity,
                            File(result)
                        )

                        // Request code 0 and flags 0 are passed to PendingIntent.getActivity.
                        val pending = PendingIntent.getActivity(
                            activity,
                            0,
                            IntentBuilder.openFile(apkURI, result),
                            0
                        )

                        val channelId =
                            ConnectionMaintainService.holder.notificationChannelId(activity)
                        Toast.makeText(
                            activity.applicationContext,
                            activity.getText(StringIds.downloadComplete),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        // Built on the service's channel with minimum priority and posted with id
                        // 1, so a newer download notification replaces the previous one.
                        val notificationBuilder = NotificationCompat.Builder(activity, channelId)
                        notificationBuilder.setCategory("msg")
                        val notification = notificationBuilder
                            .setSmallIcon(DrawableRes.notificationSmallIcon)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setContentTitle(activity.getText(StringIds.downloadComplete))
                            .setContentText(destFile?.name)
                            .setContentIntent(pending)
                            .build()

                        // Assigning replaces the whole flags word, leaving auto-cancel, so the
                        // notification disappears when tapped.
                        notification.flags = Notification.FLAG_AUTO_CANCEL

                        (activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                            ?.notify(1, notification)

                    }
                } else {
                    // A null result, from an I/O error, a missing connection or wrong parameters,
                    // closes the screen.
                    activity.showErrorAndExit()
                }
            }
        }


    }

    /**
     * Lists one folder on a worker thread, filters the entries, asks for a kind byte for each root
     * entry, and hands the result to fileList on the main thread.
     */
    private class FileListTask(mycomputer: MyComputerActivity) :
        AsyncTask<String, Void, Boolean>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(mycomputer)
        /**
         * Collected here first and only copied into fileList on success, so the adapter never sees
         * a half-built list.
         */
        private val files = ArrayList<MfspFile>()
        override fun doInBackground(vararg params: String): Boolean? {
            Log.e("", "GetFileListAsyncTask doInBackground: ")
            val myComputer: MyComputerActivity = activityRef.get() ?: return false
            val path = params[0]
            // If encoding fails, the request is still sent with an empty path.
            var pathUtf8 = ByteArray(0)
            try {
                pathUtf8 = ByteCodec.encodeString(path)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
            try {
                val list = myComputer.readFileList(pathUtf8)
                for (file in list) {
                    // The dot and dot-dot entries are never shown.
                    if (file.name == "." || file.name == "..") continue
                    if (!file.isDrive) {
                        // attribute bit 4: system
                        if (myComputer.hideSystemFiles && (file.attributes and 0x4) > 0) continue
                        // Hidden entries (bit 0x2) are dropped unless showHiddenFiles is set,
                        // because AND with false clears the flag.
                        var hidden = (file.attributes and 0x2) > 0
                        if (myComputer.showHiddenFiles) hidden = (hidden and false)
                        if (!hidden) {
                            files.add(file)
                        }
                    } else {
                        // Drive entries skip every attribute filter.
                        files.add(file)
                    }
                }

                // at the root, ask the server for the kind of each drive
                if ((path == "\\") && (files.size > 0)) {
                    for (item in files) {
                        var pathNameUTF8 = ByteArray(0)
                        try {
                            pathNameUTF8 = ByteCodec.encodeString(item.name)

                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                        }
                        // Kind request layout is [11][name bytes], answered by one byte that
                        // setKind receives; one round trip per entry.
                        val dataPacket = ByteArray(1 + pathNameUTF8.size)
                        dataPacket[0] = 11
                        System.arraycopy(pathNameUTF8, 0, dataPacket, 1, pathNameUTF8.size)
                        // Losing the connection in the middle of the loop returns false, and
                        // onPostExecute then closes the screen.
                        val connection = myComputer.connection ?: return false
                        connection.write(dataPacket)
                        item.setKind(connection.readByte())
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

            return true
        }

        /**
         * On success, the new entries are appended to the list that loadDirectory already cleared.
         */
        override fun onPostExecute(result: Boolean?) {
            val myComputer: MyComputerActivity = activityRef.get() ?: return
            if (result == true) {
                // updateNavigation comes after the copy, so the adapter and the root drawer menu
                // see the full list.
                myComputer.fileList.addAll(files)
                myComputer.updateNavigation()
                myComputer.dismissProgressDialog()
            } else {
                myComputer.showErrorAndExit()
            }
        }

    }

    /**
     * Requests a folder listing and parses the reply; with no connection or a count of zero or
     * less it returns an empty list.
     */
    @Throws(IOException::class)
    private fun readFileList(pathUTF8: ByteArray): List<MfspFile> {
        val resultFileList: MutableList<MfspFile> = ArrayList()
        val connection = connection

        if (connection != null) {
            // Layout is [0][4-byte int 0][path]: a 6-byte path gives an 11-byte packet with the
            // path starting at offset 5.
            val listDirPacket = ByteArray(1 + 4 + pathUTF8.size)
            listDirPacket[0] = 0
            ByteCodec.putInt(0, listDirPacket, 1)
            System.arraycopy(pathUTF8, 0, listDirPacket, 5, pathUTF8.size)
            connection.write(listDirPacket)
            val lengthBuf = ByteArray(4)
            // The entry count comes from one read into a 4-byte buffer and is decoded by
            // ByteCodec.readInt.
            connection.read(lengthBuf)
            val fileListSize = ByteCodec.readInt(lengthBuf, 0)
            if (fileListSize > 0) {
                // each entry is a fixed 548-byte record
                val dataBuf = ByteArray(548)
                for (i in 0 until fileListSize) {
                    var readCount = 0
                    // Keeps reading until all 548 bytes are there or the stream returns -1; three
                    // entries mean 1644 bytes in total.
                    while (readCount < dataBuf.size) {
                        val read = connection.readPartial(
                            dataBuf,
                            readCount,
                            dataBuf.size - readCount
                        )
                        if (read == -1) break
                        readCount += read
                    }
                    try {
                        // The same buffer is reused for every record; records that parse to null
                        // are skipped, and encoding errors are printed and skipped.
                        val file = MfspFile.parse(dataBuf)
                        if (file != null) resultFileList.add(file)
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }
            }
        }

        return resultFileList
    }

    /**
     * Refreshes the adapter and the action bar for the top of browseHistory; at the root it also
     * rebuilds the drawer menu from fileList.
     */
    private fun updateNavigation() {
        // Every change to fileList passes through here, so this is the single point where the
        // adapter is notified.
        adapter.notifyDataSetChanged()
        val path = browseHistory[browseHistory.size - 1]
        if (path.startsWith("\\")) {
            // At the root, the drawer menu is cleared and refilled with one item per entry,
            // display name first; since loadDirectory clears fileList before calling here, the
            // menu is empty until the listing arrives.
            if (path == "\\") {
                supportActionBar?.w(StringIds.myComputer)
                val navView = findViewById<View>(ViewIds.navigationView) as NavigationView
                val menu = navView.menu
                menu.clear()
                for (file_item in fileList) {
                    menu.add(
                        if (file_item.displayName != null) file_item.displayName else file_item.name
                    )
                }
            } else {
                // Below the root, the full path is passed on.
                supportActionBar?.x(path)
            }
        } else {
            // For a path not starting with a backslash, the text after the first backslash is
            // used: C:\Users\a gives Users\a, and a path with no backslash leaves the bar
            // unchanged.
            val inx = path.indexOf("\\")
            if (inx != -1) {
                val name = path.substring(inx + 1)
                supportActionBar?.x(name)
            }
        }
    }

    /**
     * Chooses between two ways of sending a refresh, depending on whether the service's active
     * connection is live; nothing is sent when this activity has no connection.
     */
    private fun sendRefresh() {
        val conn = ConnectionMaintainService.holder.activeConnection()
        if (conn != null && conn.isConnected) {
            connection?.refresh()
        } else {
            // When the service connection is not live, the single byte 6 is written to this
            // activity's connection, and write errors are only printed.
            val packet = byteArrayOf(6)
            try {
                connection?.write(packet)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles messages from the progress dialog through a weak activity reference, and ignores
     * them once the activity is gone or has another type.
     */
    private class MessageHandler<E>(activity: E) : WeakActivityHandler<E>(activity) {
        override fun handleMessage(msg: Message) {
            val activity = get()
            if (activity is MyComputerActivity) {
                when (msg.what) {
                    -1 ->
                        if (activity.downloading) {
                            // -1 triggers a refresh only while a download is running.
                            activity.sendRefresh()
                        }


                    // 2 ends the download state; if the connection still exists and the bundle has
                    // no filepath, the user is told the download was canceled.
                    2 -> {
                        activity.downloading = false
                        activity.dismissProgressDialog()

                        val connection = activity.connection
                        if (connection != null) {
                            val data = msg.data
                            val path = data.getString("filepath")
                            if (path == null) {
                                Toast.makeText(
                                    activity.applicationContext,
                                    activity.getText(StringIds.downloadCanceled),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // With no connection, a Bluetooth listener is closed and a reconnect
                            // starts with the progress bar showing.
                            with(ConnectionMaintainService.holder) {
                                if (info().type() == ConnectionType.BLUETOOTH) {
                                    listener()?.close()
                                }
                            }


                            Toast.makeText(
                                activity.applicationContext,
                                activity.getText(StringIds.connectionLost),
                                Toast.LENGTH_SHORT
                            ).show()

                            activity.showProgress(false, false)
                            ConnectionCheckTask(activity).execute()
                        }
                    }
                }

            }
        }
    }
}
