/*
 * Runs the playback control screen for a video that VideoProjectorService is projecting. onCreate
 * builds the layout, registers a ProgressReceiver for broadcasts carrying duration, play position
 * and session end, and wires up the buttons. Play, pause and seek send short byte commands over
 * the service's shared connection, each on a new thread. Previous, forward and rewind go through
 * the HidOutput controller instead. Stop runs an AsyncTask that stops the service and then closes
 * the screen. The receiver writes duration, and later position updates read it to scale the seek
 * bar.
 */
package com.zenrimex.utilitytools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar

import androidx.databinding.DataBindingUtil

import common.base.input.HidOutput
import common.base.util.ByteCodec

import com.zenrimex.core.BaseActivity
import com.zenrimex.core.DrawableRes
import com.zenrimex.core.LayoutIds
import com.zenrimex.core.StyleIds
import com.zenrimex.core.databinding.ActivityVideoProjectorBinding
import com.zenrimex.network.ConnectionMaintainService

import java.lang.ref.WeakReference

class VideoProjectActivity : BaseActivity() {
    var binding : ActivityVideoProjectorBinding? = null
        private set
    private var receiver : ProgressReceiver?=null
    /**
     * Holds the last duration from a broadcast, in the units that UpdatePTS also uses; stays 0
     * until the first UpdateDuration arrives.
     */
    private var duration = 0
    private val controller = HidOutput()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(StyleIds.AppTheme_MinimalBar)
        super.onCreate(savedInstanceState)

        // Every later binding!! in onCreate depends on this assignment having run first.
        binding = DataBindingUtil.setContentView<ActivityVideoProjectorBinding>(this, LayoutIds.activity_video_projector).apply {
            setLifecycleOwner(this@VideoProjectActivity)
        }

        binding!!.toolbar.let {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(DrawableRes.ic_arrow_back)
        }

        receiver = ProgressReceiver(this)
        // Registers on the activity's context with this action only; onDestroy unregisters the
        // same instance.
        receiver?.register("com.zenrimex.Videoprojector")
        if(ConnectionMaintainService.shouldShowAds())
            binding!!.adView.also { setBottomBarActions(it) }

        binding!!.progressBar.setOnSeekBarChangeListener(ProgressSeekListener())

        binding!!.thumbnail.setImageDrawable(VideoProjectorService.thumbnail)
        // Drops everything up to and including the last '/', so "a/b/c.mp4" shows as "c.mp4".
        // With no '/', lastIndexOf gives -1 and the whole path is kept.
        binding!!.filename.text = VideoProjectorService.currentFilePath.let { path ->
            val index = path.lastIndexOf('/')
            path.substring(index + 1)
        }

        binding!!.playButton.setOnClickListener { onPlayClick(it) }
        binding!!.pauseButton.setOnClickListener { onPauseClick(it) }
        binding!!.stopButton.setOnClickListener { onStopClick(it) }
        binding!!.backButton.setOnClickListener { onPrevClick(it) }
        binding!!.forwardButton.setOnClickListener { onForwardClick(it) }
        binding!!.rewindButton.setOnClickListener { onRewindClick(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes the screen on the toolbar's up arrow, then still passes the item to the
            // superclass.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }


    private class ProgressSeekListener : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // The fromUser check stops progress set by onReceive from being sent back to the
            // connection as a seek.
            if (VideoProjectorService.connection != null && fromUser) {
                // Starts a separate thread for every change, so dragging the bar can send many
                // seek commands in a row.
                Thread(Runnable { sendSeekCommand(progress) }).start()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

        companion object {

            private fun sendSeekCommand(progress: Int) {
                // Seek packet is [0, 1] plus a 4-byte int, 6 bytes in all; play and pause use [0,
                // 2] and [0, 3] with no payload.
                val temp = ByteArray(6)
                temp[0] = 0
                temp[1] = 1
                // the seek position follows the two command bytes
                ByteCodec.writeInt(progress, temp, 2)
                VideoProjectorService.connection?.send(temp)
            }
        }
    }

    private class StopServiceTask(activity: VideoProjectActivity) : AsyncTask<Void, Void, Boolean>() {

        /**
         * A weak reference lets the activity be collected while the task is still running.
         */
        private var activityRef: WeakReference<VideoProjectActivity> = WeakReference(activity)

        override fun doInBackground(vararg params: Void): Boolean? {
            // If the activity is already gone, returns false and does not stop the service.
            with(activityRef.get() ?: return false) {
                stopService(Intent(this, VideoProjectorService::class.java))
            }
            // A successful stop returns null; onPostExecute ignores the result and only finishes a
            // screen that still exists.
            return null
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            activityRef.get()?.finish()
        }

    }

    inner class ProgressReceiver(private var context: Context) : BroadcastReceiver() {
        /**
         * Set to this in init, so register passes this same object to registerReceiver.
         */
        private var receiver: ProgressReceiver? = null

        init {
            receiver = this
        }

        fun register(action: String) {
            val mIntentFilter = IntentFilter()
            mIntentFilter.addAction(action)
            context.registerReceiver(receiver, mIntentFilter)
        }

        override fun onReceive(context: Context, intent: Intent) {
            // -1 marks a missing extra, so a real value of exactly -1 would also be ignored.
            val updatedDuration = intent.getIntExtra("UpdateDuration", -1)
            if(updatedDuration != -1) {
                this@VideoProjectActivity.duration = updatedDuration
                binding?.duration?.text = ByteCodec.formatTime(updatedDuration)
            }
            val updatedPTS = intent.getFloatExtra("UpdatePTS", -1f)
            if(updatedPTS != -1f) {
                // duration starts at 0 and stays 0 until an UpdateDuration broadcast arrives; until
                // then the bar is left as it is. Example: a PTS of 30 with a duration of 120 gives 25.
                if (duration > 0) binding?.progressBar?.progress = (updatedPTS / duration * 100).toInt()
                // The position is cut to a whole int before formatting, so 30.9 displays as 30.
                binding?.playPosition?.text = ByteCodec.formatTime(updatedPTS.toInt())
            }
            // Any SessionFinished value other than -1 closes the screen, whatever the value is.
            if(intent.getIntExtra("SessionFinished", -1) != -1) {
                this@VideoProjectActivity.finish()
            }
        }
    }
    //region Click Events

    companion object {

        private fun VideoProjectActivity.onStopClick(view: View) {
            // Stopping runs off the UI thread, and the screen closes only after the task finishes.
            StopServiceTask(this).execute()
        }

        private fun VideoProjectActivity.onPlayClick(view: View) {
            // The null check is made here on the UI thread, and sendPlayCommand reads the
            // connection again with ?., so the send is skipped if the connection becomes null in
            // between.
            val session = VideoProjectorService.connection
            if (session != null) {
                Thread(Runnable { sendPlayCommand() }).start()
            }
        }


        private fun VideoProjectActivity.onPauseClick(view: View) {
            val session = VideoProjectorService.connection
            if (session != null)
                Thread(Runnable { sendPauseCommand() }).start()
        }


        private fun VideoProjectActivity.onPrevClick(view: View) {
            // Unlike play and pause, this call runs directly on the UI thread.
            controller.previous()
        }


        private fun VideoProjectActivity.onForwardClick(view: View) {
            // press and release
            with(controller) {
                // Each click sends a true then a false, with no delay between them.
                forward(true)
                forward(false)
            }
        }

        private fun VideoProjectActivity.onRewindClick(view: View) {
            // press and release
            with(controller) {
                rewind(true)
                rewind(false)
            }
        }

        private fun sendPlayCommand() {
            val temp = ByteArray(2)
            temp[0] = 0
            temp[1] = 2
            VideoProjectorService.connection?.send(temp)
        }

        private fun sendPauseCommand() {
            val temp = ByteArray(2)
            temp[0] = 0
            temp[1] = 3
            VideoProjectorService.connection?.send(temp)
        }

    }
    //endregion
}
