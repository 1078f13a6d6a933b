/*
 * Feeds volume replies from the peer connection into MCSound while it is registered between
 * onResume and onPause.
 */
package com.zenrimex.core.ui.components

import androidx.lifecycle.ViewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.devices.ZenrimexConsumerDevice
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.HelperClass
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MCSoundViewModel(
    val mcSound: MCSound
) : ViewModel() {
    private val dataChannelEvent = object: PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            // audio command group, volume reply
            if (data[0] == 2.toByte() && data[1] == 6.toByte()) {
                CoroutineScope(Dispatchers.Main).launch {
                    var vol = HelperClass.byte2float(data.array(), 2)
                    if (vol.isNaN()) {
                        vol = 1.0f
                    }
                    mcSound.volume = vol
                }
            }
        }
    }

    fun onResume() {
        // The listener is added before the request goes out, so the reply is not missed for lack
        // of a listener.
        MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)
        mcSound.sendGetVolumeCmd()
    }

    fun onPause() {
        MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
    }

    val consumerDevice = ZenrimexConsumerDevice()

}
