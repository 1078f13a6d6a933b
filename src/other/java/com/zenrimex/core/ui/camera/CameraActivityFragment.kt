/*
 * Plays a remote camera's H.264 stream on a TextureView, using either an RTC data channel or a raw
 * UDP socket depending on whether the RTC client was connected when the fragment was created. When
 * the surface becomes available, a start method configures a surface-backed MediaCodec and asks
 * the peer to begin streaming. Incoming frames, whether data-channel messages or UDP packets, are
 * appended to pendingFrames under dataLock and signalled on frameLock. A single decode thread
 * drains that queue into codec input buffers whose indexes the codec callback records. Destroying
 * the surface runs stopReceive, which sets receiveStopped, wakes the decode thread, tells the peer
 * to stop and leads to the codec being released.
 */
package com.zenrimex.core.ui.camera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zenrimex.core.StringIds
import com.zenrimex.core.databinding.CameraFragmentBinding
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.RtcClient
import com.zenrimex.utilitytools.FrameDecoder
import shared.common.utils.NetworkEvents
import shared.common.utils.readInt
import shared.common.utils.writeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.Executors

/**
 * Holds one streaming session per instance, since decodeThread can be started only once.
 */
class CameraActivityFragment : Fragment() {
    /**
     * Created and bound by ReceiveUdpTask; stopReceive closes it so that the blocking receive
     * throws and the receive loop ends.
     */
    var udpSocket: DatagramSocket? = null
    private var codec: MediaCodec? = null
    /**
     * Lets the release paths call stop() only on a codec that was started; it is changed only
     * under inputIndexLock.
     */
    private var decoderStarted = false
    /**
     * Polled by the receive loop and the decode loop as their exit condition; only stopReceive
     * sets it to true.
     */
    private var receiveStopped = false
    /**
     * Fixed once in onCreate and never re-evaluated, so a later RTC connection does not switch
     * modes.
     */
    private var rtcMode = false
    private lateinit var viewModel: CameraActivityViewModel
    var binding: CameraFragmentBinding? = null
        private set
    /**
     * Defaults that onCreate replaces with the display size; both start requests send them to the
     * peer.
     */
    private var longSide = 1080
    private var shortSide = 720

    /**
     * Scales sub to the largest size that fits inside parent with the same aspect ratio, then
     * centres it. For a 1280x720 video in a 1080x2000 container, 1280*2000/720 = 3555 exceeds
     * 1080, so the width becomes 1080 and the height 1080*720/1280 = 607 (integer division),
     * giving top = (2000-607)/2 = 696.
     */
    private fun fitRect(sub: Rect, parent: Rect): Rect {
        val subW = sub.width()
        val subH = sub.height()
        val parentW = parent.width()
        val parentH = parent.height()
        val newW: Int
        val newH: Int

        if (subW * parentH / subH <= parentW) {
            newW = subW * parentH / subH
            newH = parentH
        } else {
            newW = parentW
            newH = parentW * subH / subW
        }

        val newL = parent.left + (parentW - newW) / 2
        val newT = parent.top + (parentH - newH) / 2

        return Rect(newL, newT, newL + newW, newT + newH)
    }

    /**
     * Kept static so that the network event list does not hold the fragment. On link loss it acts
     * only when the UDP client's host info reports a link type above 0: it clears the shared UDP
     * client and runs handleUdpLost on the main thread.
     */
    private class LinkLostHandler : NetworkEvents.ConnectionListener {
        override fun onLost() {
            ConnectionMaintainService.getUdpClient()?.let {
                it.getHostInfo()?.let { mNetStat ->
                    if (mNetStat.getLinkType() > 0) {
                        Log.e("ds", "onLost udp = null")
                        ConnectionMaintainService.setUdpClient(null)
                        CoroutineScope(Dispatchers.Main).launch {
                            ConnectionMaintainService.handleUdpLost()
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered only in startUdpReceive, so RTC sessions never receive link-lost events.
     */
    private val linkLostHandler = LinkLostHandler()

    /**
     * inputIndexLock guards inputBufferIndexes and also the codec's stop/release, so the decode
     * loop never queues into a codec that is being released at the same moment.
     */
    private val inputIndexLock = Object()
    private val inputBufferIndexes = ArrayList<Int>()

    /**
     * Builds a 1280x720 AVC decoder that renders to the given texture and returns false when the
     * platform has no matching decoder. The callback is set before configure, which puts
     * MediaCodec into asynchronous mode, and decoderStarted is set only after start succeeds.
     */
    private fun startDecoder(surface: SurfaceTexture): Boolean {
        val mediaFormat = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            1280,
            720
        )
        mediaFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )

        val mcl = MediaCodecList(MediaCodecList.ALL_CODECS)
        val name = mcl.findDecoderForFormat(mediaFormat)
        if (name != null) {
            codec = MediaCodec.createByCodecName(name)

            codec?.setCallback(object : MediaCodec.Callback() {
                // Records the free index first and then wakes the decode loop, which may be
                // waiting on inputLock for exactly this.
                override fun onInputBufferAvailable(mediaCodec: MediaCodec, i: Int) {
                    synchronized(inputIndexLock) {
                        inputBufferIndexes.add(i)
                    }
                    synchronized(inputLock) {
                        (inputLock as Object).notify()
                    }
                }

                override fun onOutputBufferAvailable(
                    mediaCodec: MediaCodec,
                    i: Int,
                    bufferInfo: MediaCodec.BufferInfo
                ) {
                    // Rendering each output buffer as soon as it arrives, with no timestamp
                    // pacing, shows frames in decode order.
                    mediaCodec.releaseOutputBuffer(i, true)
                }

                override fun onOutputFormatChanged(
                    mediaCodec: MediaCodec,
                    mediaFormat: MediaFormat
                ) {
                    // Stores the real stream size, which replaces the 320x240 defaults, and
                    // re-runs the layout on the UI thread because this callback arrives on a codec
                    // thread.
                    videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
                    videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)
                    Log.e("ds", "onOutputFormatChanged, $name, $videoWidth, $videoHeight")
                    activity?.runOnUiThread { updateTextureLayout() }
                }

                override fun onError(mediaCodec: MediaCodec, codecException: MediaCodec.CodecException) {

                }
            })
            codec?.configure(mediaFormat, Surface(surface), null, 0)
            codec?.start()
            decoderStarted = true

            return true
        }
        return false
    }

    /**
     * Unbounded queue shared by the RTC handler, the UDP task and the decode loop; all access goes
     * through dataLock.
     */
    private val pendingFrames = ArrayList<ByteArray>()

    private val dataLock = Object()

    /**
     * The first byte selects the message kind. Type 8 carries a frame after that byte; the frame
     * goes through frameDecoder, and a null result is dropped. Type 3 is a camera status whose
     * second byte is handled as follows: codes 1, 2 and 4 show a toast and finish the activity on
     * the main thread, codes 0 and 3 are only logged, and any other value is ignored.
     */
    private val dataChannelHandler = object : RtcClient.MessageListener {
        override fun onMessage(data: ByteArray) {
            when (data[0]) {
                8.toByte() -> {
                    frameDecoder.decode(data.copyOfRange(1, data.size))?.let { aFrame ->
                        synchronized(dataLock) {
                            pendingFrames.add(aFrame)
                        }
                        synchronized(frameLock) {
                            frameLock.notify()
                        }
                    }
                }
                3.toByte() -> {
                    when (val b = data[1]) {
                        0.toByte() -> {
                            Log.e("CameraFragment", "camera launched success")
                        }
                        1.toByte() -> {
                            viewModel.viewModelScope.launch(Dispatchers.Main) {
                                activity?.let {
                                    Toast.makeText(it, "Camera already launched by another peer!", Toast.LENGTH_LONG)
                                        .show()
                                    it.finish()
                                }
                            }
                        }
                        2.toByte() -> {
                            viewModel.viewModelScope.launch(Dispatchers.Main) {
                                activity?.let {
                                    Toast.makeText(
                                        it,
                                        "Camera launch failed!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    it.finish()
                                }
                            }
                        }
                        3.toByte() -> {
                            Log.e("CameraFragment", "camera stopped")
                        }
                        4.toByte() -> {
                            viewModel.viewModelScope.launch(Dispatchers.Main) {
                                activity?.let {
                                    Toast.makeText(
                                        it,
                                        "No camera found on PC!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    it.finish()
                                }
                            }
                        }
                        else -> {
                        }
                    }

                }
                else -> {

                }
            }
        }

    }

    /**
     * Holds the fragment weakly so that the long-running background receive does not keep it alive
     * after it is destroyed.
     */
    private class ReceiveUdpTask(fragment: CameraActivityFragment) :
        AsyncTask<SurfaceTexture, Void, Boolean>() {
        private val fragmentRef: WeakReference<CameraActivityFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: SurfaceTexture): Boolean {
            val fragment = fragmentRef.get() ?: return false

            try {
                // The socket is created unbound so that reuseAddress can be set before bind, which
                // lets a new session bind port 28461 again. A timeout of 0 blocks without limit,
                // so only an exception ends the receive loop.
                fragment.udpSocket = DatagramSocket(null)
                fragment.udpSocket?.reuseAddress = true
                fragment.udpSocket?.bind(InetSocketAddress(28461))
                fragment.udpSocket?.soTimeout = 0
            } catch (e: IOException) {
                e.printStackTrace()
                fragment.udpSocket?.close()
                return false
            }

            val socket: DatagramSocket = fragment.udpSocket ?: return false

            // Sized to the socket's receive buffer; if that query throws, the buffer stays empty.
            var buffer = ByteArray(0)
            try {
                buffer = ByteArray(socket.receiveBufferSize)
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            while (!fragment.receiveStopped) {
                try {
                    val datagramPacket = DatagramPacket(buffer, buffer.size)
                    socket.receive(datagramPacket)
                    // Copies the packet out because the same buffer is reused for the next
                    // receive.
                    val packetData = ByteArray(datagramPacket.length)
                    System.arraycopy(buffer, 0, packetData, 0, packetData.size)
                    synchronized(fragment.dataLock) {
                        fragment.pendingFrames.add(packetData)
                    }
                    synchronized(fragment.frameLock) {
                        fragment.frameLock.notify()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }

            }

            // The result is always false; onPostExecute ignores it and always tears the session
            // down.
            return false
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            val fragment = fragmentRef.get() ?: return
            // Repeats releaseDecoder's steps under the same lock, then finishes the activity once
            // UDP receiving has ended for any reason.
            synchronized(fragment.inputIndexLock) {
                if (fragment.decoderStarted) {
                    fragment.codec?.stop()
                    fragment.decoderStarted = false
                }
                fragment.codec?.release()
                fragment.codec = null
            }

            fragment.activity?.finish()
        }
    }

    /**
     * Stops the codec only if it was started, then releases it and clears the reference. A second
     * call finds codec null and does nothing.
     */
    private fun releaseDecoder() {
        synchronized(inputIndexLock) {
            if (decoderStarted) {
                codec?.stop()
                decoderStarted = false
            }
            codec?.release()
            codec = null
        }
    }

    /**
     * Runs its body at most once per start because of receiveStopped. In RTC mode it sends stop
     * message [3,1] if still connected, wakes the decode thread, waits up to one second for it to
     * exit and then releases the codec. In UDP mode, closing the socket ends ReceiveUdpTask, whose
     * onPostExecute releases the codec. The UDP branch also sends command [40,0] and stops network
     * events when the link type is below 2.
     */
    private fun stopReceive() {
        Log.e("CameraFragment", "stopReceive: ")
        if (!receiveStopped) {
            receiveStopped = true
            if (rtcMode) {
                ConnectionMaintainService.getRtcClient()?.let {
                    if (it.isConnected()) {
                        it.send(byteArrayOf(3, 1))
                    }
                }

                synchronized(frameLock) {
                    frameLock.notify()
                }
                decodeThread.join(1000)
                releaseDecoder()
            } else {
                udpSocket?.close()
                synchronized(frameLock) {
                    frameLock.notify()
                }
                ConnectionMaintainService.getUdpClient()?.sendCommand(byteArrayOf(40, 0))
                val connectionInfoCounter = ConnectionMaintainService.getUdpClient()?.getHostInfo()?.getLinkType()
                if (connectionInfoCounter != null && connectionInfoCounter < 2) {
                    ConnectionMaintainService.getNetworkEvents().stop()
                }
            }
        }
    }

    /**
     * Written on the codec callback thread and read on the UI thread in updateTextureLayout.
     */
    var videoWidth: Int = 320
    var videoHeight: Int = 240
    /**
     * Used only by the RTC path to turn type-8 message payloads into codec input.
     */
    val frameDecoder = FrameDecoder(null, null)

    /**
     * Sends a 13-byte request over the shared UDP client: a 5-byte header followed by longSide at
     * offset 5 and shortSide at offset 9. It makes up to five attempts. A 1-byte 0x7F reply marks
     * success but still uses up an attempt, so the loop keeps going. A reply of any other length,
     * a timeout or an IOException also uses up an attempt. With no UDP client, nRecv is null, so
     * all five attempts fail and the result is false.
     */
    private fun connectToLocalSource(): Boolean {
        var result = false
        val requestMsg = ByteArray(5 + 4 * 2)
        requestMsg[0] = 0x7F
        requestMsg[1] = 0x28
        requestMsg[2] = 0x1
        requestMsg[3] = 0x0
        requestMsg[4] = 0x1
        longSide.writeTo(requestMsg, 5)
        shortSide.writeTo(requestMsg, 9)

        var attempt = 0
        while (attempt < 5) {
            try {
                ConnectionMaintainService.getUdpClient()?.send(requestMsg)
                val resp = ByteArray(4)
                val nRecv = ConnectionMaintainService.getUdpClient()?.receive(resp)
                if (nRecv == 1 && resp[0] == 0x7F.toByte()) {
                    attempt++
                    result = true
                    continue
                }
                if (nRecv != 4) {
                    attempt++
                    continue
                }
                // a 4-byte reply carries the launch status and ends the attempts
                val respCode = resp.readInt(0)
                // Code 0 is success; every other code shows a toast and finishes the activity.
                // Failure codes leave result at any earlier true value.
                when (respCode) {
                    0 -> {
                        result = true
                    }
                    1 -> {
                        viewModel.viewModelScope.launch(Dispatchers.Main) {
                            activity?.let {
                                Toast.makeText(it, "camera already launched!", Toast.LENGTH_LONG)
                                    .show()
                                it.finish()
                            }
                        }
                    }
                    2 -> {
                        viewModel.viewModelScope.launch(Dispatchers.Main) {
                            activity?.let {
                                Toast.makeText(it, "camera not found!", Toast.LENGTH_LONG)
                                    .show()
                                it.finish()
                            }
                        }
                    }
                    else -> {
                        viewModel.viewModelScope.launch(Dispatchers.Main) {
                            activity?.let {
                                Toast.makeText(it, "camera launch failed!", Toast.LENGTH_LONG)
                                    .show()
                                it.finish()
                            }
                        }
                    }
                }
                attempt = 5
            } catch (e: SocketTimeoutException) {
                e.printStackTrace()
                attempt++
            } catch (e: IOException) {
                e.printStackTrace()
                attempt++
            }
        }
        return result
    }

    // signalled whenever new frames are queued or receiving stops
    private val frameLock = Object()

    /**
     * Checking for an empty queue while holding frameLock means a producer's notify, which is
     * issued under frameLock after its add, cannot fall between the check and the wait. Each pass
     * swaps the whole queue out under dataLock, then feeds the frames one by one.
     */
    private fun runDecodeLoop() {
        while (!receiveStopped) {
            synchronized(frameLock) {
                try {
                    val noFrames = synchronized(dataLock) { pendingFrames.isEmpty() }
                    if (noFrames) (frameLock as Object).wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            val frames: Array<ByteArray>
            synchronized(dataLock) {
                frames = pendingFrames.toTypedArray()
                pendingFrames.clear()
            }

            // Each frame blocks here until a free input buffer takes it, which preserves frame
            // order. Frames are queued with timestamp 0 and no flags.
            frames.forEach { aFrame ->
                var sendData = false
                while (!sendData) {
                    synchronized(inputIndexLock) {
                        for (mIndex in inputBufferIndexes) {
                            // A null buffer, as when the codec has been released, leaves the scan
                            // without queuing; the loop then rechecks and waits.
                            val inputBuffer = codec?.getInputBuffer(mIndex) ?: break
                            inputBuffer.clear()
                            inputBuffer.put(aFrame)
                            codec?.queueInputBuffer(
                                mIndex,
                                0,
                                aFrame.size,
                                0,
                                0
                            )
                            // Kotlin's remove on a list of Int removes the element, not the
                            // position. The immediate break avoids modifying the list while still
                            // iterating it.
                            inputBufferIndexes.remove(mIndex)
                            sendData = true
                            break
                        }
                    }
                    if (sendData)
                        break
                    synchronized(inputLock) {
                        try {
                            // Rechecks under inputIndexLock before waiting, so a callback that
                            // added an index after the scan is not missed.
                            val noneFree = synchronized(inputIndexLock) { inputBufferIndexes.isEmpty() || codec == null }
                            if (noneFree) (inputLock as Object).wait()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        }
        Log.e("CameraFragment", "run: exit")
    }

    private val inputLock = Object()
    /**
     * A single Thread object is shared by both modes, and Java allows it to be started only once.
     */
    private val decodeThread = Thread { runDecodeLoop() }

    /**
     * Called off the main thread because the handshake blocks on socket receives. The decoder must
     * start before the peer is asked to stream. On failure the codec is released and the activity
     * finishes. On success the link-lost listener is registered, the receiver task is started on
     * its own pool, and then the decode thread is started.
     */
    fun startUdpReceive(surfaceTexture: SurfaceTexture) {
        receiveStopped = false

        var success = false
        try {
            success = startDecoder(surfaceTexture)
                    && connectToLocalSource()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        if (!success) {
            releaseDecoder()
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                activity?.finish()
            }
            return
        }

        ConnectionMaintainService.getNetworkEvents().addListener(linkLostHandler, false)
        ReceiveUdpTask(this).executeOnExecutor(
            Executors.newCachedThreadPool(),
            surfaceTexture
        )
        decodeThread.start()
    }

    fun getRtcMode(): Boolean {
        return rtcMode
    }

    /**
     * Success depends only on finding a decoder. The 12-byte start request ([3,0,0,1], longSide at
     * offset 4, shortSide at offset 8) is sent asynchronously, and the peer's reply arrives later
     * as a type-3 message in dataChannelHandler.
     */
    fun startRtcReceive(surfaceTexture: SurfaceTexture) {
        var success = false
        receiveStopped = false
        try {
            if (startDecoder(surfaceTexture)) {
                success = true
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    val msg = ByteArray(2 + 2 + 4 * 2)
                    msg[0] = 0x3
                    msg[1] = 0x0
                    msg[2] = 0x0
                    msg[3] = 0x1
                    longSide.writeTo(msg, 4)
                    shortSide.writeTo(msg, 8)
                    ConnectionMaintainService.getRtcClient()?.send(msg)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (!success) {
            Log.e("CameraFragment", "startHeartbeatReceiveJob")
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                activity?.let {
                    Toast.makeText(
                        it,
                        StringIds.heartbeatFailed,
                        Toast.LENGTH_SHORT
                    ).show()
                    it.finish()
                }
            }
            return
        }

        decodeThread.start()
    }


    /**
     * Reads the display size so the long side goes to longSide whatever the orientation; a
     * 1080x2340 portrait screen gives longSide 2340 and shortSide 1080. The message listener added
     * here is removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val service = ConnectionMaintainService.getRtcClient()
        rtcMode = service != null && service.isConnected()
        val metrics = DisplayMetrics()
        activity?.let {
            it.windowManager.defaultDisplay.getMetrics(metrics)
            val w = metrics.widthPixels
            val h = metrics.heightPixels
            if (w < h) {
                longSide = h
                shortSide = w
            } else {
                longSide = w
                shortSide = h
            }
        }
        val dataChannelClient = ConnectionMaintainService.getRtcClient()
        dataChannelClient?.addMessageListener(dataChannelHandler)
    }

    override fun onDestroy() {
        super.onDestroy()
        val dataChannelClient = ConnectionMaintainService.getRtcClient()
        dataChannelClient?.removeMessageListener(dataChannelHandler)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        viewModel = ViewModelProvider(this).get(CameraActivityViewModel::class.java)
        val binding = CameraFragmentBinding.inflate(inflater, container, false)

        binding.textureView.apply {
            surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    // Starting off the main thread keeps the blocking decoder setup and handshake
                    // away from the UI.
                    viewModel.viewModelScope.launch(Dispatchers.Default) {
                        if (getRtcMode()) {
                            startRtcReceive(surface)
                        } else {
                            startUdpReceive(surface)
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
                    // Runs on a fresh thread because stopReceive may wait up to one second for the
                    // decode thread. Returning false leaves releasing the SurfaceTexture to the
                    // app rather than the TextureView.
                    Thread {
                        stopReceive()
                    }.start()
                    return false
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                }
            }
        }

        // Re-fits the video whenever the container is laid out again, for example after rotation.
        binding.contentLayout.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateTextureLayout()
        }

        this.binding = binding
        return binding.root

    }

    /**
     * Uses the fragment root's visible area as the container and positions the texture view
     * directly with fitRect's result. Until the codec reports its format, the fit uses the 320x240
     * defaults.
     */
    fun updateTextureLayout() {
        view?.let {
            val containerRect = Rect()
            it.getLocalVisibleRect(containerRect)
            val videoRect = Rect(0, 0, videoWidth, videoHeight)
            val videoViewRect = fitRect(videoRect, containerRect)
            binding?.textureView?.layout(
                videoViewRect.left,
                videoViewRect.top,
                videoViewRect.right,
                videoViewRect.bottom
            )
        }
    }

    companion object {

    }
}
