package com.zenrimex.core.ui.main

import android.graphics.Color
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.projector.ProjectorActivity
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.HelperClass
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible

/**
 * One draw-on-screen session on the host's screen. Everything goes over the mbus channel as
 * PROJECT commands: launch `5 0 4` (blackboard), each drawing packet `5 1 <packet>`, stop `5 2`.
 * The packets are the blackboard's: 0 new path (21 bytes, built by DesktopViewModel), 1 point
 * (9 bytes), 3 clear, 4 background colour (colour int). sendCmd only queues; runEventLoop sends.
 */
class DrawOnScreen {
    var penColor = Color.RED
    var penSize = 10
    var eraserSize = 30
    var isEraserMode by mutableStateOf(false)
    var eraseBackground = false
    var boardBackgroundColor = Color.TRANSPARENT

    private val pendingPackets = LinkedBlockingQueue<ByteArray>()

    @Volatile
    private var destroyed = false

    fun launch() {
        MoApplication.peerConnectionClient?.sendToMBusChannel(
            byteArrayOf(
                PeerConnectionClient.RTC_RQ_PROJECT,
                PeerConnectionClient.RTC_RQ_PROJECT_LAUNCH,
                ProjectorActivity.MC_REQUEST_BLACKBOARD
            )
        )
    }

    fun sendCmd(packet: ByteArray) {
        pendingPackets.offer(
            byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + packet
        )
    }

    fun clearScreen() {
        sendCmd(byteArrayOf(3))
    }

    fun setProfile(
        penSize: Int,
        penColor: Int,
        eraserSize: Int,
        eraseBackground: Boolean,
        boardBackgroundColor: Int
    ) {
        this.penSize = penSize
        this.penColor = penColor
        this.eraserSize = eraserSize
        this.eraseBackground = eraseBackground
        if (this.boardBackgroundColor != boardBackgroundColor) {
            this.boardBackgroundColor = boardBackgroundColor
            val packet = ByteArray(5)
            packet[0] = 4
            HelperClass.intToByteArray(boardBackgroundColor, packet, 1)
            sendCmd(packet)
        }
    }

    /** Sends the queued packets in order until destroy() or the caller's cancellation. */
    suspend fun runEventLoop() {
        while (!destroyed && currentCoroutineContext().isActive) {
            val packet = runInterruptible { pendingPackets.poll(100, TimeUnit.MILLISECONDS) } ?: continue
            MoApplication.peerConnectionClient?.sendToMBusChannel(packet)
        }
    }

    fun destroy() {
        destroyed = true
        MoApplication.peerConnectionClient?.sendToMBusChannel(
            byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_STOP)
        )
    }
}
