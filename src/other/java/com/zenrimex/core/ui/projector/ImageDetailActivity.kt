/*
 * Shows the device's media-store images in a swipeable pager and projects the current image to a
 * connected host. There are two paths. The newer one uploads the file through the shared file
 * uploader and then sends the host a display request with the remote path. The legacy one opens a
 * control socket and a data socket, then streams a binary header followed by the file bytes.
 * connectToHost picks the path and only then starts the cursor loader. The adapter, page listener
 * and project methods all share that cursor, so each moves it before reading, and palette colors
 * from the image are animated onto the header, title, date and button.
 */
package com.zenrimex.core.ui.projector

import android.animation.ObjectAnimator
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore.Images.Media
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.d0_2
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.exifinterface.media.ExifInterface
import androidx.palette.graphics.Palette
import androidx.viewpager.widget.ViewPager
import animation.ColorEvaluator
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.bitmaputil.BitmapUtils
import com.zenrimex.bitmaputil.ImageCache
import com.zenrimex.bitmaputil.ImageFetcherImpl
import com.zenrimex.network.ConnectionMaintainService
import connection.ControlSocket
import connection.DataSocket
import connection.ProjectorConnection
import core.BaseActivity
import core.DimenIds
import core.LayoutIds
import core.StringIds
import core.StyleIds
import databinding.ActivityImageDetailBinding
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import transfer.FileUploader
import utils.ByteUtils
import utils.ColorUtils
import utils.ProtocolCodec
import utils.StringEncoder

class ImageDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set only in connectToHost, when the projector connection is connected and supports
     * projection. Clicks, page changes and onDestroy all branch on it to choose the upload path or
     * the legacy socket path.
     */
    private var useNewProtocol = false
    /**
     * Assigned only at the end of onCreate, so any callback that runs earlier sees null and skips
     * its UI work through the safe calls.
     */
    var binding: ActivityImageDetailBinding? = null
        private set
    /**
     * Holds the image fetcher rather than the cache itself; its cache is closed in both onPause
     * and onDestroy.
     */
    var imageCache: ImageFetcherImpl? = null
        private set
    /**
     * Taken from the "sqlsel" intent extra and used as the where clause of the cursor loader.
     */
    private var selectionQuery: String? = null
    /**
     * Set by onLoadFinished and repositioned by the pager adapter, the page listener and both
     * project methods, so every reader moves it to a position before reading a column.
     */
    private var cursor: Cursor? = null
    /**
     * Last page position recorded by the page listener. The project methods move the cursor back
     * here because building neighbouring pages may have left it elsewhere.
     */
    private var cursorPosition = 0
    /**
     * Legacy path only: kept so onDestroy can close it; assigned even when the data socket could
     * not be opened.
     */
    private var controlSocket: ControlSocket? = null
    /**
     * Legacy path only: null until one of the connection attempts succeeds, and the click handlers
     * treat null as not connected.
     */
    private var dataSocket: DataSocket? = null
    /**
     * App-data folder reported by the connection service with "\temp" appended; the newer path
     * uploads temporary projections here.
     */
    private var tempFolder: String? = null

    /**
     * Colors the next animation starts from; each is updated after its animation starts, so the
     * following swatch animates from the color currently shown.
     */
    private var statusBarColor = Color.BLACK
    private var textColor = Color.WHITE
    private val hostStatusListener = ProjectStatusListener()

    /**
     * Every upload task enqueued by projectImage. It is searched by id in onSuccess and by source
     * path in the page listener and onIdenticalFileFound. Entries are never removed, so find
     * returns the earliest matching task.
     */
    private val uploadList = ArrayList<FileUploader.UploadTask>()
    private val uploadListener = UploadStatusListener()


    /**
     * Limits the palette to the rectangle from (0,50) to (100,100) in bitmap pixels, which is the
     * lower half if the decoded bitmap is 100 pixels square.
     */
    private fun extractPalette(bitmap: Bitmap): Palette {
        return Palette.from(bitmap)
            .setRegion(0, 50, 100, 100)
            .generate()
    }

    /**
     * Shows the progress bar and then takes one of two branches. The newer branch registers the
     * status listener, sends its request and starts the loader on the main thread. The legacy
     * branch does socket setup on a background coroutine and starts the loader only when that
     * setup returns without an IOException.
     */
    private fun connectToHost() {
        binding?.progressBar?.visibility = View.VISIBLE

        val connectionMaintainService = ConnectionMaintainService
        val projectorConnection = connectionMaintainService.projectorConnection()

        if (projectorConnection?.isConnected == true && projectorConnection.supportsProjection()) {
            useNewProtocol = true
        }

        if (useNewProtocol) {
            // If the known folders or the app-data entry are missing, this returns before the
            // loader is started, so no pager adapter is set.
            val folders = connectionMaintainService.knownFolders() ?: return

            tempFolder = folders[FileUploader.KnownFolder.KNOWN_FOLDER_APP_DATA] ?: return
            // The raw string keeps the backslash literal, so a folder "X" becomes "X\temp",
            // matching the backslash separators used for host paths elsewhere in this class.
            tempFolder += """\temp"""

            // The status listener is registered before the request is sent so that
            // ProjectStatusListener receives the host's status replies.
            projectorConnection?.addStatusListener(hostStatusListener)
            val content = byteArrayOf(5, 0)
            val datagramPayload = content
            projectorConnection?.send(datagramPayload)

            CoroutineScope(Dispatchers.Main).launch {
                binding?.progressBar?.visibility = View.GONE
                LoaderManager.getInstance(this@ImageDetailActivity)
                    .c(0, null, this@ImageDetailActivity)
            }
            return
        }


        // Socket calls block, so the legacy setup runs off the main thread and switches back to
        // Main only for UI work.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val mainSocket = connectionMaintainService.controlSocketOrNull() ?: return@launch

                val contentS2CType = byteArrayOf(24, 0)

                // If this send fails, the coroutine ends with the progress bar still visible and
                // no loader started.
                if (!mainSocket.trySend(contentS2CType)) return@launch

                // 28454 is the data port on the host
                val controlSocket = ControlSocket(28454)
                controlSocket.setPeer(mainSocket.peer())
                // The same two-byte array is reused: only its first byte changes, to 1, before it
                // is sent on the new control socket.
                contentS2CType[0] = 1

                if (controlSocket.trySend(contentS2CType)) {
                    val wanPeer = mainSocket.peer() ?: return@launch
                    val host = wanPeer.getAddress() ?: return@launch
                    // Tries up to five times, sleeping one second after each ConnectException. If
                    // all five fail, dataSocket stays null and both project buttons later show
                    // "not connected" and finish.
                    for (i in 0..4) {
                        try {
                            this@ImageDetailActivity.dataSocket = DataSocket(host, 28454)
                            break
                        } catch (e: ConnectException) {
                            e.printStackTrace()
                            Thread.sleep(1000)
                        }
                    }
                }
                this@ImageDetailActivity.controlSocket = controlSocket
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.progressBar?.visibility = View.GONE
                    LoaderManager.getInstance(this@ImageDetailActivity)
                        .c(0, null, this@ImageDetailActivity)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                CoroutineScope(Dispatchers.Main).launch {
                    binding?.progressBar?.visibility = View.GONE
                    Toast.makeText(applicationContext, getText(StringIds.connectionFailed), Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }
            }
        }
    }

    /**
     * Temp projection: the newer path uploads to tempFolder. The legacy path needs a data socket
     * and otherwise finishes the activity.
     */
    private fun onProjectTempClick(view: View) {
        if (useNewProtocol) {
            projectImage(false)
            return
        }

        if (dataSocket != null) {
            projectImageLegacy(false)
        } else {
            Toast.makeText(this, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Picture projection: same dispatch as the temp button, but the target is the host's picture
     * folder, or the legacy request with type byte 2.
     */
    private fun onProjectPictureClick(view: View) {
        if (useNewProtocol) {
            projectImage(true)
            return
        }

        if (dataSocket != null) {
            projectImageLegacy(true)
        } else {
            Toast.makeText(this, StringIds.notConnected, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Reads the file path for the current page, resolves the target folder and enqueues an upload.
     * Progress and completion arrive through uploadListener.
     */
    private fun projectImage(isPicture: Boolean) {
        cursor?.moveToPosition(cursorPosition)
        // Column 1 is Media.DATA in PROJECTION, the file path on the device.
        val path = cursor?.getString(1) ?: return
        var folder =
            if (isPicture) ConnectionMaintainService.knownFolders()
                ?.get(FileUploader.KnownFolder.KNOWN_FOLDER_PICTURE) else tempFolder

        // With no known folder the method returns before the progress bar is shown.
        if (folder == null) return

        Log.e("", "projectImage $folder")
        binding?.progressBar?.isIndeterminate = false
        binding?.progressBar?.max = 100
        binding?.progressBar?.visibility = View.VISIBLE
        val uploadTask = FileUploader.UploadTask(path, folder, uploadListener)
        ConnectionMaintainService.fileUploader()?.enqueue(uploadTask)
        // Recorded so the upload callbacks can find this task by id and display its remote path on
        // the host.
        uploadList.add(uploadTask)
    }

    /**
     * Sends a legacy request over the data socket. Type byte 2 carries the file name, type byte 1
     * does not. If the host replies with byte 1, the method then streams the file size, the
     * encoded suffix and the file contents.
     */
    private fun projectImageLegacy(isPicture: Boolean) {
        binding?.progressBar?.isIndeterminate = false
        binding?.progressBar?.max = 100
        binding?.progressBar?.visibility = View.VISIBLE
        // read here on the main thread, which also moves the shared cursor when a page is swiped
        val cur = cursor ?: return
        cur.moveToPosition(cursorPosition)
        val id = cur.getLong(3)
        val path = cur.getString(1) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // When no data socket exists, the coroutine ends here with the progress bar still
            // shown.
            val data = dataSocket ?: return@launch

            try {
                if (isPicture) {
                    // If the path has no '/', lastIndexOf gives -1, so the whole path is used as
                    // the name.
                    val fileName = ByteUtils.stringToBytes(path.substring(path.lastIndexOf('/') + 1))

                    // Layout: 1 type byte, 4-byte name length, the name bytes, an 8-byte id and a
                    // 4-byte rotation; a name encoding to 10 bytes gives a 27-byte buffer.
                    val buffer = ByteArray(1 + 4 + fileName.size + 8 + 4)
                    var index = 0
                    // The first byte is 2 in this branch, 1 in the temp branch and 0 in
                    // sendPictureHeaderAsync.
                    buffer[index] = 2
                    index += 1
                    ByteUtils.intToBytes(fileName.size, buffer, index)
                    index += 4
                    System.arraycopy(fileName, 0, buffer, index, fileName.size)
                    index += fileName.size
                    val bytes = ByteUtils.longToBytes(id)
                    System.arraycopy(bytes, 0, buffer, index, bytes.size)
                    index += bytes.size

                    // rotation from the EXIF orientation tag
                    var exif: ExifInterface? = null
                    try {
                        exif = ExifInterface(path)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // Mapping: ROTATE_90, 180 and 270 give those degrees; every other orientation,
                    // an undefined tag or an unreadable file gives 0.
                    var rotate = 0
                    if (exif != null) {
                        rotate = when (exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )) {
                            ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            else -> 0
                        }
                    }
                    // The rotation fills the last four bytes of the buffer.
                    ByteUtils.intToBytes(rotate, buffer, index)

                    data.send(buffer)

                    // The one-byte reply overwrites buffer[0]. Any value other than 1 skips
                    // streaming, but the snackbar is still shown.
                    data.receive(buffer, 0, 1)

                    if (buffer[0] == 1.toByte()) {
                        val file = File(path)
                        val totalSize = file.length()

                        // The total length is sent as an 8-byte value before any content.
                        data.send(ByteUtils.longToBytes(totalSize))

                        // the suffix is sent without its first two encoded bytes
                        val suffix =
                            ByteUtils.stringToBytes(path.substring(path.lastIndexOf('.') + 1))
                        // The length is written high byte first; a suffix encoding to 8 bytes
                        // gives size 6, sent as bytes 0 and 6.
                        val size = (suffix.size - 2).toShort()
                        data.send(
                            byteArrayOf(
                                (size.toInt() shr 8).toByte(),
                                (size.toInt() and 0xff).toByte()
                            )
                        )

                        data.sendRange(suffix, 2, size.toInt())

                        // The file is streamed in 16 KiB chunks, and a progress update is posted
                        // after each one; 8192 sent of 32768 gives 25 percent.
                        val content = ByteArray(16384)
                        var length = 0
                        var sent = 0L
                        val stream = FileInputStream(file)
                        while (stream.read(content).also { length = it } != -1) {
                            data.sendRange(content, 0, length)
                            sent += length
                            CoroutineScope(Dispatchers.Main).launch {
                                val percentage = (sent / totalSize.toDouble() * 100).toInt()
                                binding?.progressBar?.progress = percentage
                            }
                        }
                        // The stream is closed only when the loop ends normally, not when a send
                        // throws.
                        stream.close()
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        binding?.progressBar?.visibility = View.GONE
                        binding?.rootLayout?.let {
                            Snackbar.make(it, StringIds.pictureSent, Snackbar.LENGTH_LONG).show()
                        }
                    }
                } else {
                    // The temp request is a fixed 13 bytes: type byte 1, the 8-byte id and the
                    // 4-byte rotation, with no file name.
                    val buffer = ByteArray(1 + 8 + 4)
                    var index = 0
                    buffer[index++] = 1
                    val bytes = ByteUtils.longToBytes(id)
                    // Copies the first eight bytes of longToBytes into the buffer one at a time.
                    for (i in 0..7) {
                        buffer[index++] = bytes[i]
                    }

                    // rotation from the EXIF orientation tag
                    var exif: ExifInterface? = null
                    try {
                        exif = ExifInterface(path)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    var rotate = 0
                    if (exif != null) {
                        rotate = when (exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )) {
                            ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            else -> 0
                        }
                    }
                    ByteUtils.intToBytes(rotate, buffer, index)

                    data.send(buffer)

                    data.receive(buffer, 0, 1)

                    if (buffer[0] == 1.toByte()) {
                        val file = File(path)
                        val totalSize = file.length()

                        data.send(ByteUtils.longToBytes(totalSize))

                        // the suffix is sent without its first two encoded bytes
                        val suffix =
                            ByteUtils.stringToBytes(path.substring(path.lastIndexOf('.') + 1))
                        val size = (suffix.size - 2).toShort()
                        data.send(
                            byteArrayOf(
                                (size.toInt() shr 8).toByte(),
                                (size.toInt() and 0xff).toByte()
                            )
                        )

                        data.sendRange(suffix, 2, size.toInt())

                        val content = ByteArray(16384)
                        var length = 0
                        var sent = 0L
                        val stream = FileInputStream(file)
                        while (stream.read(content).also { length = it } != -1) {
                            data.sendRange(content, 0, length)
                            sent += length
                            CoroutineScope(Dispatchers.Main).launch {
                                val percentage = (sent / totalSize.toDouble() * 100).toInt()
                                binding?.progressBar?.progress = percentage
                            }
                        }
                        stream.close()
                    }
                    // Unlike the picture branch, completion only hides the progress bar.
                    CoroutineScope(Dispatchers.Main).launch {
                        binding?.progressBar?.visibility = View.GONE
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                CoroutineScope(Dispatchers.Main).launch {
                    finish()
                    Toast.makeText(applicationContext, StringIds.sendFailed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Called on the UI thread from loadPalette. The background color is passed through
     * ColorUtils.ensureContrast with 180. Views are animated only when a color differs from the
     * one stored, and each animation lasts 500 ms.
     */
    private fun applyPaletteColors(swatch: Palette.Swatch) {
        //title color, date color, projection icon
        val newBackground = ColorUtils.ensureContrast(swatch.e(), 180)
        if (newBackground != statusBarColor) {
            // ObjectAnimator resolves "BackgroundColor" to setBackgroundColor on headerView, and
            // ColorEvaluator replaces the default integer interpolation between the two colors.
            val statusColorAnimator =
                ObjectAnimator.ofInt(binding?.headerView, "BackgroundColor", statusBarColor, newBackground)
            statusColorAnimator.duration = 500
            statusColorAnimator.setEvaluator(ColorEvaluator())
            statusColorAnimator.start()
            statusBarColor = newBackground
        }
        // The date text, title text and picture button all animate from the same old color to the
        // same new color.
        val newTextColor = swatch.b()
        if (newTextColor != textColor) {
            val titleColorAnimator = ObjectAnimator.ofInt(
                binding?.dateText,
                "TextColor",
                textColor,
                newTextColor
            )
            titleColorAnimator.duration = 500
            titleColorAnimator.setEvaluator(ColorEvaluator())
            titleColorAnimator.start()

            val titleColorAnimator2 = ObjectAnimator.ofInt(
                binding?.titleText,
                "TextColor",
                textColor,
                newTextColor
            )
            titleColorAnimator2.duration = 500
            titleColorAnimator2.setEvaluator(ColorEvaluator())
            titleColorAnimator2.start()

            val projectButtonColorAnimator = ObjectAnimator.ofInt(
                binding?.projectPictureButton,
                "TextColor",
                textColor,
                newTextColor
            )
            projectButtonColorAnimator.duration = 500
            projectButtonColorAnimator.setEvaluator(ColorEvaluator())
            projectButtonColorAnimator.start()
            textColor = newTextColor
        }
    }

    /**
     * Despite its name, this runs synchronously on the caller's thread; the page listener calls it
     * from a background Thread. It sends a 13-byte header with type byte 0 and reads no reply. If
     * dataSocket is null, nothing is sent.
     */
    @Throws(IOException::class)
    private fun sendPictureHeaderAsync(itemID: Long, filePath: String) {
        val buffer = ByteArray(1 + 8 + 4)
        var index = 0
        buffer[index++] = 0
        val bytes = ByteUtils.longToBytes(itemID)
        for (i in 0..7) {
            buffer[index++] = bytes[i]
        }

        // rotation from the EXIF orientation tag
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        var rotate = 0
        if (exif != null) {
            rotate = when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }
        ByteUtils.intToBytes(rotate, buffer, index)

        dataSocket?.send(buffer)
    }

    /**
     * Builds a message of a 2-byte type 3, a 4-byte length and the encoded path; a path encoding
     * to 20 bytes gives 26 bytes. It returns silently when there is no projector connection.
     */
    fun displayPictureOnHost(path: String) {
        Log.e("", "displayPictureOnHost $path")
        val host = ConnectionMaintainService.projectorConnection() ?: return
        var content = byteArrayOf()

        val type = ByteArray(2)
        ProtocolCodec.writeShort(3, type)
        content += type

        val pathBytes = StringEncoder.encode(path)
        val pathLength = ByteArray(4)
        ProtocolCodec.writeInt(pathBytes.size, pathLength)
        content += pathLength

        content += pathBytes

        host.send(content)
    }

    /**
     * Sets up the theme, layout, optional ad, fullscreen window, image fetcher, buttons and pager
     * listener, then starts connecting. The pager gets its adapter only later, in onLoadFinished.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(StyleIds.imageDetailTheme)
        super.onCreate(savedInstanceState)

        val binding: ActivityImageDetailBinding = DataBindingUtil.setContentView(
            this, LayoutIds.activityImageDetail
        )
        binding.lifecycleOwner = this

        if (ConnectionMaintainService.shouldShowAd()) {
            val adContainerView = binding.adView
            initAdView(adContainerView)
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        // Half the longer screen side; a 1080 by 2340 display gives 1170.
        val maxImageSize = (if (height > width) height else width) / 2

        val imageFadeIn = false

        val cacheBuilder = ImageCache.Builder(this, "images")
        // Requests a quarter as the memory cache size percent for the "images" cache.
        cacheBuilder.setMemCacheSizePercent(.25f)

        imageCache = ImageFetcherImpl(this, maxImageSize)
        imageCache?.addImageCache(supportFragmentManager, cacheBuilder)
        imageCache?.setImageFadeIn(imageFadeIn)

        binding.projectTempButton.setOnClickListener {
            onProjectTempClick(it)
        }
        binding.projectPictureButton.setOnClickListener {
            onProjectPictureClick(it)
        }
        binding.viewPager.pageMargin = resources.getDimension(DimenIds.imagePagerMargin).toInt()
        // Keeping one page on each side built means the adapter's getItem also moves the shared
        // cursor, which is why cursorPosition is tracked separately.
        binding.viewPager.offscreenPageLimit = 1
        binding.viewPager.c(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun b(state: Int) {

            }

            override fun c(position: Int) {
                // Moves the shared cursor to the given position and records it. The newer path
                // shows the host a remote path; the legacy path sends a header and loads the
                // palette. Title and date are then updated from the same row.
                val cur = cursor ?: return
                cur.moveToPosition(position)
                this@ImageDetailActivity.cursorPosition = position

                val path = cur.getString(1) ?: return
                if (useNewProtocol) {
                    Log.e("", "uploadContextList find $path")
                    // Prefers the remote path of an earlier upload of this file; failing that, it
                    // guesses the file sits in the host's picture folder under the same name.
                    var picFound = false
                    val uploadContext = uploadList.find { path == it.sourcePath }
                    if (uploadContext != null) {
                        Log.e("", "uploadContextList found $path")
                        val remotePath = uploadContext.remotePath
                        if (remotePath.isNotBlank()) {
                            displayPictureOnHost(remotePath)
                            picFound = true
                        }
                    }

                    if (!picFound) {
                        val knownFolders = ConnectionMaintainService.knownFolders()
                            ?: return

                        var picturePath = knownFolders[FileUploader.KnownFolder.KNOWN_FOLDER_PICTURE] ?: return
                        // A backslash is appended only if missing; a folder "P" and file "a.jpg"
                        // give "P\a.jpg".
                        picturePath = if (picturePath.last() == '\\')
                            picturePath
                        else
                            "$picturePath\\"

                        val index = path.lastIndexOf('/')
                        if (index == -1) {
                            // Returning here also skips the title and date update at the end of
                            // the method.
                            return
                        }
                        val fileName = path.substring(index + 1)
                        val remotePath = "$picturePath$fileName"

                        displayPictureOnHost(remotePath)
                    }
                } else {
                    // Header sending and palette decoding both run on a plain background thread.
                    // loadPalette posts the color change back to the UI thread. The newer-protocol
                    // branch above does not load a palette.
                    val id = cur.getLong(3)
                    Thread {
                        try {
                            sendPictureHeaderAsync(id, path)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        loadPalette(path)
                    }.start()
                }

                // Column 0 is DISPLAY_NAME and column 2 is DATE_TAKEN in milliseconds, shown as a
                // long-form date.
                binding.titleText.text = cur.getString(0)
                binding.dateText.text =
                    DateFormat.getLongDateFormat(this@ImageDetailActivity)
                        .format(Date(cur.getLong(2)))
            }
        })
        // Must be set before the loader is created, because onCreateLoader reads it as the
        // selection.
        selectionQuery = intent.getStringExtra("sqlsel")
        connectToHost()

        // Both loader-start paths launch on Dispatchers.Main, which dispatches rather than running
        // inline, so binding is set by the time they run.
        this.binding = binding
    }

    /**
     * The newer path sends an empty array on the projector connection; the legacy path closes both
     * sockets. The image cache is closed in both cases.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (useNewProtocol) {
            ConnectionMaintainService.projectorConnection()?.send(byteArrayOf())
        } else {
            dataSocket?.close()
            controlSocket?.close()
            controlSocket = null
        }
        imageCache?.closeCache()
    }

    /**
     * Flushes and closes the image cache while the activity is paused; onResume only clears the
     * early-exit flag.
     */
    override fun onPause() {
        super.onPause()

        imageCache?.setExitTasksEarly(true)
        imageCache?.flushCache()
        imageCache?.closeCache()
    }

    override fun onResume() {
        super.onResume()
        imageCache?.setExitTasksEarly(false)
    }

    /**
     * Queries the external image store with the selection from the intent, newest first by date
     * taken.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(
            this,
            Media.EXTERNAL_CONTENT_URI,
            PROJECTION,
            selectionQuery,
            null,
            Media.DATE_TAKEN + " DESC"
        )
    }

    /**
     * The adapter's page count is fixed from this cursor. The "extra_image" page is selected
     * unless it is -1, and the current row fills the title and date. The palette is decoded here
     * on the calling thread.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor) {
        Log.e("dsa", "onLoadFinished: setAdapter")
        this.cursor = cursor
        val adapter =
            FolderPagerAdapter(supportFragmentManager, cursor.count)
        binding?.viewPager?.adapter = adapter
        val intExtra = intent.getIntExtra("extra_image", -1)
        if (intExtra != -1) {
            binding?.viewPager?.currentItem = intExtra
        }

        cursor.moveToPosition(binding?.viewPager?.currentItem ?: 0)
        binding?.titleText?.text = cursor.getString(0)

        binding?.dateText?.let {
            val dateFormat = DateFormat.getLongDateFormat(this)
            val dateTaken = cursor.getLong(2)

            it.text = dateFormat.format(Date(dateTaken))
        }

        val currentImagePath = cursor.getString(1)
        loadPalette(currentImagePath)
    }

    /**
     * Decodes a sampled bitmap at the requested size of 100 by 100. If decoding fails or no swatch
     * comes back, the current colors stay as they are.
     */
    fun loadPalette(path: String) {
        val bitmap = BitmapUtils.decodeSampled(path, 100, 100, null) ?: return
        val swatch = extractPalette(bitmap).h() ?: return
        runOnUiThread {
            applyPaletteColors(swatch)
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * The count is captured at construction. getItem moves the shared cursor to build a page
     * fragment from the row's file path.
     */
    private inner class FolderPagerAdapter constructor(
        fm: FragmentManager,
        private val count: Int
    ) : d0_2(fm) {
        override fun getItem(position: Int): Fragment {
            cursor?.moveToPosition(position)
            return ImageDetailFragment.newInstance(cursor?.getString(1), position)
        }

        override fun getCount() = count
    }

    /**
     * A nested, not inner, class, so it reaches the host only through ConnectionMaintainService.
     * It ignores messages whose first byte is not 10 and switches on the second byte.
     */
    class ProjectStatusListener : ProjectorConnection.StatusListener {
        override fun onStatusMessage(data: ByteBuffer) {
            Log.e("ImgProj", "${data[0]}, ${data[1]}")

            val service = ConnectionMaintainService
            val host = service.projectorConnection() ?: return

            // only project status messages are handled
            if (data[0] != 10.toByte())
                return

            when (data[1].toInt()) {
                0 -> {
                    Log.e("ImgProj", "RTC_RP_PROJECT_STATUS_LAUNCH_SUCCESS")
                    // Reply to case 0: a 2-byte type 0 followed by a 4-byte value 2. The appended
                    // empty array adds no bytes.
                    var content = byteArrayOf()

                    val type = ByteArray(2)
                    ProtocolCodec.writeShort(0, type)
                    content += type

                    val projType = ByteArray(4)
                    ProtocolCodec.writeInt(2, projType)
                    content += projType

                    content += byteArrayOf()

                    host.send(content)
                }

                2 -> {
                    Log.e("ImgProj", "RTC_RP_PROJECT_STATUS_FUNCTION_SET_SUCCESS")
                }

                3 -> {
                    Log.e("ImgProj", "RTC_RP_PROJECT_STATUS_STOPPED")
                    // Case 3 unregisters this listener, so later status messages are no longer
                    // delivered to it.
                    service.projectorConnection()?.removeStatusListener(this)
                }

                4 -> {
                    val byteArray = data.array()
                    // Reads a pair starting after the two header bytes of the buffer's backing
                    // array; only the path is logged.
                    val (errCode, path) = ProtocolCodec.readPair(byteArray, 2)

                    Log.e("ImgProj", "RTC_RP_PROJECT_PIC_NOT_FOUND $path")

                }

            }
        }
    }

    /**
     * Inner class so its callbacks can read uploadList and binding. It shows the host the uploaded
     * or already-present file and hides the progress bar on the main thread.
     */
    inner class UploadStatusListener : FileUploader.UploadListener {
        override fun onSuccess(id: ULong) {
            val uploadContext = uploadList.find {
                it.id == id
            }
            if (uploadContext != null) {
                // The remote path is read from the matching task; an id not found in uploadList
                // displays nothing.
                displayPictureOnHost(uploadContext.remotePath)
            }

            CoroutineScope(Dispatchers.Main).launch {
                binding?.progressBar?.visibility = View.GONE
            }

            Log.e("", "uploadFileStatusListener onSuccess $id")
        }

        override fun onProgress(id: Long, sent: Long, total: Long) {
            CoroutineScope(Dispatchers.Main).launch {
                // Same percentage as the legacy stream: 50 sent of 200 total gives 25.
                val percentage = (sent / total.toDouble() * 100).toInt()
                binding?.progressBar?.progress = percentage
            }
        }

        override fun onFailed(sourcePath: String, targetFolderPath: String) {
            Log.e("", "uploadFileStatusListener onFailed $sourcePath")
            CoroutineScope(Dispatchers.Main).launch {
                binding?.progressBar?.visibility = View.GONE
            }
        }

        override fun onIdenticalFileFound(
            sourcePath: String,
            targetFolderPath: String,
            finalPath: String
        ) {
            Log.e("", "onIdenticalFileFound $finalPath")
            // Matched by both source path and target folder, but the path displayed is the
            // finalPath supplied by the uploader.
            val uploadContext = uploadList.find {
                it.sourcePath == sourcePath &&
                        it.targetFolder == targetFolderPath
            }
            if (uploadContext != null) {
                displayPictureOnHost(finalPath)
            }

            CoroutineScope(Dispatchers.Main).launch {
                binding?.progressBar?.visibility = View.GONE
            }

        }
    }

    companion object {
        /**
         * Column order defines the indices used throughout: 0 name, 1 file path, 2 date taken, 3
         * read with getLong as the item id.
         */
        private val PROJECTION = arrayOf(
            Media.DISPLAY_NAME, Media.DATA,
            Media.DATE_TAKEN, ""
        )
    }


}
