/*
 * Adapts the projector service to the heartbeat task's listener, giving the task the service as
 * context, its quit flag, and projection shutdown when the connection drops.
 */
package com.zenrimex.core.ui.projector

import android.content.Context
import com.zenrimex.utilitytools.MediaCenterHearBeatAsyncTask

class HeartBeatCallback @Suppress("DEPRECATION") constructor(
   private val service: VideoProjectorService
) :
    MediaCenterHearBeatAsyncTask.HeartBeatListener {
   override val context: Context
      get() = service

   override fun onLostConnection() {
      service.stopProjection()
   }

   override fun needQuit(): Boolean {
      return service.needQuit
   }
}
