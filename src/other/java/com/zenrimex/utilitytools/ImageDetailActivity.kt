/*
 * Shows device images from the media store in a swipeable pager and sends the selected one to a
 * remote projector over the network. On start, a background task performs a handshake over the
 * service's current connection and opens a socket to the projector. Only after that does it start
 * the cursor loader that fills the pager. Page changes send a small info message and recolor the
 * screen from the image's palette. The project buttons send a command, wait for a one-byte reply,
 * and stream the file when that reply is 0x1. The cursor, the current position and the socket are
 * shared between the UI thread and background threads.
 */
package com.zenrimex.utilitytools

import android.animation.ObjectAnimator
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.palette.graphics.Palette
import androidx.viewpager.widget.ViewPager
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.animation.ArgbEvaluatorCompat
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.bitmaputil.BitmapDecoder
import com.zenrimex.bitmaputil.ImageCache
import com.zenrimex.bitmaputil.ImageLoader
import lib.core.util.ByteCodec
import lib.core.util.graphics.ColorUtil
import com.zenrimex.core.BaseActivity
import com.zenrimex.core.DimenIds
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.StringIds
import com.zenrimex.core.StyleIds
import com.zenrimex.core.databinding.ActivityImageDetailBinding
import com.zenrimex.network.ActiveConnection
import com.zenrimex.network.ConnectionHandle
import com.zenrimex.network.ConnectionMaintainService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.ConnectException
import java.util.Date

class ImageDetailActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    companion object {
        /**
         * Column order matters: code reads the cursor by index, so 0 is the display name, 1 the
         * file path, 2 the date taken in milliseconds and 3 the row id.
         */
        private val PROJECTION = arrayOf(
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media._ID
        )
    }

    /**
     * Shared by the pager adapter, the page listener and projectPhoto, each of which moves its
     * position before reading. It stays null until the loader delivers.
     */
    private var cursor: Cursor? = null
    /**
     * Updated only in onPageSelected; projectPhoto reads it to pick which row to send.
     */
    private var currentPosition = 0
    /**
     * The last colors applied, so each animation starts from the color on screen and is skipped
     * when the new swatch gives the same value.
     */
    private var bgColor = Color.BLACK
    private var textColor = Color.WHITE
    private var mControlConnection: ActiveConnection? = null
    /**
     * Non-null only after launchPictureProjector opened it. The click handlers treat null as the
     * projector being unavailable. Writers lock on this object so messages from different threads
     * do not interleave.
     */
    private var mSocket: ConnectionHandle? = null

    var mBinding: ActivityImageDetailBinding? = null
        private set

    var mImageLoader: ImageLoader? = null
        private set

    /**
     * Samples colors only from the bitmap rectangle spanning x 0 to 100 and y 50 to 100, not the
     * whole image.
     */
    private fun createPalette(bitmap: Bitmap): Palette {
        return Palette.from(bitmap)
            .setRegion(0, 50, 100, 100)
            .generate()
    }

    private var sel: String?=null

    /**
     * The page count is fixed when the adapter is built from the cursor's count. Each page is
     * created from the path in column 1 after moving the shared cursor to that page's row.
     */
    private inner class PhotoPagerAdapter(fm: FragmentManager, private val count: Int) :
        FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return count
        }

        override fun getItem(position: Int): Fragment {
            cursor?.moveToPosition(position)
            val imageUrl = cursor?.getString(1)

            return ImageDetailFragment.newInstance(imageUrl, position)
        }
    }

    /**
     * Sends the two-byte control array on the host connection, then changes byte 0 to 0x1 and
     * sends it on a new connection to port 28454 that copies the host's info. It then makes up to
     * five attempts to open the socket, one second apart after each ConnectException. Only
     * afterwards, on the main thread, does it start the loader, so the gallery fills after the
     * handshake. An IOException shows a toast and finishes the activity.
     */
    private fun launchPictureProjector() {
        mBinding?.progressBar?.visibility = View.VISIBLE

        CoroutineScope(Dispatchers.Default).launch {
            try {
                val hostConnection = ConnectionMaintainService.currentConnection() ?: return@launch

                val controlInfo = byteArrayOf(0x18, 0x0)
                if (hostConnection.send(controlInfo)) {
                    //连接PictureProjector
                    val picProjConnection = ActiveConnection(28454)

                    picProjConnection.setInfo(hostConnection.info())
                    controlInfo[0] = 0x1
                    if (picProjConnection.send(controlInfo)) {
                        val host = hostConnection.info()?.address() ?: return@launch
                        for (i in 0..4) {
                            try {
                                mSocket =
                                    ConnectionHandle(host, 28454)
                                // The activity may have been destroyed while the connection was
                                // being opened, after onDestroy already ran its close calls, so it
                                // is closed here instead.
                                if (isDestroyed) {
                                    mSocket?.close()
                                    mSocket = null
                                }
                                break
                            } catch (e: ConnectException) {
                                e.printStackTrace()

                                Thread.sleep(1000)
                            }
                        }
                    }

                    mControlConnection = picProjConnection
                    if (isDestroyed) picProjConnection.close()

                    CoroutineScope(Dispatchers.Main).launch {
                        mBinding?.progressBar?.visibility = View.GONE
                        LoaderManager.getInstance(this@ImageDetailActivity).initLoader(0, null, this@ImageDetailActivity)
                    }
                }
            } catch (e: java.io.IOException) {
                e.printStackTrace()
                CoroutineScope(Dispatchers.Main).launch {
                    mBinding?.progressBar?.visibility = View.GONE
                    Toast.makeText(applicationContext, getText(StringIds.connectionFailed), Toast.LENGTH_SHORT).show()
                    finish()
                }

            }
        }
    }

    /**
     * The projector is reached only through mSocket. If the startup connection never opened, the
     * activity shows a message and closes.
     */
    private fun onProjectClick(@Suppress("UNUSED_PARAMETER") view: View) {
        if (mSocket != null) {
            projectPhoto(false)
        } else {
            Toast.makeText(this, StringIds.projectorUnavailable, Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    private fun onProjectFullscreenClick(@Suppress("UNUSED_PARAMETER") view: View) {
        if (mSocket != null) {
            projectPhoto(true)
        } else {
            Toast.makeText(this, StringIds.projectorUnavailable, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Returns 0 when the file cannot be read, and for every orientation tag other than the three
     * plain rotations. For example, ORIENTATION_ROTATE_90 gives 90, and a flipped or undefined tag
     * gives 0.
     */
    private fun getOrienFromExif(path: String): Int {
        var orientDegree = 0
        var exif: ExifInterface? = null
        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (exif != null) {
            val orientation =
                exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> orientDegree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> orientDegree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> orientDegree = 270
            }
        }
        return orientDegree
    }

    /**
     * The stream is an 8-byte file length, then a two-byte big-endian count, then the encoded
     * extension without its first two bytes, then the raw file. For example, an encoded extension
     * of 7 bytes is announced as 0x00 0x05 followed by 5 bytes.
     */
    private fun sendFile(socket: ConnectionHandle, path: String) {
        val file = File(path)
        val fileLen = file.length()
        socket.send(ByteCodec.longToBytes(fileLen))

        val suffixBytes = ByteCodec.encodeString(path.substringAfterLast('.'))
        val length = (suffixBytes.size - 2).toShort()
        val lengthLengthBytes = byteArrayOf((length.toInt() shr 8).toByte(), (length.toInt() and 0xff).toByte())
        socket.send(lengthLengthBytes)
        socket.write(suffixBytes, 2, length.toInt())

        val fis = FileInputStream(file)

        try {
            var sent = 0L
            val data = ByteArray(16384)
            var bytesRead: Int = 0
            while (true) {
                bytesRead = fis.read(data)
                if (bytesRead == -1) {
                    break
                }
                socket.write(data, 0, bytesRead)
                sent += bytesRead
                // Progress is a percentage of the file length. For example, 8192 of 16384 bytes
                // sent gives 50. Each chunk posts its own update to the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    mBinding?.progressBar?.progress = (sent.toDouble() / fileLen.toDouble() * 100.0).toInt()
                }
            }
        } finally {
            fis.close()
        }
    }

    /**
     * isSlideShow is true only from the fullscreen button.
     */
    private fun projectPhoto(isSlideShow: Boolean) {
        mBinding?.progressBar?.isIndeterminate = false
        mBinding?.progressBar?.max = 100
        mBinding?.progressBar?.visibility = View.VISIBLE

        // Reads the row on the main thread before switching threads, because the page listener
        // moves the same shared cursor.
        cursor?.moveToPosition(currentPosition)
        val rowId = cursor?.getLong(3)
        val rowPath = cursor?.getString(1)

        CoroutineScope(Dispatchers.IO).launch {
            //发送播放命令
            val socket = mSocket ?: return@launch
            try {
                val thisId = rowId ?: return@launch
                val path = rowPath ?: return@launch

                if (isSlideShow) {
                    val imgBuffer = path.substringAfterLast('/')
                    val imgFileNameBytes = ByteCodec.encodeString(imgBuffer)

                    // Layout is a tag byte 0x2, a 4-byte name length, the name bytes, an 8-byte id
                    // and a 4-byte orientation. With a 10-byte name that gives 27 bytes: the id at
                    // offset 15 and the orientation at offset 23.
                    val announcementBytes = ByteArray(1 + 4 + imgFileNameBytes.size + 8 + 4)
                    announcementBytes[0] = 0x2
                    ByteCodec.writeInt(imgFileNameBytes.size, announcementBytes, 1)
                    System.arraycopy(
                        imgFileNameBytes,
                        0,
                        announcementBytes,
                        5,
                        imgFileNameBytes.size
                    )
                    val imgIDBytes = ByteCodec.longToBytes(thisId)
                    System.arraycopy(
                        imgIDBytes,
                        0,
                        announcementBytes, 5 + imgFileNameBytes.size,
                        imgIDBytes.size
                    )
                    val orientation = getOrienFromExif(path)
                    val orientationBytes = ByteArray(4)
                    ByteCodec.writeInt(orientation, orientationBytes, 0)
                    System.arraycopy(orientationBytes, 0, announcementBytes, 5 + imgFileNameBytes.size + imgIDBytes.size, 4)
                    // The command, the one-byte reply and the file stream are held under one lock,
                    // so sendPhotoInfo from a page change cannot write in between. The reply
                    // overwrites byte 0 of the same buffer, and the file is sent only when that
                    // reply is 0x1.
                    synchronized(socket) {
                        socket.send(announcementBytes)

                        //接收是否完成
                        socket.receive(announcementBytes, 0, 1)

                        if (announcementBytes[0] == 0x1.toByte()) {
                            sendFile(socket, path)
                        }
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        mBinding?.progressBar?.visibility = View.GONE
                        mBinding?.snackbarContainer?.let { Snackbar.make(it, StringIds.photoProjected, Snackbar.LENGTH_LONG)
                            .show() }
                    }
                } else {
                    // Thirteen bytes: a tag byte 0x1, the 8-byte id at offset 1, and the 4-byte
                    // orientation at offset 9.
                    val buf = ByteArray(1 + 8 + 4)
                    buf[0] = 0x1
                    val imgIDBytes = ByteCodec.longToBytes(thisId)
                    System.arraycopy(imgIDBytes, 0, buf, 1, imgIDBytes.size)
                    val orientation = getOrienFromExif(path)
                    val orientationBytes = ByteArray(4)
                    ByteCodec.writeInt(orientation, orientationBytes, 0)
                    System.arraycopy(orientationBytes, 0, buf, 9, orientationBytes.size)
                    synchronized(socket) {
                        socket.send(buf)

                        //接收是否完成
                        socket.receive(buf, 0, 1)

                        if (buf[0] == 0x1.toByte()) {
                            sendFile(socket, path)
                        }
                    }

                    // Unlike the fullscreen path, this path only hides the progress bar and shows
                    // no snackbar.
                    CoroutineScope(Dispatchers.Main).launch {
                        mBinding?.progressBar?.visibility = View.GONE

                    }
                }
            } catch(e: IOException) {
                e.printStackTrace()
                // Any IOException during sending, including failing to open the file, closes the
                // screen with a failure message.
                CoroutineScope(Dispatchers.Main).launch {
                    finish()
                    Toast.makeText(applicationContext, StringIds.projectionFailed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Both colors are animated from the last stored values. The background uses the swatch color
     * with alpha 180, and the text views use the swatch's body text color.
     */
    private fun applyPaletteColors(swatch: Palette.Swatch) {
        val b = ColorUtil.withAlpha(swatch.rgb, 180)
        if (b != bgColor) {
            animateColor(mBinding?.backgroundView, "BackgroundColor", bgColor, b)
            bgColor = b
        }
        val t = swatch.bodyTextColor
        if (t != textColor) {
            animateColor(mBinding?.dateText, "TextColor", textColor, t)
            animateColor(mBinding?.titleText, "TextColor", textColor, t)
            animateColor(mBinding?.fullscreenButton, "TextColor", textColor, t)
            textColor = t
        }
    }

    /**
     * ObjectAnimator resolves the property name to a setter, so "TextColor" calls setTextColor.
     * ArgbEvaluatorCompat blends each color channel instead of interpolating the packed integer.
     */
    private fun animateColor(target: Any?, property: String?, crtColor: Int, newColor: Int) {
        val animator: ObjectAnimator = ObjectAnimator.ofInt(target, property, crtColor, newColor)
        animator.duration = 500
        animator.setEvaluator(
            ArgbEvaluatorCompat()
        )
        animator.start()
    }

    /**
     * Same 13-byte layout as the non-fullscreen command but with tag 0x0. It does not wait for any
     * reply.
     */
    private fun sendPhotoInfo(photoID: Long, path: String) {
        val buffer = ByteArray(1 + 8 + 4)
        buffer[0] = 0x0
        val idInBytes = ByteCodec.longToBytes(photoID)
        System.arraycopy(idInBytes, 0, buffer, 1, idInBytes.size)
        val orientation = getOrienFromExif(path)
        val orientationBytes = ByteArray(4)
        ByteCodec.writeInt(orientation, orientationBytes, 0)
        System.arraycopy(orientationBytes, 0, buffer, 9, orientationBytes.size)
        mSocket?.let { synchronized(it) { it.send(buffer) } }
    }

    /**
     * Runs on a plain thread from onPageSelected. A failed send is only logged, so the preview
     * colors still update.
     */
    private fun preloadPhoto(photoID: Long, path: String) {
        try {
            sendPhotoInfo(photoID, path)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        loadPreview(path)
    }

    /**
     * The initial page is the "extra_image" index when given, otherwise 0. Title, date and colors
     * are filled here directly for the page shown after loading.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Log.e("dsa", "onLoadFinished: setAdapter")
        cursor = data

        val adapter = PhotoPagerAdapter(supportFragmentManager, data.count)
        mBinding?.viewPager?.adapter = adapter

        // Handle any Extras that were passed
        val imageIndex = intent.getIntExtra("extra_image", -1)
        if (imageIndex != -1) {
            mBinding?.viewPager?.currentItem = imageIndex
        }

        if (data.moveToPosition(mBinding?.viewPager?.currentItem ?: 0)) {
            mBinding?.titleText?.text = data.getString(0)
            mBinding?.dateText?.text = DateFormat.getLongDateFormat(this)
                .format(Date(data.getLong(2)))
            loadPreview(data.getString(1))
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * Selection comes from the "sqlsel" extra, stored in onCreate before the loader can start, and
     * rows are sorted newest first by date taken.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(
            this,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, sel, null, "datetaken DESC"
        )
    }

    /**
     * Called from both the main thread and background threads, so view changes go through
     * runOnUiThread. Nothing changes if decoding fails or the palette has no dominant swatch.
     */
    fun loadPreview(path: String) {
        val bitmap = BitmapDecoder.decodeSampledBitmap(path, 100, 100, null) ?: return
        val p = createPalette(bitmap)
        val swatch = p.dominantSwatch
        if (swatch != null)
            runOnUiThread { applyPaletteColors(swatch) }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(StyleIds.imageDetailTheme)
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityImageDetailBinding>(this, LayoutIds.activityImageDetail)
        binding.lifecycleOwner = this
        if (ConnectionMaintainService.isAdEnabled())
            loadAd(binding.adView)


        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // Half the larger screen dimension. For example, a 1080 by 2340 display gives 1170.
        val imageThumbSize = (if (height > width) height else width)/2
        val cacheParams = ImageCache.ImageCacheParams(this, "images")
        cacheParams.setMemCacheSizePercent(0.25f) // Set memory cache to 25% of app memory

        mImageLoader = ImageLoader(this, imageThumbSize).also {
            it.addImageCache(supportFragmentManager, cacheParams)
        }

        // Set the loading to realtime
        mImageLoader?.setExitTasksEarly(false)
        binding.projectButton.setOnClickListener { onProjectClick(it) }
        binding.fullscreenButton.setOnClickListener { onProjectFullscreenClick(it) }
        binding.viewPager.pageMargin = resources.getDimension(DimenIds.pagerMargin).toInt()
        // Keeps one page on each side of the visible one alive.
        binding.viewPager.offscreenPageLimit = 1
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Stores the new position for projectPhoto and sends the row's info off the main
            // thread. The title and date are read from the cursor here while it is still at this
            // row.
            override fun onPageSelected(position: Int) {
                val currentCursor = cursor ?: return
                currentCursor.moveToPosition(position)
                currentPosition = position
                val photoId = currentCursor.getLong(3)
                val photoPath = currentCursor.getString(1)
                Thread { preloadPhoto(photoId, photoPath) }.start()
                binding.titleText.text = currentCursor.getString(0)
                binding.dateText.text = DateFormat.getLongDateFormat(this@ImageDetailActivity)
                    .format(
                        Date(
                            currentCursor.getLong(
                                2
                            )
                        )
                    )
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        sel = intent.getStringExtra("sqlsel")
        // mBinding is assigned before launchPictureProjector is called.
        mBinding = binding
        launchPictureProjector()
    }

    /**
     * Closes whatever connections exist now. Ones the startup task opens later are closed there
     * through its isDestroyed checks.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSocket?.close()
        mControlConnection?.close()
        mControlConnection = null
        mImageLoader?.closeCache()
    }

    /**
     * Pauses loading work and flushes and closes the image cache. onResume only unpauses work.
     */
    override fun onPause() {
        super.onPause()
        mImageLoader?.apply {
            setPauseWork(true)
            flushCache()
            closeCache()
        }
    }

    override fun onResume() {
        super.onResume()
        mImageLoader?.setPauseWork(false)
    }
}
