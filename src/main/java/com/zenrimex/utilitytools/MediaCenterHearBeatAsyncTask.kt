/*
 * Keeps a UDP heartbeat with the media server on a background thread and reports when the link is
 * lost. A second socket on port 28457 is aimed at the host of the application's shared UDP
 * connection. It sends a one-byte heartbeat whenever none has been received for more than a
 * second, and it stops once no heartbeat has arrived for over ten seconds. The Boolean result
 * means "connection lost". On the main thread that result turns into a toast and a listener
 * callback, and the socket is cleaned up whether the task finishes or is cancelled.
 */
package com.zenrimex.utilitytools

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import android.widget.Toast
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.network.NetworkUDP
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException

class MediaCenterHearBeatAsyncTask(private val heartBeatListener: HeartBeatListener?) : AsyncTask<Void, Void, Boolean>() {
    /**
     * needQuit is polled from the background loop, while context and onLostConnection are used
     * only from onPostExecute on the main thread.
     */
    interface HeartBeatListener {
        fun needQuit(): Boolean
        fun onLostConnection()
        val context: Context?
    }

    private var heartBeatUDP: NetworkUDP? = null

    override fun doInBackground(vararg params: Void?): Boolean {
        val serverUDP = MoApplication.udp
        // Without a shared connection there is no host to ping, so the task reports a lost
        // connection at once.
        if (serverUDP == null) {
            return true
        }
        try {
            // If binding fails, there is no socket to watch, so this counts as a lost connection.
            heartBeatUDP = NetworkUDP(28457).also { it.connectedHost = serverUDP.connectedHost }
        }catch (e: SocketException){
            e.printStackTrace()
            return true
        }


        val sendData = byteArrayOf(HEART_BEAT)
        val receiveData = ByteArray(1)
        var lasttime = System.currentTimeMillis()
        // This stays true unless the loop ends at the listener's request, so both ten-second
        // breaks report a lost connection.
        var lostConnection = true
        while (true) {
            // A null listener also ends the loop, and the task returns false so no lost-connection
            // handling runs.
            if (heartBeatListener == null || heartBeatListener.needQuit()) {
                lostConnection = false
                break
            }
            try {
                // send a heart beat once nothing was received for a second
                if (System.currentTimeMillis() - lasttime > 1000){
                    heartBeatUDP?.send(sendData)
                }
                heartBeatUDP?.receiveAsClient(receiveData)
                if (receiveData[0] == HEART_BEAT) {
                    lasttime = System.currentTimeMillis()
                    Log.e(TAG, "doInBackground: received heart beat")
                }
            } catch (e: SocketTimeoutException) {
                // The ten-second limit is checked only when a receive throws. For example, with
                // the last heartbeat at t=0, a timeout at t=10001 ms ends the loop.
                if (System.currentTimeMillis() - lasttime > 10000) {
                    break
                }
                e.printStackTrace()
            }catch (e : IOException){
                if (System.currentTimeMillis() - lasttime > 10000) {
                    break
                }
                e.printStackTrace()
            }

        }
        Log.e(
                TAG,
                "HeartBeatAsyncTask doInBackground: exit "
        )
        return lostConnection
    }

    override fun onPostExecute(aBoolean: Boolean?) {
        super.onPostExecute(aBoolean)
        heartBeatUDP?.cleanUp()
        // A null result returns without notifying anyone, after the socket has already been
        // cleaned up.
        aBoolean ?: return
        if (aBoolean) {
            // With no context, neither the toast nor onLostConnection happens.
            val context = heartBeatListener?.context ?: return
            Toast.makeText(context, R.string.lostconnection, Toast.LENGTH_SHORT)
                    .show()
            heartBeatListener.onLostConnection()
        }
    }

    override fun onCancelled(aBoolean: Boolean?) {
        super.onCancelled(aBoolean)
        // AsyncTask does not call onPostExecute after cancellation, so the socket must be released
        // here too.
        heartBeatUDP?.cleanUp()
    }

    companion object {
        private const val TAG = "heart"
        const val HEART_BEAT = 0xff.toByte()
    }
}
