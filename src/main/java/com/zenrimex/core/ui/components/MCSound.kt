/*
 * Keeps a local copy of the host's volume and changes it in steps of 0.1. Get and set requests go
 * over the peer connection only while the app is connected and the host allows volume access.
 * MCSoundView shows the value: each step sets isAdjusting and bumps adjustCount, and the view
 * clears the flag a second after the last bump. Replies to the get request reach volume through
 * MCSoundViewModel.
 */
package com.zenrimex.core.ui.components

import android.content.Context
import android.view.MotionEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import com.zenrimex.core.MoApplication
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.HelperClass
import java.io.File
import org.xmlpull.v1.XmlSerializer

class MCSound(
    val onInteracting: () -> Unit = {}
) : MComponent() {
    // A fraction from 0 to 1, shown as a bar and a percentage. It can change locally even when no
    // set request goes out.
    var volume by mutableFloatStateOf(0.618f)
    var isAdjusting by mutableStateOf(false)
    var adjustCount by mutableStateOf(0)

    // Writes only the base position and size; volume is not saved.
    override fun serialize(savePath: File, xmlSerializer: XmlSerializer) {
        xmlSerializer.startTag("", "volumeController")
        xmlSerializer.startTag("", "shape")
        xmlSerializer.attribute("", "left", mx.toString())
        xmlSerializer.attribute("", "top", my.toString())
        xmlSerializer.attribute("", "width", mWidth.toString())
        xmlSerializer.attribute("", "height", mHeight.toString())
        xmlSerializer.endTag("", "shape")
        xmlSerializer.endTag("", "volumeController")
    }

    // Touches do nothing for this component.
    override fun onMotionEvent(context: Context, event: MotionEvent) {
    }

    // Sends the two-byte get request. The reply is handled by MCSoundViewModel, which must already
    // be listening.
    fun sendGetVolumeCmd() {
        val appIsConnectedToServer = MoApplication.isConnectedToServer()
        val peerConnectionClient = MoApplication.peerConnectionClient
        if (appIsConnectedToServer && peerConnectionClient != null
            && peerConnectionClient.hostCanAccessVolumeInRTC()
        ) {
            // audio command group, get volume
            val msg = byteArrayOf(PeerConnectionClient.RTC_RQ_AUDIO, PeerConnectionClient.RTC_RQ_AUDIO_GET_VOLUME)
            //send get volume request to server
            peerConnectionClient.sendToMBusChannel(msg)
        }
    }

    fun sendSetVolumeCmd(vol: Float) {
        val appIsConnectedToServer = MoApplication.isConnectedToServer()
        val peerConnectionClient = MoApplication.peerConnectionClient
        if (appIsConnectedToServer && peerConnectionClient != null
            && peerConnectionClient.hostCanAccessVolumeInRTC()
        ) {
            // Two command bytes, then the float's raw bits written as an int from offset 2 by
            // HelperClass, making six bytes in total.
            val msg = ByteArray(6)
            // audio command group, set volume
            msg[0] = 2
            msg[1] = 4
            HelperClass.intToByteArray(vol.toBits(), msg, 2)
            //send set volume request to server
            peerConnectionClient.sendToMBusChannel(msg)
            // Only reached after a request has actually been sent.
            volume = vol
        }
    }

    // Steps up by 0.1 and caps at 1, so 0.95 becomes 1.0. The value is stored before sending, so
    // it sticks even when sendSetVolumeCmd sends nothing. Bumping adjustCount restarts the
    // highlight timer in MCSoundView.
    fun increaseSound(){
        volume = (volume + 0.1f).coerceAtMost(1f)
        sendSetVolumeCmd(volume)

        isAdjusting = true
        adjustCount++
    }

    // Works the same as increaseSound, but steps down and stops at 0.
    fun decreaseSound(){
        volume = (volume - 0.1f).coerceAtLeast(0f)
        sendSetVolumeCmd(volume)

        isAdjusting = true
        adjustCount++
    }
}

/**
 * The host's volume, placed by the component's ratios. While the view is shown and its lifecycle
 * is resumed, MCSoundViewModel asks the host for its volume and takes its replies; a change through
 * increaseSound or decreaseSound is highlighted for a second.
 */
@Composable
fun MCSoundView(parentSizePixel: IntSize, mcSound: MCSound) {
    val viewModel = remember(mcSound) { MCSoundViewModel(mcSound) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The view model listens for replies only between onResume and onPause. Disposal also calls
    // onPause, so the listener is removed when the view leaves composition.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                Lifecycle.Event.ON_PAUSE -> viewModel.onPause()
                else -> {}
            }
        }
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) viewModel.onResume()
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.onPause()
        }
    }
    // Keyed on adjustCount, so each new step cancels the pending clear and the highlight lasts one
    // second after the last step.
    LaunchedEffect(mcSound.adjustCount) {
        delay(1000)
        mcSound.isAdjusting = false
    }

    val density = LocalDensity.current
    // The ratios scale the parent size in dp: an mWidth of 0.5 on a 400 dp wide parent gives 200
    // dp.
    val width = with(density) { parentSizePixel.width.toDp() }
    val height = with(density) { parentSizePixel.height.toDp() }
    val color = if (mcSound.isAdjusting) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    Column(
        modifier = Modifier
            .size(width * mcSound.mWidth, height * mcSound.mHeight)
            .offset(width * mcSound.mx, height * mcSound.my)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = color
        )
        LinearProgressIndicator(progress = { mcSound.volume }, modifier = Modifier.fillMaxWidth(), color = color)
        // toInt truncates, so 0.618 shows as 61%.
        Text(text = "${(mcSound.volume * 100).toInt()}%", color = color, style = MaterialTheme.typography.titleMedium)
    }
}
