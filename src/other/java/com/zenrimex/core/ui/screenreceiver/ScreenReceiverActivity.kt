/*
 * Receives a remote desktop session over the shared data connection and plays it back on this
 * device. dataListener sorts each incoming message by its first byte. Video payloads go through
 * frameDecoder into pendingFrames, and receiveThread pushes them into an asynchronous AVC
 * MediaCodec whose free input buffer indices arrive by callback; the codec renders onto the
 * TextureView surface. Audio payloads go straight to a VolumeController, and cursor payloads move
 * and redraw an overlay image while the zoomed video is panned to follow it. startRtcReceive must
 * run once the surface exists, and stopReceive tears everything down and finishes the activity.
 * Photo capture, screenshots and an FTP toggle with their permission checks are also handled here.
 */
package com.zenrimex.core.ui.screenreceiver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.zenrimex.controls.MControl
import com.zenrimex.core.R
import com.zenrimex.core.databinding.ActivityScreenReceiverBinding
import com.zenrimex.core.ui.datacable.DataCableActivity
import com.zenrimex.network.ConnectionListener2
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.DataChannel
import com.zenrimex.ui.HintDlg
import com.zenrimex.utilitytools.FTPServerService
import com.zenrimex.utilitytools.FrameDecoder
import com.zenrimex.utilitytools.SRActionButtonsFragment
import com.zenrimex.utilitytools.StreamTextureView
import common.base.audio.VolumeController
import common.base.util.ByteCodec
import common.base.util.ConnectionHolder
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fields below are shared between the main thread, the data channel callback, the MediaCodec
 * callbacks and receiveThread, so the list, queue and wait objects are each guarded by their own
 * lock.
 */
class ScreenReceiverActivity : AppCompatActivity() {
    /**
     * Null until initDecoder finds a matching decoder. It is set back to null if configure or
     * start throws.
     */
    private var decoder: MediaCodec? = null
    /**
     * Set to true only after start() has returned. The feed loop gives up when it is false, and
     * onDestroy stops and releases the codec only when it is true.
     */
    private var decoderStarted: Boolean = false
    lateinit var binding: ActivityScreenReceiverBinding
    /**
     * Set when the peer reports that the desktop is already launched or already streaming audio.
     * While it is true, stopReceive sends no halt or deinit, so it does not end the session of the
     * peer that owns the stream.
     */
    private var desktopLaunched = false

    /**
     * Sent at index 12 of the launch frame. onCreate sets 0, 1 or 2 for the high, medium and low
     * presets, and the initial 1 is kept only when the preference holds some other string.
     */
    private var quality: Byte = 1
    /**
     * Long and short edge in pixels, shrunk by the quality preset and rounded down to even numbers
     * in onCreate, then written at offsets 4 and 8 of the launch frame.
     */
    private var screenWidth = 1080
    private var screenHeight = 720
    /**
     * Each holds 0 or 1. loadSettings fills them from preferences, and they are sent at indices 3
     * and 13 of the launch frame.
     */
    private var adjustScreen: Byte = 0
    private var showCursor: Byte = 1
    /**
     * Physical diagonal in inches, computed in onCreate. The launch frame sends only its integer
     * part, so 6.26 becomes 6.
     */
    private var screenDiagonal = 0.0

    /**
     * Guards inputBufferIndices, which holds the codec input buffers that have been reported free
     * and not yet filled, oldest first.
     */
    private val inputListLock = Object()
    private var inputBufferIndices: MutableList<Int>? = mutableListOf()
    /**
     * Monitor the feed thread waits on when no input buffer is free; onInputBufferAvailable and
     * stopReceive notify it.
     */
    private val inputAvailableLock = Object()
    /**
     * frameLock is the monitor for waiting on new frames, while frameQueueLock guards both the
     * pendingFrames reference and its contents.
     */
    private val frameLock = Object()
    private val frameQueueLock = Object()
    /**
     * One FrameDecoder per channel. Each gets only the bytes after the type byte of its own
     * message kind, and a null result is dropped.
     */
    val frameDecoder = FrameDecoder(null, null)
    val audioDecoder = FrameDecoder(null, null)
    val cursorDecoder = FrameDecoder(null, null)

    /**
     * Decoded video units waiting for codec input. The feed thread replaces the whole list rather
     * than draining it.
     */
    private var pendingFrames = ArrayList<ByteArray>()

    /**
     * Cleared by startRtcReceive and set once by stopReceive. Both feed loops check it, and once
     * it is set, output buffers are no longer rendered.
     */
    private var stopped = false
    /**
     * Configured by the stream-format message, fed decoded audio in onMessage, stopped on stream
     * stop and released in stopReceive.
     */
    val audioSink = VolumeController()
    /**
     * The first connection seen from currentConnection. If a different instance is observed later,
     * receiving stops.
     */
    private var connection: ConnectionListener2? = null
    /**
     * Last visible-frame height handled by the layout listener, so the cursor is re-panned only
     * when the height actually changes.
     */
    private var baseViewHeight = 0
    /**
     * Pixels of the window hidden below the visible frame. setCursorPos2 keeps the panned video
     * above this strip.
     */
    private var bottomMargin = 0
    /**
     * Absolute path of the file last made by createImageFile. onActivityResult reads it after the
     * camera returns.
     */
    private var photoPath: String? = null

    /**
     * Created during construction on the main thread, so all posted tasks run there.
     */
    private val handler = Handler()
    /**
     * Runs scheduleHideSystemUi, which waits another 300 ms, so scheduleHideUi(100) hides the bars
     * about 400 ms after the call.
     */
    private val scheduleHideTask = Runnable { scheduleHideSystemUi() }
    /**
     * Desired cursor size divided by the decoded bitmap size, used to offset the cursor image from
     * the pointer. For example, a desired width of 32 and a bitmap 64 wide give 0.5, which shifts
     * the image left by half its width.
     */
    private var cursorRatioX = 0f
    private var cursorRatioY = 0f
    private lateinit var viewModel: ScreenReceiverViewModel

    /**
     * Receives every message on the data connection and dispatches on the first byte. A message
     * whose first byte matches none of the type constants is ignored.
     */
    private val dataListener = object : DataChannel.DataChannelCallback {

        override fun onMessage(data: ByteArray) {
            // Second byte 0 means the launch succeeded: hide the progress overlay and send two
            // mouse states. Second byte 1 means another peer owns the desktop.
            if (data[0] == RTC_RP_DESKTOP_STATUS) {
                Log.e(tag, "RTC_RP_DESKTOP_STATUS ")
                if (data[1].toInt() == 0) {
                    showProgress2(false, null)
                    // The two states carry mirrored offsets, 1,1 and then -1,-1, and are sent
                    // right after the launch is acknowledged.
                    MControl.mouseOutput.mouse.sendState(false, false, false, 1, 1, 0)
                    MControl.mouseOutput.mouse
                        .sendState(false, false, false, -1, -1, 0)
                } else if (data[1].toInt() == 1) {
                    // The flag is set before finishing. The surface teardown that follows calls
                    // stopReceive, which then skips the halt and deinit messages.
                    setDesktopLaunched(true)
                    viewModel.viewModelScope.launch(Dispatchers.Main) {
                        Toast.makeText(
                            this@ScreenReceiverActivity,
                            "desktop already launched by another peer!",
                            Toast.LENGTH_LONG
                        )
                            .show()
                        finish()
                    }
                }
            } else if (data[0] == RTC_RP_AUDIO_STATUS) {
                // init audio sink
                if (data[1] == RTC_RP_AUDIO_STATUS_STREAM_FORMAT) {
                    Log.e(tag, "PRS_AUDIO_STATUS_STREAM_FORMAT ")
                    // The format description starts after the two header bytes. Init OK is
                    // reported back to the peer right after configure.
                    audioSink.configure(data, 2, data.size - 2)
                    ConnectionMaintainService.dataConnection
                        ?.send(byteArrayOf(RTC_RP_AUDIO_STATUS, RTC_RP_AUDIO_STATUS_INIT_OK))
                } else if (data[1] == RTC_RP_AUDIO_STATUS_INIT_OK) {
                } else if (data[1] == RTC_RP_AUDIO_STATUS_INIT_FAILURE) {
                } else if (data[1] == RTC_RP_AUDIO_STATUS_STREAM_STOPPED) {
                    audioSink.stop()
                } else if (data[1] == RTC_RP_AUDIO_STATUS_ALREADY_STREAMING_ERROR) {
                    // Other peer may be streaming
                    setDesktopLaunched(true)
                }
            } else if (data[0] == RTC_RP_CODEC_DESKTOP) {
                // The type byte is stripped, so a 100-byte message hands 99 bytes to the decoder.
                val decodedData =
                    frameDecoder.decode(data.sliceArray(1 until data.size))
                decodedData?.let {
                    // The frame is appended under the queue lock, then the notify is done under
                    // frameLock. The feed thread holds frameLock from its emptiness check until it
                    // waits, so this notify cannot land between the check and the wait.
                    synchronized(frameQueueLock) {
                        pendingFrames.add(decodedData)
                    }
                    synchronized(frameLock) {
                        frameLock.notify()
                    }
                }
            } else if (data[0] == RTC_RP_CODEC_AUDIO) {
                val decodedData = audioDecoder.decode(
                    data.sliceArray(
                        1 until
                        data.size
                    )
                )
                decodedData?.let {
                    // Audio is written on the callback's own thread with no queue in between.
                    audioSink.write(decodedData, 0, decodedData.size)
                }
            } else if (data[0] == RTC_RP_CODEC_CURSOR) {
                val decodedData = cursorDecoder.decode(
                    data.sliceArray(
                        1 until
                        data.size
                    )
                )
                decodedData?.let {
                    setCursorData(decodedData)
                }
            }
        }
    }

    /**
     * Second stage of the hide: it waits 300 ms more before applying the flags.
     */
    private fun scheduleHideSystemUi() {
        handler.postDelayed(hideSystemUiTask, 300)
    }

    private val hideSystemUiTask = Runnable { hideSystemUi() }

    private fun hideSystemUi() {
        // Immersive sticky mode hides both bars. A swipe brings them back only for a moment, and
        // the layout flags keep the content from resizing when they appear.
        binding.remoteScreen.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Runs on a new thread because stopReceive joins receiveThread for up to a second and sends on
     * the connection, and both would stall the UI thread.
     */
    private fun onExitConfirmed(dialog: DialogInterface, which: Int) {
        Thread { stopReceive() }.start()
    }

    private fun onKeepRunningClicked(dialog: DialogInterface, which: Int) {
        // Re-hides the system bars one second after the quit dialog is dismissed with cancel.
        scheduleHideUi(1000)
    }

    /**
     * Listener for buttons that should only dismiss their dialog.
     */
    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {}

    /**
     * Opens the helper download page with ACTION_VIEW.
     */
    private fun openDownloadPage(dialog: DialogInterface, which: Int) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://vendor.example/#download")
            )
        )
    }

    /**
     * Creates a unique empty file named JPEG_<yyyyMMdd_HHmmss>_<random>.jpg in the app's Pictures
     * directory and records its path in photoPath. createTempFile adds the random part, so two
     * captures in the same second do not collide. If getExternalFilesDir returns null,
     * createTempFile falls back to the system temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )

        // Save a file: path for use with ACTION_VIEW intents
        photoPath = image.absolutePath
        return image
    }

    /**
     * Created once with the activity, and started by startRtcReceive only while its state is NEW,
     * because a Thread cannot be started twice. When the inner function returns, the thread ends
     * for good.
     */
    private val receiveThread = Thread {
        // Becomes true once the current frame has been queued to the codec, which ends the retry
        // loop for that frame.
        var availableAfterFeed = false

        // Waits for frames, takes the whole batch, and for each frame keeps retrying until a free
        // input buffer accepts it, waiting for codec callbacks in between.
        fun feedDesktopBufferThread() {
            while (!stopped) {
                synchronized(frameLock) {
                    try {
                        val noFrames = synchronized(frameQueueLock) {
                            pendingFrames.isEmpty()
                        }
                        // Waits only when the queue is empty. stopReceive notifies frameLock, so
                        // the wait returns and the outer loop sees stopped.
                        if (noFrames) frameLock.wait()
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                // The whole list is swapped out under the lock, so onMessage can keep appending to
                // a fresh list while this thread feeds the taken one. Frames queued during feeding
                // are picked up on the next pass, without waiting.
                val toHandle = synchronized(frameQueueLock) {
                    val fb = pendingFrames
                    pendingFrames = ArrayList()
                    fb
                }
                if (toHandle != null) {
                    for (item in toHandle) {
                        // Reset for each frame so the retry loop below runs until this frame is
                        // queued.
                        availableAfterFeed = false
                        while (!stopped) {

                            synchronized(inputListLock) {
                                // Checked under the list lock on every attempt. Returning here
                                // ends receiveThread permanently, and it is never restarted.
                                if (!decoderStarted) {
                                    // weird thing, but decoder is not initialized
                                    Log.e(tag, "decode thread is NOT CodecStarted, break!")
                                    return
                                }
                                // Takes the first free index, which is the oldest one the codec
                                // reported, because the callback appends.
                                val it = inputBufferIndices?.iterator()
                                if (it != null && it.hasNext()) {
                                    val inputIndex = it.next()
                                    val codec = decoder ?: return

                                    try {
                                        val inputBuffer = codec.getInputBuffer(inputIndex)
                                        if (inputBuffer != null) {
                                            // clear() resets position and limit so the frame is
                                            // written from offset 0. The frame length becomes the
                                            // valid size, with presentation time 0 and no flags.
                                            inputBuffer.clear()
                                            inputBuffer.put(item)
                                            codec.queueInputBuffer(
                                                inputIndex, 0, item.size,
                                                0L, 0
                                            )
                                            // The index is removed only after queueInputBuffer
                                            // succeeds, so a buffer is never filled twice before
                                            // the codec hands it back.
                                            it.remove()
                                            availableAfterFeed = true
                                        }
                                    } catch (e: IllegalStateException) {
                                        e.printStackTrace()
                                        // The toast is posted to the main thread because this code
                                        // runs on receiveThread.
                                        viewModel.viewModelScope.launch(Dispatchers.Main) {
                                            Toast.makeText(
                                                this@ScreenReceiverActivity,
                                                e.localizedMessage,
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                        // stopReceive joins receiveThread, so it runs on another
                                        // thread while this one returns and can be joined.
                                        Thread { stopReceive() }.start()
                                        return
                                    }

                                }
                            }
                            if (!availableAfterFeed) {
                                synchronized(inputAvailableLock) {
                                    try {
                                        // No buffer was taken. Free indices are checked again
                                        // while holding inputAvailableLock, the same monitor
                                        // onInputBufferAvailable notifies, so a buffer reported
                                        // between the check and the wait still wakes this thread.
                                        // The same frame is then retried.
                                        val noneFree = synchronized(inputListLock) {
                                            inputBufferIndices.isNullOrEmpty()
                                        }
                                        if (noneFree) inputAvailableLock.wait()
                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }

                                }
                            } else {
                                // The frame was queued, so move on to the next item in the batch.
                                break
                            }
                        }
                    }
                } else {
                    return
                }
            }
        }

        feedDesktopBufferThread()
    }

    /**
     * Builds an AVC decoder in asynchronous mode that renders to the given surface. Returns true
     * once it is started, and false if no decoder matches or configure or start throws a
     * CodecException.
     */
    private fun initDecoder(surface: SurfaceTexture): Boolean {
        // The 1280x720 size is only used to pick a decoder. The stream's real size arrives later
        // in onOutputFormatChanged.
        val format: MediaFormat =
            MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                1280, 720
            )
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 60)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Priority 0 asks for real-time operation. The key exists only from API 23.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0)
        }
        // Returns null when no installed codec supports the format, which leads to the false
        // return below.
        val foundCodec = MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format)
        if (foundCodec != null) {
            val codec = MediaCodec.createByCodecName(foundCodec)
            this.decoder = codec
            // The callback is set before configure, which MediaCodec requires for asynchronous
            // mode.
            codec.setCallback(object : MediaCodec.Callback() {
                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    synchronized(inputListLock) {
                        // Each free index is appended, then any feed thread waiting on
                        // inputAvailableLock is woken.
                        inputBufferIndices?.add(index)
                    }
                    synchronized(inputAvailableLock) {
                        inputAvailableLock.notify()
                    }
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) {
                    if (!stopped) {
                        // Passing true renders the buffer to the TextureView surface as it is
                        // released.
                        codec.releaseOutputBuffer(index, true)
                    }
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    // Errors are only logged. The feed thread keeps running until a codec call
                    // throws.
                    Log.e(tag, "onError: " + e.localizedMessage)
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    val width = format.getInteger(MediaFormat.KEY_WIDTH)
                    val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    Log.e(tag, "onOutputFormatChanged: $format, $width, $height")
                    // Locks the orientation to the stream's shape. For example, 720x1280 gives
                    // portrait, while equal sides or a wider frame give landscape.
                    requestedOrientation = if (width < height) {
                        // portrait
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        // landscape
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                }
            })
            try {
                // The SurfaceTexture is wrapped in a Surface so decoded frames go straight to the
                // TextureView.
                decoder?.configure(
                    format, Surface(surface),
                    null, 0
                )

                Log.e(tag, "initDecoder: $format")

                decoder?.start()
                // Set only after start() returns, so the feed thread and onDestroy never touch a
                // codec that did not start.
                decoderStarted = true
                return true
            } catch (e: MediaCodec.CodecException) {
                e.printStackTrace()
                // The failed codec is released and forgotten, the error is shown on the main
                // thread, and receiving stops off the main thread.
                codec.release()
                decoder = null
                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@ScreenReceiverActivity,
                        e.localizedMessage,
                        Toast.LENGTH_LONG
                    ).show()
                }
                Thread { stopReceive() }.start()
                return false
            }
        } else {
            // No decoder matched. startRtcReceive then shows the setup error and finishes.
            return false
        }
    }

    /**
     * Loaded at the end of onCreate, which comes before the surface callback that builds the
     * launch frame, so these flags are set when it is sent.
     */
    private fun loadSettings() {
        val preference = PreferenceManager.getDefaultSharedPreferences(this)

        adjustScreen =
            (if (preference.getBoolean("remotedesktop_adjustscreen", false)) 1 else 0).toByte()
        showCursor = 1
        showCursor =
            (if (preference.getBoolean("remotedesktop_showcursor", true)) 1 else 0).toByte()
    }

    /**
     * Returns true only if the camera permission is already granted. Otherwise it shows a
     * rationale dialog or requests the permission directly, and returns false. A grant then
     * arrives in onRequestPermissionsResult, which calls takePhoto.
     */
    fun checkCameraPermission(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AlertDialog.Builder(context)
                    .setTitle(R.string.action_dialog_title)
                    .setMessage(R.string.camera_permission_needed)
                    .setPositiveButton(
                        R.string.ad_dialog_ok
                    ) { _, _ ->
                        requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            PERMISSION_CAMERA_REQUEST_CODE
                        )
                    }
                    .create()
                    .show()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_CAMERA_REQUEST_CODE
                )
            }
            return false
        }
        return true
    }

    /**
     * Returns true only when file access is fully available. On API 29 and later it first needs
     * MANAGE_EXTERNAL_STORAGE, else it offers the download page. API 29 then always reports false
     * with an info dialog. API 30 and later also need all-files access, else a hint is shown
     * unless already confirmed. Below API 29 it asks for WRITE_EXTERNAL_STORAGE at runtime with
     * requestCode.
     */
    private fun checkStoragePermission(requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10

            if (!ConnectionHolder.hasPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.action_dialog_title)
                    .setMessage(R.string.datacable_oops_android_options)
                    .setNegativeButton(R.string.ad_dialog_cancel, ::ignoreDialogClick)
                    .setPositiveButton(R.string.get_desktop_helper, ::openDownloadPage)
                    .create()
                    .show()
                return false
            }

            // Exactly API 29 returns false here even when the check above passed.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.action_dialog_title)
                    .setMessage(R.string.datacable_android_current_options)
                    .setPositiveButton(
                        R.string.ad_dialog_ok,
                        ::ignoreDialogClick
                    )
                    .create()
                    .show()
                return false
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    val pref = getPreferences(Context.MODE_PRIVATE)
                    val confirmed =
                        pref.getBoolean(PREF_KEY_DATACABLE_FILE_ACCESS_CONFIRMED, false)
                    // After the user has confirmed once, the hint is not shown again, but false is
                    // still returned until all-files access is granted.
                    if (!confirmed) {
                        HintDlg.newInstance(
                            getString(R.string.update_dialog_title),
                            getString(R.string.data_cable_permission_request),
                            ::onFileAccessHintClicked,
                            ::onManageStorageClicked,
                        ).show(supportFragmentManager, "hint_dlg")
                    }
                    // Reached both with and without the hint.
                    return false
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(R.string.action_dialog_title)
                    builder.setMessage(
                        R.string.data_cable_permission_request
                    )
                    builder.setPositiveButton(R.string.ad_dialog_ok) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            requestCode
                        )
                    }
                    builder.create().show()
                } else {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        requestCode
                    )
                }

                // The runtime grant comes back through onRequestPermissionsResult.
                return false
            }
        }
        return true
    }

    private fun onFileAccessHintClicked(dialog: DialogInterface, which: Int) {
        // A which of 1 is taken as confirmation and stored, so the hint stays hidden afterwards.
        if (which == 1) {
            // user confirmed
            val pref = getPreferences(Context.MODE_PRIVATE)
            pref.edit {
                putBoolean(PREF_KEY_DATACABLE_FILE_ACCESS_CONFIRMED, true)
            }
        }

        dialog.dismiss()
    }

    private fun onManageStorageClicked(dialog: DialogInterface, which: Int) {
        // Same confirmation handling as onFileAccessHintClicked, but it then also opens the system
        // screen for all-files access.
        if (which == 1) {
            // user confirmed
            val pref = getPreferences(Context.MODE_PRIVATE)
            pref.edit {
                putBoolean(PREF_KEY_DATACABLE_FILE_ACCESS_CONFIRMED, true)
            }
        }

        dialog.dismiss()

        startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // A storage grant retries toggleFtpServer and a camera grant retries takePhoto. An empty
        // result, as after a cancelled request, counts as a denial.
        when (requestCode) {
            PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                toggleFtpServer()
            } else {
                Toast.makeText(this, R.string.need_storage_permission, Toast.LENGTH_SHORT).show()
            }

            PERMISSION_CAMERA_REQUEST_CODE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto(this)
            } else {
                Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Called on Dispatchers.Default from the surface callback. It starts the decoder, sends the
     * launch frame and then the audio init request, and starts the feed thread. If the decoder
     * does not start or an IOException occurs, it shows an error and finishes.
     */
    fun startRtcReceive(surface: SurfaceTexture) {
        var started = false

        stopped = false

        try {
            if (initDecoder(surface)) {
                // Launch frame layout: type, launch code, diagonal inches, adjustScreen, width at
                // 4..7, height at 8..11, quality, showCursor, then six fixed bytes. For example, a
                // 2400x1080 screen on the medium preset sends 1200 and 540.
                val openDataFrame = ByteArray(20).apply {
                    set(0, RTC_RP_DESKTOP_STATUS)
                    set(1, RTC_RP_DESKTOP_STATUS_LAUNCH)
                    set(2, screenDiagonal.toInt().toByte())
                    set(3, adjustScreen)
                    ByteCodec.putInt(screenWidth, this, 4)
                    ByteCodec.putInt(screenHeight, this, 8)
                    set(12, quality)
                    set(13, showCursor)
                    set(14, 0)
                    set(15, 1)
                    set(16, 0)
                    set(17, 1)
                    set(18, 0)
                    set(19, 60)
                }

                // With no data connection both sends are skipped, and started still becomes true.
                ConnectionMaintainService.dataConnection?.send(openDataFrame)
                ConnectionMaintainService.dataConnection
                    ?.send(byteArrayOf(RTC_RP_AUDIO_STATUS, RTC_RP_AUDIO_STATUS_INIT))

                started = true
            }

        } catch (e: IOException) {
            e.printStackTrace()

        }

        if (started) {
            // Only a NEW thread is started, so a second call within the same activity does not
            // start it again.
            if (receiveThread.state == Thread.State.NEW) {
                receiveThread.start()
            }
        } else {
            // Posted to the main thread because this method runs on Dispatchers.Default.
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                Toast.makeText(
                    this@ScreenReceiverActivity,
                    R.string.stream_receive_setup_error, Toast.LENGTH_SHORT
                )
                    .show()
                finish()
            }
        }
    }

    /**
     * Removing the pending task first means repeated calls restart the countdown instead of
     * stacking hides.
     */
    fun scheduleHideUi(delay: Int) {
        handler.removeCallbacks(scheduleHideTask)
        handler.postDelayed(scheduleHideTask, delay.toLong())
    }

    /**
     * Runs once per session because of the stopped check, and every shown caller runs it on a
     * fresh background thread. It notifies the peer, wakes and joins the feed thread, releases
     * audio and the connection holder, and finishes.
     */
    private fun stopReceive() {
        Log.e(tag, "stopReceive: ")
        if (!stopped) {
            stopped = true

            val dataCon = ConnectionMaintainService.dataConnection
            // Halt and audio deinit go out only over an open connection, and only when another
            // peer has not taken the desktop.
            if (dataCon != null && dataCon.isOpen() && !desktopLaunched) {
                dataCon.send(
                    byteArrayOf(
                        RTC_RP_DESKTOP_STATUS,
                        RTC_RP_DESKTOP_STATUS_HALT
                    )
                )
                dataCon.send(
                    byteArrayOf(
                        RTC_RP_AUDIO_STATUS,
                        RTC_RP_AUDIO_STATUS_DEINIT
                    )
                )
            }

            // Both waits in the feed thread are woken so it can see stopped and exit before the
            // join below.
            synchronized(frameLock) {
                frameLock.notify()
            }
            synchronized(inputAvailableLock) {
                inputAvailableLock.notify()
            }

            // Waits at most one second, then continues even if the feed thread is still running.
            receiveThread.join(1000)
            audioSink.release()

            ConnectionHolder.cleanUp(this)
            finish()
        }
    }

    /**
     * Takes a cursor point in on-screen view coordinates. If the video is zoomed out, it resets
     * the zoom and keeps the point on the same content. Otherwise it pans so the cursor is
     * centered, clamped so no gap opens at an edge, and then places the cursor image.
     */
    fun setCursorPos2(desiredCursorPos: FloatArray) {
        val videoView = binding.remoteScreen ?: return
        val cursorImageView = binding.cursorImage ?: return
        val root = binding.container ?: return

        var translateX = 0f
        var translateY = 0f
        val upperLeft = floatArrayOf(0f, 0f)
        val lowerRight =
            floatArrayOf(videoView.width.toFloat(), videoView.height.toFloat())


        //the current video is already scaled and translated

        videoView.mat.mapPoints(upperLeft)
        // mapPoints rewrites both arrays in place, so they now hold the displayed corners of the
        // video.
        videoView.mat.mapPoints(lowerRight)

        val nowWidth = lowerRight[0] - upperLeft[0]
        val nowHeight = lowerRight[1] - upperLeft[1]



        // A displayed size below the view in either direction, say a scale of 0.8, means the video
        // is zoomed out.
        if (nowWidth < videoView.width || nowHeight < videoView.height) {
            val inv = Matrix()

            // Mapping through the inverse first keeps the cursor on the same content point once
            // the matrix becomes identity.
            videoView.mat.invert(inv)
            inv.mapPoints(desiredCursorPos)
            videoView.mat.reset()


        } else {

            if (nowWidth >= videoView.width) {
                // Centers the cursor horizontally, then clamps. With a root width of 1000, left
                // edge at -200, displayed width 2000 and cursor x of 100, the first value is 400.
                // That would push the left edge to 200, so it becomes 200 and the edge sits at 0.
                translateX = (root.width / 2 - desiredCursorPos[0]).toFloat()
                if (upperLeft[0] + translateX > 0) {
                    //move out screen from left
                    translateX = -upperLeft[0]
                }
                if (upperLeft[0] + nowWidth + translateX < root.width) {
                    //move out screen from right
                    translateX =
                        (root.width - (upperLeft[0] + nowWidth)).toFloat()
                }
            }

            // The vertical pass uses the height above bottomMargin. With a root height of 2000 and
            // a margin of 800, the cursor is centered at y 600.
            if (nowHeight >= videoView.height - bottomMargin) {
                translateY =
                    ((root.height - bottomMargin) / 2 - desiredCursorPos[1]).toFloat()
                if (upperLeft[1] + translateY > 0) {
                    //move out screen from top
                    translateY = -upperLeft[1]
                }
                if (upperLeft[1] + nowHeight + translateY < root.height - bottomMargin) {
                    //move out screen from bottom
                    translateY =
                        (root.height - bottomMargin - (upperLeft[1] + nowHeight)).toFloat()
                }
            }



        }

        // Appends the pan after the existing scale. On the zoomed-out path both values are 0, so
        // the matrix stays identity.
        videoView.mat.postTranslate(translateX, translateY)


        val ani = StreamTextureView.MatrixAnimation(videoView.mat)
        // Zero duration with fillAfter applies the matrix at once and keeps it after the animation
        // ends.
        ani.duration = 0
        ani.fillAfter = true
        videoView.startAnimation(ani)
        // The cursor image follows the same pan as the video and is shifted by cursorRatio of its
        // own size.
        cursorImageView.x = desiredCursorPos[0] + translateX - cursorRatioX * cursorImageView.width
        cursorImageView.y = desiredCursorPos[1] + translateY - cursorRatioY * cursorImageView.height
    }

    /**
     * Launches the camera only if some activity can handle the capture intent and the target file
     * was created. The FileProvider authority is the package name plus .fileProvider. The result
     * arrives in onActivityResult.
     */
    fun takePhoto(context: Context) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile(context)
            } catch (ex: IOException) {
                ex.printStackTrace()
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                val photoURI = FileProvider.getUriForFile(
                    context,
                    context.applicationInfo.packageName + ".fileProvider",
                    photoFile
                ) ?: return
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(intent, CAPTURE_PICTURE_REQUEST_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // On success the photo is offered to the media scanner and then sent through the view
            // model on Dispatchers.Default. The progress bar stays visible until sendFile returns.
            CAPTURE_PICTURE_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                scanSavedFile(this)
                val path = photoPath
                if (path != null) {
                    binding.linearProgressBar.visibility = View.VISIBLE
                    viewModel.viewModelScope.launch(Dispatchers.Main) {
                        withContext(Dispatchers.Default) {
                            viewModel.sendFile(File(path))
                        }
                        binding.linearProgressBar.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a file URI to the media scanner so the new photo becomes visible to gallery apps.
     */
    private fun scanSavedFile(context: Context) {
        val path = photoPath
        if (path != null) {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(path)
            val contentUri = Uri.fromFile(f)
            mediaScanIntent.data = contentUri
            context.sendBroadcast(mediaScanIntent)
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("sr_ab_fg")
        // The action-buttons fragment gets first chance at the back press, and the quit dialog
        // appears only if it does not handle it.
        if (fragment == null || fragment !is SRActionButtonsFragment || !fragment.handleBackPressed(this)) {
            AlertDialog.Builder(this)
                .setMessage(R.string.sr_quit_dialog_title)
                .setPositiveButton(R.string.ad_dialog_ok, ::onExitConfirmed)
                .setNegativeButton(R.string.ad_dialog_cancel, ::onKeepRunningClicked)
                .show()
        }

    }

    /**
     * Payload layout: int at 0 where 0 hides the cursor, x and y floats at 4 and 8 as fractions of
     * the video view, desired width and height at 12 and 16, and an encoded image from 20.
     * Payloads under 12 bytes are ignored, and payloads of 20 bytes or less only move the cursor.
     */
    fun setCursorData(cursorData: ByteArray) {
        if (cursorData.size < 12) {
            return
        }
        val ratio = ByteCodec.getInt(
            cursorData, 0
        )
        val xr = ByteCodec.getFloat(
            cursorData, 4
        )
        val yr = ByteCodec.getFloat(cursorData, 8)
        val videoView = binding.remoteScreen

        // View sizes are read and visibility is changed on the main thread. For example, x 0.25 on
        // a view 1080 wide gives 270.
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            val xy = floatArrayOf(
                xr * videoView.width,
                yr * videoView.height
            )

            Log.e(
                "ds",
                "setCursorPos, $xy, width = ${videoView.width}, height = ${videoView.height}, x = $xr, y = $yr"
            )

            videoView.setCursorPos(xy)

            if (ratio == 0) {
                if (binding.cursorImage.visibility != View.GONE) {
                    binding.cursorImage.visibility = View.GONE
                }
            } else {
                if (binding.cursorImage.visibility != View.VISIBLE) {
                    binding.cursorImage.visibility = View.VISIBLE
                }
            }
        }

        // The image is decoded on the calling thread, and only setImageBitmap is posted to the
        // main thread. cursorRatio is updated right away, before the new image is shown.
        if (cursorData.size > 20) {
            val imagebytes =
                ByteArrayInputStream(
                    cursorData, 20,
                    cursorData.size - 20
                )
            val bitmap = BitmapFactory.decodeStream(imagebytes)
            if (bitmap != null) {
                val desiredWidth = ByteCodec.getInt(
                    cursorData, 12
                )
                val desiredHeight = ByteCodec.getInt(
                    cursorData, 16
                )
                cursorRatioX = desiredWidth / bitmap.width.toFloat()
                cursorRatioY = desiredHeight / bitmap.height.toFloat()

                viewModel.viewModelScope.launch(Dispatchers.Main) {
                    binding.cursorImage.setImageBitmap(bitmap)
                }

            }
        }
    }


    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag("sr_ab_fg")
        if (fragment != null && fragment is SRActionButtonsFragment) {
            // The fragment sees every key event, its result is ignored, and normal dispatch still
            // follows.
            fragment.dispatchKeyEvent(event)
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Maps a point from the untransformed view through the current matrix into on-screen
     * coordinates, then pans around it.
     */
    fun setCursorPos(posInSTV: PointF) {
        val videoView = binding.remoteScreen



        val desiredCursorPos = floatArrayOf(posInSTV.x, posInSTV.y)

        videoView.mat.mapPoints(desiredCursorPos)
        setCursorPos2(desiredCursorPos)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate so it applies to the window.
        setTheme(R.style.BaseTheme)
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        // Inches per axis are pixels divided by dpi. For example, 1080/420 and 2400/420 give about
        // 2.57 and 5.71, and the diagonal is about 6.26.
        val x = Math.pow((dm.widthPixels / dm.xdpi).toDouble(), 2.0)
        val y = Math.pow((dm.heightPixels / dm.ydpi).toDouble(), 2.0)
        screenDiagonal = Math.sqrt(x + y)

        // Width is made the longer edge so the size sent does not depend on the current
        // orientation.
        if (dm.widthPixels < dm.heightPixels) {
            screenWidth = dm.heightPixels
            screenHeight = dm.widthPixels
        } else {
            screenWidth = dm.widthPixels
            screenHeight = dm.heightPixels
        }

        val qualityPresetString = defaultSharedPreferences.getString(
            "remote_desktop_effect_list_preference",
            "high"
        )
        // Medium halves both edges and low quarters them. For example, 2400x1080 on low becomes
        // 600x270.
        when (qualityPresetString) {
            "high" -> quality = 0
            "medium" -> {
                quality = 1
                screenWidth = screenWidth shr 1
                screenHeight = screenHeight shr 1
            }

            "low" -> {
                quality = 2
                screenWidth = screenWidth shr 2
                screenHeight = screenHeight shr 2
            }
        }

        // we have to fix dimension , let them both be even
        screenWidth -= screenWidth % 2
        screenHeight -= screenHeight % 2

        val dataConnection = ConnectionMaintainService.dataConnection
        // Registered before the layout exists, and removed again in onDestroy.
        dataConnection?.addListener(dataListener)


        viewModel =
            ViewModelProvider(this).get(ScreenReceiverViewModel::class.java)

        // This local binding shadows the field until it is assigned near the end of onCreate.
        val binding = DataBindingUtil.setContentView<ActivityScreenReceiverBinding>(this, R.layout.activity_screen_receiver)
        binding.lifecycleOwner = this
        binding.remoteScreen.activity = this
        binding.remoteScreen.surfaceTextureListener =
            object : TextureView.SurfaceTextureListener {

                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    // Codec setup and the network sends run on Dispatchers.Default, off the main
                    // thread.
                    viewModel.viewModelScope.launch(Dispatchers.Default) {
                        showProgress2(true, "Launching...")
                        startRtcReceive(surface)
                    }
                    intent.extras?.run {
                        val launchPaintBoard = getBoolean("launchPaintBoard", false)
                        if (launchPaintBoard) {
                            val fragment = supportFragmentManager.findFragmentByTag("sr_ab_fg")
                            if (fragment != null && fragment is SRActionButtonsFragment) {
                                fragment.launchPaintBoard()
                            }
                        }
                    }

                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    Thread { stopReceive() }.start()
                    // Returning false tells TextureView not to release the SurfaceTexture itself.
                    return false
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                }
            }

        val activityRootView = window.decorView.findViewById<View>(android.R.id.content)

        // When the visible height changes, for example when the soft keyboard opens, bottomMargin
        // is recomputed and the view is panned again around the current cursor.
        activityRootView?.viewTreeObserver?.addOnGlobalLayoutListener {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val viewHeight = rect.height()
            if (viewHeight > 0) {
                if (viewHeight != baseViewHeight) {
                    baseViewHeight = viewHeight
                    bottomMargin = window.decorView.height - rect.bottom
                    setCursorPos(binding.remoteScreen.cursorPos)
                }
            }
        }

        var fragment = supportFragmentManager.findFragmentByTag("sr_ab_fg")
        // After recreation the existing fragment is reused. The tag sr_ab_fg is what the back, key
        // and launch handlers look it up by.
        val fg =
            if (fragment == null || fragment !is SRActionButtonsFragment) SRActionButtonsFragment.newInstance() else fragment
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment,
            fg, "sr_ab_fg"
        ).commit()


        viewModel.progressValue.observe(this, Observer {
            binding.linearProgressBar.run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Values are multiplied by 100, so 0.42 becomes 42.
                    setProgress((it * 100).toInt(), true)
                } else {
                    setProgress((it * 100).toInt())
                }
            }
        })

        this.binding = binding
        // The first connection seen is remembered. Any later emission that is a different instance
        // stops receiving, and the same instance is ignored.
        ConnectionMaintainService.currentConnection.observe(this, Observer {
            val current = connection
            if (current == null) {
                connection = it
            } else if (current !== it) {
                Toast.makeText(this, R.string.connection_changed, Toast.LENGTH_LONG).show()
                Thread { stopReceive() }.start()
            }
        })

        loadSettings()
    }

    fun showProgress2(visible: Boolean, status: String?) {
        // Posted to the main thread so callers on any thread can use it. The status text is set
        // even when hiding.
        GlobalScope.launch(Dispatchers.Main) {
            binding.statusText.text = status
            if (visible) {
                binding.progressBar.visibility = View.VISIBLE
                binding.statusText.visibility = View.VISIBLE
            } else {
                binding.progressBar.visibility = View.GONE
                binding.statusText.visibility = View.GONE
            }

        }
    }

    fun setDesktopLaunched(desktopLaunched: Boolean) {
        this.desktopLaunched = desktopLaunched
    }

    fun toggleFtpServer() {
        // Acts only over a LAN connection once storage access is confirmed, and toggles the FTP
        // service. The tool button stays tinted while the server runs.
        if (ConnectionMaintainService.isLanConnected() && checkStoragePermission(PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE)) {
            val toolButton = findViewById<ImageButton>(R.id.toolButton)
            if (FTPServerService.isRunning) {
                // stop
                stopService(Intent(this, FTPServerService::class.java))
                toolButton.clearColorFilter()
            } else {
                // start
                startService(Intent(this, FTPServerService::class.java))
                toolButton.setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.colorAccent
                    )
                )
                DataCableActivity.onFtpServerStarted()
            }
        }
    }

    /**
     * Writes the current TextureView bitmap as JPEG quality 100 to the external cache Screenshots
     * folder, named by a 12-hour timestamp, then hands the file to ConnectionHolder.saveToGallery.
     * Any failure is only printed, and no toast is shown.
     */
    fun saveScreenshot() {
        val now = Date()
        val stamp = DateFormat.format(
            "yyyy-MM-dd_hh-mm-ss",
            now
        )

        try {
            val dirPath =
                externalCacheDir?.absolutePath + "/Screenshots/"
            val fileName =
                externalCacheDir?.absolutePath + "/Screenshots/" + stamp + ".jpg"
            ConnectionHolder.makeDirs(dirPath)

            val bitmap = binding.remoteScreen.bitmap

            val finalKavedFile = File(fileName)

            val out = FileOutputStream(finalKavedFile)

            try {
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, out)

                out.flush()
            } finally {
                out.close()
            }

            ConnectionHolder.saveToGallery(this, finalKavedFile)

            Toast.makeText(
                this,
                "Screenshot saved to: Pictures/Screenshots/",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        // The listener is removed so the connection no longer calls into this finished activity.
        // The codec is stopped and released only if it started.
        super.onDestroy()
        val dataCon = ConnectionMaintainService.dataConnection
        dataCon?.removeListener(dataListener)
        if (decoderStarted) {
            decoder?.stop()
            decoder?.release()
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // The system bars are hidden about 400 ms after each resume.
        scheduleHideUi(100)
    }

    /**
     * Some second-byte values are shared. STREAM_FORMAT and INIT are both 0, and INIT_FAILURE and
     * DEINIT are both 2, but STREAM_FORMAT and INIT_FAILURE are only compared with incoming
     * messages, while INIT and DEINIT are only sent.
     */
    companion object {
        private const val tag = "ScreenSink"
        private const val PERMISSION_EXTERNAL_STORAGE_REQUEST_CODE = 0
        private const val PERMISSION_CAMERA_REQUEST_CODE = 5
        private const val CAPTURE_PICTURE_REQUEST_CODE = 2
        private const val PREF_KEY_DATACABLE_FILE_ACCESS_CONFIRMED = "DATACABLE_FILE_ACCESS_CONFIRMED"

        // first byte of a data channel message
        private const val RTC_RP_DESKTOP_STATUS: Byte = 1
        private const val RTC_RP_AUDIO_STATUS: Byte = 2
        private const val RTC_RP_CODEC_DESKTOP: Byte = 5
        private const val RTC_RP_CODEC_AUDIO: Byte = 6
        private const val RTC_RP_CODEC_CURSOR: Byte = 7

        // second byte of a desktop status message
        private const val RTC_RP_DESKTOP_STATUS_LAUNCH: Byte = 0
        private const val RTC_RP_DESKTOP_STATUS_HALT: Byte = 1

        // second byte of an audio status message
        private const val RTC_RP_AUDIO_STATUS_STREAM_FORMAT: Byte = 0
        private const val RTC_RP_AUDIO_STATUS_INIT: Byte = 0
        private const val RTC_RP_AUDIO_STATUS_INIT_OK: Byte = 1
        private const val RTC_RP_AUDIO_STATUS_INIT_FAILURE: Byte = 2
        private const val RTC_RP_AUDIO_STATUS_DEINIT: Byte = 2
        private const val RTC_RP_AUDIO_STATUS_STREAM_STOPPED: Byte = 3
        private const val RTC_RP_AUDIO_STATUS_ALREADY_STREAMING_ERROR: Byte = 4
    }
}
