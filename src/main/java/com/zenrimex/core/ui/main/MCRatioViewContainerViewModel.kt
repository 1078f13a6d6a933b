/*
 * Keeps an editable list of layout pages alongside a backup list loaded from the same source, so
 * isChangeMade can detect unsaved edits by comparing the two. setLayoutPath fills both lists,
 * either from the layout file or with one new page each. It then starts an IO coroutine that
 * applies devices and registers a data-channel listener. That listener decodes vibration messages
 * and passes them to onVibrate. onStart must run to load the vibration preference, and onStop
 * cancels the coroutine and removes the listener.
 */
package com.zenrimex.core.ui.main

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.controls.LayoutParser
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.components.MComponent
import com.zenrimex.devices.DeviceManagement
import com.zenrimex.network.PeerConnectionClient
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MCRatioViewContainerViewModel : ViewModel() {
    var pageList = mutableStateListOf<MCRatioLayoutPage>()
    var layoutPath: String? = null
    private val pageListBackUp = mutableStateListOf<MCRatioLayoutPage>()
    var enableVibration = true
    private var registration: Job? = null

    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            // Vibration request: [4, 1, playerId, smallMotor, largeMotor]
            if (data[0] == 4.toByte() && data[1] == 1.toByte() &&
                enableVibration && data.remaining() == 5
            ) {
                // Masking with 0xFF turns the signed byte into 0–255, so a byte of -1 becomes 255
                // rather than -1.
                val playerId = data[2].toInt() and 0xFF
                val smallMotor = data[3].toInt() and 0xFF
                val largeMotor = data[4].toInt() and 0xFF
                onVibrate(playerId, smallMotor, largeMotor)
            }
        }
    }

    /**
     * Compares by position with equals, so the same pages in a different order also count as a
     * change.
     */
    val isChangeMade: Boolean
        get() {
            if (pageList.size != pageListBackUp.size) return true
            pageList.forEachIndexed { ind, page ->
                if (pageListBackUp[ind] != page)
                    return true
            }
            return false
        }

    fun updateBackup(context: Context, path: String) {
        pageListBackUp.clear()
        // Only the backup is reloaded, so after a save this makes the current pageList the new
        // baseline.
        val list = LayoutParser.getMCPageList(context, path, DeviceManagement())
        pageListBackUp.addAll(list)
    }

    fun onVibrate(playerId: Int, smallMotor: Int, largeMotor: Int) {
        // Each raw value is scaled by 1.4 and capped, so a raw 100 becomes 140 and a raw 200
        // becomes 255.
        val smallIntensity = scaleMotorIntensity(smallMotor)
        val largeIntensity = scaleMotorIntensity(largeMotor)
        // The stronger motor sets the amplitude. The duration is 40 ms when the large motor is at
        // least as strong, otherwise 30 ms.
        val dominantMotor = max(smallIntensity, largeIntensity)

        MComponent.vibrator?.let { vibrator ->
            if (dominantMotor == 0) {
                // A message with both motors at zero stops any vibration that is still running.
                vibrator.cancel()
            } else {
                // VibrationEffect with an amplitude needs API 26. Older devices get a fixed 35 ms
                // pulse with no intensity control.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val effect = VibrationEffect.createOneShot(
                        if (largeIntensity >= smallIntensity) 40L else 30L,
                        dominantMotor,
                    )
                    vibrator.vibrate(effect)
                } else {
                    vibrator.vibrate(35)
                }
            }
        }
    }

    private fun scaleMotorIntensity(motor: Int): Int {
        // Capped at 255, the upper limit VibrationEffect accepts for an amplitude.
        return (motor.and(0xFF) * 1.4f).roundToInt().coerceIn(0, 255)
    }

    fun setLayoutPath(context: Context, path: String?) {
        layoutPath = path
        val deviceManagement = DeviceManagement()
        if (path != null) {
            pageList.clear()
            pageList.addAll(LayoutParser.getMCPageList(context, path, deviceManagement))
            pageListBackUp.clear()
            // The layout is parsed a second time rather than copying pageList, so the backup is
            // filled by its own parse.
            pageListBackUp.addAll(LayoutParser.getMCPageList(context, path, deviceManagement))
        } else {
            val newPage = MCRatioLayoutPage()
            pageList.clear()
            pageList.add(newPage)
            pageListBackUp.clear()
            val newPageBackUp = MCRatioLayoutPage()
            pageListBackUp.add(newPageBackUp)
        }
        // The job is kept so that onStop can cancel it before it adds the listener.
        registration = CoroutineScope(Dispatchers.IO).launch {
            try {
                deviceManagement.applyDevices { }
            } catch (e: IOException) {
                // A failure here is only logged, and registering the listener is still attempted.
                e.printStackTrace()
            }
            // The listener is added only while the peer is authenticated; otherwise vibration
            // messages are not received. Not after onStop, which cancels this registration.
            synchronized(this@MCRatioViewContainerViewModel) {
                if (isActive && MoApplication.peerConnectionClient?.isAuthenticated == true)
                    MoApplication.peerConnectionClient?.addDataChannelEvent(dataChannelEvent)
            }

        }
    }

    fun onStart(context: Context) {
        // Guarantees there is at least one page to show, with a matching one-page backup.
        if (pageList.isEmpty()) {
            val newPage = MCRatioLayoutPage()
            pageList.clear()
            pageList.add(newPage)
            pageListBackUp.clear()
            val newPageBackUp = MCRatioLayoutPage()
            pageListBackUp.add(newPageBackUp)
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Read on every start, so a setting changed elsewhere applies when the screen returns. The
        // default is true.
        enableVibration = preferences.getBoolean("enable_controller_vibration", true)
    }

    fun onStop() {
        // Uses the same lock as the registration block, so the cancel-then-remove sequence cannot
        // interleave with an add.
        synchronized(this) {
            registration?.cancel()
            MoApplication.peerConnectionClient?.removeDataChannelEvent(dataChannelEvent)
        }
    }
}
