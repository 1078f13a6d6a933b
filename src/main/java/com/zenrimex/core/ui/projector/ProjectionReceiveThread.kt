/*
 * Blocks in a loop on the shared media-center UDP link and acts on each packet's first byte: type
 * 2 is rebroadcast as a playback position and duration update, and type 4 ends the projection
 * through the service.
 */
package com.zenrimex.core.ui.projector

import android.content.Intent
import android.util.Log
import com.zenrimex.utilities.HelperClass
import java.io.IOException
import java.net.SocketTimeoutException

class ProjectionReceiveThread @Suppress("DEPRECATION") constructor(
   private val service: VideoProjectorService
) : Thread() {
   override fun run() {
      val recvBuf = ByteArray(1024)
      // One intent is reused for every update, so each packet overwrites the previous extras.
      val updateIntent = Intent("com.zenrimex.Videoprojector")
      VideoProjectorService.networkMediaCenterUDP?.setRecvTimeout(0)
      while (true) {
         try {
            VideoProjectorService.networkMediaCenterUDP?.receiveAsClient(recvBuf)
            if (recvBuf[0] == 2.toByte()) {
               Log.e(VideoProjectorService.TAG, "recv: PROJECTORACK_PTS")
               // The float starts at byte 1 and the int at byte 5 of the reused buffer.
               updateIntent.putExtra("UpdatePTS", HelperClass.byte2float(recvBuf, 1))
               updateIntent.putExtra("UpdateDuration", HelperClass.byteArrayToInt(recvBuf, 5))
               service.sendBroadcast(updateIntent)
            } else if (recvBuf[0] == 4.toByte()) {
               Log.e(VideoProjectorService.TAG, "recv: PROJECTORACK_SESSIONFINISHED")
               service.stopProjection()
            }
         } catch (e: IOException) {
            e.printStackTrace()
            // A timeout keeps the loop running, and any other I/O error ends the thread.
            if (e !is SocketTimeoutException) {
               break
            }
         }
      }
   }
}
