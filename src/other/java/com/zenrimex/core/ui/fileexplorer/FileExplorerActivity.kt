package com.zenrimex.core.ui.fileexplorer

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextMenu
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
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.zenrimex.network.ConnectionMaintainService
import connection.DataChannel
import core.BaseActivity
import core.R
import databinding.ActivityFileExplorerBinding
import dialog.PropertiesDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import model.FileInfo
import shortcut.Shortcut
import util.BufferReader
import util.ExitHandler
import util.FirstLetterConverter
import util.StringEncoder
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Locale

class FileExplorerActivity : BaseActivity() {
    private var connectionService: ConnectionMaintainService? = null
    private var showHidden: Boolean = false
    private var hideSystem: Boolean = false
    private var gridMode: Boolean = false

    private var listLayoutManager: LinearLayoutManager? = null
    private var gridLayoutManager: GridLayoutManager? = null

    private var listAdapter: ListAdapterHolder? = null
    private var gridAdapter: GridAdapter? = null
    private var adapter: RecyclerView.Adapter<*>? = null


    var expectedCount = 0

    private var mBinding: ActivityFileExplorerBinding? = null

    private var shortcutList: MutableList<Shortcut> = ArrayList()
    private val pathStack: MutableList<String> = mutableListOf("\\")


    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            goBack()
        }
    }


    override fun onContextItemSelected(item: MenuItem): Boolean {

        val title = item.title ?: return super.onContextItemSelected(item)
        val actionView = item.actionView ?: return false

        val position =
            mBinding?.recyclerView?.getChildAdapterPosition(actionView)
                ?: return false
        if (position == -1) return false

        val mFileInfo = showedFilesInDir[position]
        Log.e("", "onContextItemSelected $title")
        if (title == this.getText(R.string.download)) {
            downloadFile(mFileInfo)
        } else if (title == this.getText(R.string.delete)) {
            showDeleteConfirm(mFileInfo)
        } else if (title == this.getText(R.string.rename)) {
            renameFileConfirm(mFileInfo)
        } else if (title == this.getText(R.string.properties)) {
            showPropertiesDialog(mFileInfo, position)
        } else if (title == this.getText(R.string.open_on_pc)) {
            Log.e("", "open on pc")
            try {
                val byteFullPath: ByteArray = StringEncoder.encode(this.getFullPathOf(mFileInfo))
                // request layout: command group 6, action 3 (open on pc), encoded path
                val sendRpc = ByteArray(byteFullPath.size + 2)
                sendRpc[0] = 6
                sendRpc[1] = 3
                System.arraycopy(byteFullPath, 0, sendRpc, 2, byteFullPath.size)

                val maintainService = ConnectionMaintainService.getDataChannel()
                maintainService?.send(sendRpc)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        } else if (title == getText(R.string.add_shortcut)) {
            val mNewShortcut = Shortcut(getFullPathOf(mFileInfo))
            shortcutList.add(mNewShortcut)
            Shortcut.save(this, shortcutList)
            Toast.makeText(this, R.string.shortcut_added, Toast.LENGTH_SHORT).show()
        }

        return super.onContextItemSelected(item)
    }


    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            connectionService = (service as? ConnectionMaintainService.LocalBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@FileExplorerActivity.connectionService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        bindMaintainService()
        val maintainService = ConnectionMaintainService.getDataChannel()
        maintainService?.addMessageListener(dataChannelEvent)

        val binding = DataBindingUtil.setContentView<ActivityFileExplorerBinding>(
            this, R.layout.activity_file_explorer
        )

        if (ConnectionMaintainService.isAdEnabled()) {
            this.setupAdView(binding.adView)
        }

        Shortcut.LoadTask(this, object : Shortcut.LoadListener {
            override fun onLoaded(shortcutList: MutableList<Shortcut>) {
                this@FileExplorerActivity.shortcutList = shortcutList
            }
        }).execute()


        setSupportActionBar(binding.toolbar)

        val mToggle = ActionBarDrawerToggle(
            this, binding.drawerLayout, binding.toolbar,
            R.string.drawer_open, R.string.drawer_close
        )
        binding.drawerLayout.addDrawerListener(mToggle)
        mToggle.syncState()


        gridLayoutManager = GridLayoutManager(this, 4)
        listLayoutManager = LinearLayoutManager(this)

        gridAdapter = GridAdapter()
        adapter = gridAdapter
        binding.recyclerView.layoutManager = gridLayoutManager
        binding.recyclerView.adapter = adapter

        mBinding = binding
    }

    override fun onDestroy() {
        val service = connectionService
        if (service != null && !service.hasActiveConnection()) {
            ExitHandler.handleExit(this)
        }
        super.onDestroy()
        val maintainService = ConnectionMaintainService.getDataChannel()
        maintainService?.removeMessageListener(dataChannelEvent)
        unbindMaintainService()
    }

    override fun onPostResume() {
        super.onPostResume()
        navigate(currentPath)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.file_explorer, menu)

        menu.findItem(R.id.mc_quit).setIcon(R.drawable.ic_close)
        menu.findItem(R.id.mc_refresh).setIcon(R.drawable.ic_refresh)
        menu.findItem(R.id.mc_layout).setIcon(R.drawable.ic_view_list)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mc_quit -> finish()
            R.id.mc_refresh -> navigate(currentPath)
            R.id.mc_layout -> {
                gridMode = !gridMode
                item.setIcon(if (gridMode) R.drawable.ic_view_grid else R.drawable.ic_view_list)

                val recyclerView = mBinding?.recyclerView
                if (gridMode) {
                    recyclerView?.layoutManager = listLayoutManager
                    listAdapter = listAdapter ?: ListAdapterHolder()
                    adapter = listAdapter
                } else {
                    recyclerView?.layoutManager = gridLayoutManager
                    gridAdapter = gridAdapter ?: GridAdapter()
                    adapter = gridAdapter
                }

                mBinding?.recyclerView?.adapter = adapter
                updateTitle()
            }
        }
        return true
    }


    private fun bindMaintainService() {
        val intent = Intent(this, ConnectionMaintainService::class.java)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private fun unbindMaintainService() {
        if (connectionService != null) unbindService(serviceConnection)
    }

    private val dataChannelEvent = object : DataChannel.MessageListener {
        override fun onMessage(data: ByteBuffer) {
            if (data.get(0).toInt() != 11) return
            if (data.get(1).toInt() == 0) { // directory listing
                val count = BufferReader.readInt(data.array(), 2)
                val received = ArrayList<FileInfo>()

                var idx = 6
                while (data.remaining() - idx >= 548) {
                    FileInfo.parse(data.array(), idx)?.let {
                        received.add(it)
                    }
                    idx += 548
                }
                // the lists are shared with the adapters, so they change on the main thread only
                CoroutineScope(Dispatchers.Main).launch {
                    expectedCount = count
                    allFiles.addAll(received)
                    if (expectedCount != allFiles.size) return@launch
                    for (mTmpInfo in allFiles) {
                        if (mTmpInfo.name == "." || mTmpInfo.name == "..") continue

                        if (!mTmpInfo.isDrive) {
                            // attribute bit 4: system
                            if (hideSystem && (mTmpInfo.attributes and 4u) > 0u) continue
                            // attribute bit 2: hidden
                            var isHideFile = (mTmpInfo.attributes and 2u) > 0u
                            if (showHidden)
                                isHideFile = isHideFile && false
                            if (isHideFile) continue
                        }
                        showedFilesInDir.add(mTmpInfo)
                    }
                    if (currentPath == "\\" && showedFilesInDir.size > 0) {
                        for (mFileInfo in showedFilesInDir) {
                            try {
                                val byteFileInfo = StringEncoder.encode(mFileInfo.name ?: continue) ?: continue
                                // request layout: command group 6, action 11 (drive capacity), encoded drive name
                                val buf = ByteArray(2 + byteFileInfo.size)
                                buf[0] = 6
                                buf[1] = 11
                                System.arraycopy(byteFileInfo, 0, buf, 2, byteFileInfo.size)
                                val maintainService = ConnectionMaintainService.getDataChannel()
                                maintainService?.send(buf)
                            } catch (ex: UnsupportedEncodingException) {
                                ex.printStackTrace()
                            }
                        }
                    }
                    updateTitle()
                    hideLoading()
                }

            } else if (data.get(1).toInt() == 1) { // drive capacity
                val limit = data.limit()
                if (limit < 6) return
                val nameLength = BufferReader.readInt(data.array(), 2)
                if (nameLength < 0 || nameLength > limit - 6) return
                val byteName = ByteArray(nameLength)
                System.arraycopy(data.array(), 6, byteName, 0, byteName.size)
                val driveName = String(byteName, StandardCharsets.UTF_16LE)


                var idx = 6 + byteName.size
                for (i in showedFilesInDir.indices) {
                    if (showedFilesInDir[i].name == driveName) {
                        if (idx < 0 || idx > limit - 4) return
                        val capacityLength = BufferReader.readInt(data.array(), idx)
                        if (capacityLength < 0 || capacityLength > limit - idx - 4) return
                        val byteCapacity =
                            ByteArray(capacityLength)
                        idx += 4
                        System.arraycopy(data.array(), idx, byteCapacity, 0, byteCapacity.size)
                        showedFilesInDir[i].displayName =
                            String(byteCapacity, StandardCharsets.UTF_16LE)
                        CoroutineScope(Dispatchers.Main).launch {
                            adapter?.notifyItemChanged(i)
                        }
                    }
                }

            } else if (data.get(1).toInt() == 2) {//RenameFile
                Log.e("", "MFILE_RP_RENAME")
                val isRenameSuc = data.get(2).toInt() == 1
                CoroutineScope(Dispatchers.Main).launch {
                    hideLoading()
                    Toast.makeText(
                        applicationContext,
                        if (isRenameSuc) R.string.rename_succeeded else R.string.rename_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                    navigate(currentPath)
                }
            } else if (data.get(1).toInt() == 3) {
                val isOpenSuc = data.get(2).toInt() == 1
                CoroutineScope(Dispatchers.Main).launch {
                    hideLoading()
                    Toast.makeText(
                        applicationContext,
                        if (isOpenSuc) R.string.operation_succeeded else R.string.operation_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                    navigate(currentPath)
                }
            }
        }
    }


    private fun removeFile(mFileInfo: FileInfo) {
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val byteFullPath: ByteArray = StringEncoder.encode(getFullPathOf(mFileInfo))
                // request layout: command group 6, action 2 (delete), encoded path
                val sendRpc = ByteArray(byteFullPath.size + 2)
                sendRpc[0] = 6
                sendRpc[1] = 2
                System.arraycopy(byteFullPath, 0, sendRpc, 2, byteFullPath.size)
                val maintainService = ConnectionMaintainService.getDataChannel()
                maintainService?.send(sendRpc)
            }
        }
    }

    private fun sendRenameRequest(srcFullPath: String, dstFullPath: String) {
        runCatching {
            val byteSrcPath: ByteArray = StringEncoder.encode(srcFullPath)
            val byteDstPath: ByteArray = StringEncoder.encode(dstFullPath)

            // request layout: command group 6, action 5 (rename), source path, destination path
            val sendRpc = ByteArray(byteSrcPath.size + 2 + byteDstPath.size)
            sendRpc[0] = 6
            sendRpc[1] = 5
            System.arraycopy(byteSrcPath, 0, sendRpc, 2, byteSrcPath.size)
            System.arraycopy(byteDstPath, 0, sendRpc, byteSrcPath.size + 2, byteDstPath.size)
            val maintainService = ConnectionMaintainService.getDataChannel()
            maintainService?.send(sendRpc)
        }
    }

    private fun downloadFile(mFileInfo: FileInfo) {
        connectionService?.prepareDownload()

        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val byteFullPath = StringEncoder.encode(getFullPathOf(mFileInfo))
                // request layout: command group 6, action 1 (download), encoded path
                val sendRpc = ByteArray(byteFullPath.size + 2)
                sendRpc[0] = 6
                sendRpc[1] = 1
                System.arraycopy(byteFullPath, 0, sendRpc, 2, byteFullPath.size)
                val maintainService = ConnectionMaintainService.getDataChannel()
                maintainService?.send(sendRpc)
            }
        }
    }

    private fun showPropertiesDialog(mFileInfo: FileInfo, position: Int) {

        var mCurFileIcon: Int = R.drawable.ic_file

        val vh: RecyclerView.ViewHolder? = mBinding?.recyclerView?.findViewHolderForAdapterPosition(position)
        if (vh is GridAdapter.GridViewHolder) {
            mCurFileIcon = if (vh.imageView.tag is Int) vh.imageView.tag as Int else return
        } else if (vh is ListAdapterHolder.ListViewHolder) {
            mCurFileIcon = if (vh.imageView.tag is Int) vh.imageView.tag as Int else return
        }


        if (mFileInfo.isDrive) return
        if ((mFileInfo.attributes and 0x10u) > 0u) { //a folder
            val propertiesDialog = PropertiesDialog.Builder(
                this,
                R.string.properties_title,
                mFileInfo.name, R.string.property_location,
                pathStack.get(pathStack.size - 1), R.string.property_created,
                DateFormat.format(getText(R.string.date_format), mFileInfo.creationTime).toString(),
                R.string.property_attributes, getAttributesText(mFileInfo),
                mCurFileIcon
            )

            propertiesDialog.setPositiveButton(R.string.ok) { dialog: DialogInterface, id: Int ->
                dialog.dismiss()
            }


            val dialog = propertiesDialog.createFolderDialog()
            dialog?.show()

        } else { //a file
            val propertiesDialog = PropertiesDialog.Builder(
                this,
                R.string.properties_title,
                mFileInfo.name, R.string.property_location,
                pathStack.get(pathStack.size - 1), R.string.property_size,
                getFileSizeText(mFileInfo), R.string.property_created,
                DateFormat.format(getText(R.string.date_format), mFileInfo.creationTime).toString(),
                R.string.property_modified, DateFormat.format(getText(R.string.date_format), mFileInfo.lastWriteTime).toString(),
                R.string.property_accessed, DateFormat.format(getText(R.string.date_format), mFileInfo.lastAccessTime).toString(),
                R.string.property_attributes, getAttributesText(mFileInfo),
                mCurFileIcon
            )

            propertiesDialog.setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

            val dialog = propertiesDialog.createFileDialog()
            dialog?.show()
        }
    }

    private val itemClickListener = View.OnClickListener { view: View ->
        val position = mBinding?.recyclerView?.getChildAdapterPosition(view) ?: return@OnClickListener
        if (position == -1) return@OnClickListener
        val mFileInfo = showedFilesInDir[position]
        onFileClicked(mFileInfo, view)
    }

    private val contextMenuListener = View.OnCreateContextMenuListener { menu, view, _ ->
        buildContextMenu(menu, view)
    }

    private val showedFilesInDir = ArrayList<FileInfo>()

    var allFiles = ArrayList<FileInfo>()
        private set

    private fun buildContextMenu(menu: ContextMenu, view: View) {
        val position = mBinding?.recyclerView?.getChildAdapterPosition(view) ?: return
        if (position == -1) return
        val mFileInfo = showedFilesInDir[position]

        menu.setHeaderTitle(R.string.file_menu_title)
        menu.add(R.string.add_shortcut).setActionView(view)

        menu.add(R.string.open_on_pc).setActionView(view)


        // downloading is offered for files only
        if ((mFileInfo.attributes and 0x10u) <= 0u) {
            menu.add(R.string.download).setActionView(view)
        }

        menu.add(R.string.delete).setActionView(view)
        menu.add(R.string.rename).setActionView(view)
        menu.add(R.string.properties).setActionView(view)

    }

    private fun onFileClicked(mFileInfo: FileInfo, view: View) {
        if ((mFileInfo.attributes and 0x10u) > 0u || mFileInfo.isDrive || (mFileInfo.attributes and 0x40u) > 0u) {
            val newDir = getFullPathOf(mFileInfo)
            navigate(newDir)
            pathStack.add(newDir)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.showContextMenu(view.measuredWidth.toFloat(), view.measuredHeight.toFloat())
            } else view.showContextMenu()
        }
    }

    val currentPath: String
        get() {
            return pathStack.last()
        }

    private fun hideLoading() {
        mBinding?.progressBar?.hide()
    }

    private fun showLoading() {
        mBinding?.progressBar?.show()
    }


    private fun getFileIconFor(path: String): Int {

        val extPos = path.lastIndexOf('.')
        if (extPos != -1) {
            val ext = path.substring(extPos)
            if (ext.equals(".jpg", true) || ext.equals(".png", true) || ext.equals(".gif", true) || ext.equals(
                    ".tiff", true
                ) || ext.equals(".jpeg", true) || ext.equals(".bmp", true)) return R.drawable.ic_file_image
            if (ext.equals(".apk", true)) return R.drawable.ic_file_apk
            if (ext.equals(".wav", true) || ext.equals("", true) || ext.equals("", true) || ext.equals(
                    "", true
                ) || ext.equals("", true) || ext.equals(".midi", true)) return R.drawable.ic_file_audio
            if (ext.equals(".txt", true) || ext.equals(".log", true) || ext.equals(".ini", true) || ext.equals(
                    "", true
                )) return R.drawable.ic_file_text
            if (ext.equals(".zip", true) || ext.equals("", true) || ext.equals("", true)) return R.drawable.ic_file_archive
            if (ext.equals(".iso", true) || ext.equals("", true) || ext.equals(".img", true)) return R.drawable.ic_file_disc_image
            if (ext.equals("", true)) return R.drawable.ic_file_single
            if (ext.equals("", true) || ext.equals("", true)) return R.drawable.ic_file_duo
            if (ext.equals(".avi", true) || ext.equals("", true) || ext.equals("", true) || ext.equals(
                    "", true
                ) || ext.equals("", true) || ext.equals("", true) || ext.equals("", true) || ext.equals(
                    "", true
                ) || ext.equals(".mkv", true) || ext.equals("", true) || ext.equals("", true) || ext.equals(
                    ".WebM", true
                ) || ext.equals("", true) || ext.equals("", true)) return R.drawable.ic_file_video
            if (ext.equals(".doc", true) || ext.equals("", true)) return R.drawable.ic_file_document
            if (ext.equals("", true) || ext.equals("", true)) return R.drawable.ic_file_pair
            if (ext.equals("", true) || ext.equals("", true)) return R.drawable.ic_file_twin
        }
        return R.drawable.ic_file
    }

    private fun requestDirectory(path: String) {
        // request layout: command group 6, action 0 (list directory), encoded path
        val packet = byteArrayOf(6, 0)
        runCatching {
            val encodedPath: ByteArray = StringEncoder.encode(path)
            val buf: ByteArray = packet + encodedPath

            val maintainService = ConnectionMaintainService.getDataChannel()
            maintainService?.send(buf)
        }
    }

    private fun navigate(path: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        showHidden = sharedPref.getBoolean("show_hidden_pref", false)
        hideSystem = sharedPref.getBoolean("hidsystem_pref", true)
        showLoading()
        showedFilesInDir.clear()
        allFiles.clear()
        expectedCount = 0
        updateTitle()
        CoroutineScope(Dispatchers.Default).launch {
            requestDirectory(path)
        }
    }

    private fun goBack() {
        if (pathStack.size > 1) {
            pathStack.removeAt(pathStack.size - 1)
            navigate(pathStack.get(pathStack.size - 1))
        } else {
            this.finish()
        }
    }

    private fun renameFileConfirm(mFileInfo: FileInfo) {
        if (mFileInfo.isDrive) return
        val et = EditText(this)
        et.setText(mFileInfo.name)
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle(R.string.rename_title)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(et)
            .setPositiveButton(
                this.getText(R.string.ok)
            ) { dialog: DialogInterface?, which: Int ->
                showLoading()
                var srcFullPath: String? = null
                var dstFullPath: String? = null
                var fileName = currentPath
                if (fileName != "\\") {
                    if (fileName[fileName.length - 1] != '\\') {
                        fileName = "$fileName\\"
                    }
                    srcFullPath = fileName + mFileInfo.name
                    dstFullPath = fileName + et.text
                }
                if (srcFullPath != null && dstFullPath != null) {
                    CoroutineScope(Dispatchers.Default).launch {
                        sendRenameRequest(srcFullPath, dstFullPath)
                    }
                }
            }
            .setNegativeButton(this.getText(R.string.cancel), null)
            .show()
    }

    private fun showDeleteConfirm(mFileInfo: FileInfo) {
        if (mFileInfo.isDrive) return
        val builder = AlertDialog.Builder(this, R.style.DialogTheme)

        builder.setTitle(if ((mFileInfo.attributes and 0x10u) > 0u)
            R.string.delete_folder_title else
            R.string.delete_file_title)


        if ((mFileInfo.attributes and 0x10u) > 0u)
            builder.setMessage("${getText(R.string.delete_folder_message)}\r\n${mFileInfo.name}")
        else
            builder.setMessage("${getText(R.string.delete_file_message)}\r\n${mFileInfo.name}")

        builder.setIcon(android.R.drawable.ic_dialog_alert)
        builder.setPositiveButton(getText(R.string.ok)) { dialog, id ->
            dialog.dismiss()
            showLoading()
            removeFile(mFileInfo)
        }

        builder.setNegativeButton(getText(R.string.cancel)) { _, _ ->
        }

        builder.create().show()
    }

    private fun getAttributesText(fileInfo: FileInfo): String {
        var result = ""
        // attribute bits: 2 hidden, 1 read-only
        val hidden =
            if ((fileInfo.attributes and 2u) > 0u) getText(
                R.string.attribute_hidden
            ).toString() else ""
        result =
            if ((fileInfo.attributes and 1u) > 0u) getText(
                R.string.attribute_read_only
            ).toString() else ""
        if (result.isEmpty() && hidden.isEmpty()) result = getText(R.string.attribute_normal).toString() else if (result.isNotEmpty() && hidden.isNotEmpty()) {
            result = "$result | $hidden"
        }
        return result
    }

    private fun updateTitle() {
        adapter?.apply { notifyDataSetChanged() }
        val last = pathStack[pathStack.size - 1]
        if (last.endsWith("\\")) {
            if (last == "\\") {
                supportActionBar?.setTitle(getString(R.string.root_title))
                val navigationView = findViewById<NavigationView>(R.id.nav_view)
                val menu = navigationView.menu
                menu.clear()
                for (mFileInfo in showedFilesInDir)
                menu.add(
                    if (mFileInfo.displayName != null) mFileInfo.displayName else mFileInfo.name
                )
            } else {
                supportActionBar?.setTitle(
                    last
                )
            }
        } else {
            val lastSlash = last.lastIndexOf("\\")
            if (lastSlash != -1) {
                val bar = supportActionBar
                bar?.title = last.substring(lastSlash + 1)
            }
        }
    }

    private fun getSizeSummary(mFileInfo: FileInfo): String {
        val fileSizeD: Float =
            if (mFileInfo.sizeHigh > 1024u) mFileInfo.sizeHigh.toFloat() / 1024 else mFileInfo.sizeHigh.toFloat()
        val mainDiskTotalSpaceD: Float =
            if (mFileInfo.sizeLow > 1024u) mFileInfo.sizeLow.toFloat() / 1024 else mFileInfo.sizeLow.toFloat()
        return String.format(
            Locale.getDefault(),
            "",
            fileSizeD, "",
            getText(R.string.capacity_separator), mainDiskTotalSpaceD, ""
        )
    }

    private fun getFileSizeText(mFileInfo: FileInfo): String {
        val sizeD: Float
        val unit: String

        val fileSizeUll = (mFileInfo.sizeHigh.toULong() shl 32) or mFileInfo.sizeLow.toULong()
        if (fileSizeUll < 1024u) {
            sizeD = fileSizeUll.toFloat()
            unit = ""
        } else if (fileSizeUll < 1024u * 1024u) {
            sizeD = fileSizeUll.toFloat() / 1024
            unit = ""
        } else if (fileSizeUll < 1024u * 1024u * 1024u) {
            sizeD = fileSizeUll.toFloat() / 1048576
            unit = ""
        } else {
            sizeD = fileSizeUll.toFloat() / 1073741824
            unit = ""
        }
        return String.format(Locale.getDefault(), "", sizeD, unit)
    }

    private fun getFullPathOf(mFileInfo: FileInfo): String {
        var rst: String? = mFileInfo.name
        val pathprefix = currentPath
        if (pathprefix != "\\") {
            rst =
                (if (pathprefix[pathprefix.length - 1] != '\\') "$pathprefix\\" else pathprefix) + rst
        }
        return if (rst == null) "/" else rst
    }

    inner class GridAdapter : RecyclerView.Adapter<GridAdapter.GridViewHolder>(), SectionIndexer {
        private var alphabet: ArrayList<String>? = null

        override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
            val mFileInfo = showedFilesInDir[position]
            holder.titleView.text =
                if (mFileInfo.displayName != null) mFileInfo.displayName else mFileInfo.name
            val drawableId: Int
            if (mFileInfo.isDrive) {
                drawableId = when (mFileInfo.attributes) {
                    2u -> R.drawable.ic_drive_removable
                    5u -> R.drawable.ic_drive_optical
                    else -> R.drawable.ic_drive
                }
            } else if ((mFileInfo.attributes and 0x10u) <= 0u && (mFileInfo.attributes and 0x40u) <= 0u) {
                val name = mFileInfo.name
                drawableId = if (name != null) getFileIconFor(name) else R.drawable.ic_file
            } else {
                drawableId = R.drawable.ic_folder
            }

            holder.imageView.setImageResource(drawableId)
            holder.imageView.tag = drawableId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.file_grid_item, parent, false
            )
            alphabet = ArrayList()
            for (mFileInfo in showedFilesInDir) {
                val o = mFileInfo.name
                o?.let { alphabet?.add(it) }
            }
            return GridViewHolder(view)
        }

        override fun getItemCount(): Int {
            return showedFilesInDir.size
        }

        override fun getSections(): Array<Any>? {
            return null
        }

        override fun getPositionForSection(sectionIndex: Int): Int {
            if (sectionIndex == '#'.code) return 0
            val strList = alphabet ?: return -1

            val cte = FirstLetterConverter()

            for (i in strList.indices) {
                val str = strList[i]
                if (str.uppercase(Locale.getDefault())[0].code == sectionIndex) return i
                val pinyin =
                    cte.getFirstLetter(str).uppercase(Locale.getDefault())
                if (pinyin[0].code == sectionIndex) return i
            }
            return -1
        }

        override fun getSectionForPosition(position: Int): Int {
            return 0
        }

        inner class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView
            val titleView: TextView

            init {
                imageView = view.findViewById(R.id.mc_image_grid)
                titleView = view.findViewById(R.id.mc_title_grid)
                view.setOnClickListener(itemClickListener)
                view.setOnCreateContextMenuListener(contextMenuListener)
            }
        }
    }

    inner class ListAdapterHolder : RecyclerView.Adapter<ListAdapterHolder.ListViewHolder>(), SectionIndexer {

        private var alphabet: ArrayList<String>? = null

        inner class ListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val imageView: ImageView
            val titleView: TextView
            val detailView: TextView

            init {
                imageView = view.findViewById(R.id.mc_img)
                titleView = view.findViewById(R.id.mc_title)
                detailView = view.findViewById(R.id.mc_detail)
                view.setOnClickListener(itemClickListener)
                view.setOnCreateContextMenuListener(contextMenuListener)
            }
        }

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            val mFileInfo = showedFilesInDir[position]
            holder.titleView.text =
                if (mFileInfo.displayName != null) mFileInfo.displayName else mFileInfo.name
            val drawableId: Int
            if (mFileInfo.isDrive) {
                drawableId = when (mFileInfo.attributes) {
                    2u -> R.drawable.ic_drive_removable
                    5u -> R.drawable.ic_drive_optical
                    else -> R.drawable.ic_drive
                }
                holder.detailView.text = getSizeSummary(mFileInfo)
            } else if ((mFileInfo.attributes and 0x10u) <= 0u && (mFileInfo.attributes and 0x40u) <= 0u) {
                val name = mFileInfo.name
                drawableId = if (name != null) getFileIconFor(name) else R.drawable.ic_file
                holder.detailView.text = getFileSizeText(mFileInfo)
            } else {
                drawableId = R.drawable.ic_folder
                holder.detailView.text = DateFormat.format(getText(R.string.date_format), mFileInfo.lastWriteTime)
            }
            holder.imageView.setImageResource(drawableId)
            holder.imageView.tag = drawableId
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.file_list_item, parent, false
            )
            alphabet = ArrayList()
            for (mFileInfo in showedFilesInDir) {
                val o = mFileInfo.name
                o?.let { alphabet?.add(it) }
            }
            return ListViewHolder(view)
        }


        override fun getItemCount(): Int {
            return showedFilesInDir.size
        }


        override fun getSections(): Array<Any>? {
            return null
        }

        override fun getPositionForSection(sectionIndex: Int): Int {
            if (sectionIndex == '#'.code) return 0
            val cte = FirstLetterConverter()

            val strList = alphabet ?: return -1

            for (i in strList.indices) {
                val str = strList[i]
                if (str.uppercase(Locale.getDefault())[0].code == sectionIndex) return i
                val pinyin = cte.getFirstLetter(str).uppercase(Locale.getDefault())
                if (pinyin[0].code == sectionIndex) return i
            }
            return -1
        }

        override fun getSectionForPosition(position: Int): Int {
            return 0
        }
    }

    companion object
}
