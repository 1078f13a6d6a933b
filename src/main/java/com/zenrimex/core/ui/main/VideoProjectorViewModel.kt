/*
 * Holds what the projector screen draws (preview image, title, duration and playback position) and
 * keeps duration and position current from broadcasts. init must run first: it registers the
 * receiver and reads the preview and file path from VideoProjectorService. cleanUp later
 * unregisters that receiver. A broadcast that carries a session-finished flag closes the hosting
 * activity.
 */
package com.zenrimex.core.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.projector.VideoProjectorService
import com.zenrimex.core.ui.projector.drawableToImageBitmap
import com.zenrimex.devices.ZenrimexConsumerDevice

class VideoProjectorViewModel : ViewModel() {
    private lateinit var videoProjectorReceiver: VideoProjectorReceiver

    /**
     * These are Compose snapshot state, so composables that read them recompose when they change.
     */
    var preview by mutableStateOf<ImageBitmap?>(null)
    var title by mutableStateOf("video title")
    var duration by mutableIntStateOf(0)
    var pts by mutableFloatStateOf(0f)

    val consumerDevice = ZenrimexConsumerDevice()

    fun init(context: Context) {
        videoProjectorReceiver = VideoProjectorReceiver(context)
        videoProjectorReceiver.registerAction("com.zenrimex.Videoprojector")

        preview = VideoProjectorService.getVideoPreview()?.let { drawableToImageBitmap(it) }
        // Keeps the text after the last '/'. For "a/b/clip.mp4" this gives "clip.mp4". With no
        // '/', lastIndexOf returns -1, so the whole path is kept.
        title = VideoProjectorService.m_ftpvideofilepath.run {
            substring(lastIndexOf('/') + 1)
        }
    }

    /**
     * Needs init to have run first, or the lateinit receiver throws.
     */
    fun cleanUp(context: Context) {
        context.unregisterReceiver(videoProjectorReceiver)
    }

    inner class VideoProjectorReceiver(private val m_context: Context) : BroadcastReceiver() {

        @Suppress("DEPRECATION")
        fun registerAction(action: String) {
            val actionfilter = IntentFilter()
            actionfilter.addAction(action)
            // On API 33 and later the receiver is not exported, so only broadcasts from this app
            // reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                m_context.registerReceiver(
                    receiver,
                    actionfilter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                m_context.registerReceiver(receiver, actionfilter)
            }
        }

        /**
         * This is set when the object is constructed, so it is ready before registerAction is
         * called.
         */
        private val receiver = this

        override fun onReceive(context: Context, intent: Intent) {
            // -1 means the extra is absent, and then the previous duration is kept.
            val newDuration = intent.getIntExtra("UpdateDuration", -1)
            if (newDuration != -1) {
                duration = newDuration
            }
            val newPTS = intent.getFloatExtra("UpdatePTS", -1F)
            pts = newPTS
            if (intent.getIntExtra("SessionFinished", -1) != -1) {
                context.getActivity()?.finish()
            }
        }
    }
}
