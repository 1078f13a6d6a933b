/*
 * Fetches a credential through the shared HTTP client and sends it to the peer as one binary frame
 * on the MBus channel. Progress and failure are both reported through connectionEvent, and an
 * expired login also shows a toast.
 */
package com.zenrimex.network

import android.util.Log
import android.widget.Toast
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.data.model.ConnectState
import com.zenrimex.core.data.model.Credential
import com.zenrimex.utilities.HelperClass
import com.zenrimex.utilities.HttpClient
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun PeerConnectionClient.applyCredential() {
    try {
        val credential: Credential =
            MoApplication.httpClient.applyCredential()
        Log.e("ds", "applied credential " + credential.id + ", " + credential.userId)

        // send credential to server
        isAuthenticated = false
        connectionEvent.onStatusChanged(context, ConnectState.SendCredential)

        // The frame has a 14-byte fixed header: two marker bytes, userId at offset 2, id at offset
        // 6, and the code's byte length at offset 10. The code bytes follow it.
        var buffer = ByteArray(14)

        buffer[0] = 4
        buffer[1] = 3

        HelperClass.intToByteArray(credential.userId, buffer, 2)
        HelperClass.intToByteArray(credential.id, buffer, 6)

        val code = credential.code

        val asciiData = code.toByteArray(charset("US-ASCII"))
        HelperClass.intToByteArray(asciiData.size, buffer, 10)

        // Appending creates a new array of 14 plus the code length. For example, the code "abc"
        // gives a 17-byte frame with 3 written at offset 10.
        buffer += asciiData

        sendToMBusChannel(buffer)
    } catch (e: HttpClient.LoginExpiredException) {
        // Toast must run on the main thread, so it is posted there. The failure status below is
        // reported at once, without waiting for it.
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(context, R.string.login_expired, Toast.LENGTH_LONG)
                .show()
        }

        connectionEvent.onStatusChanged(
            context,
            ConnectState.ApplyCredentialFailed
        )
    } catch (ex: IOException) {
        // Any other I/O failure during the request is logged and reported the same way as an
        // expired login.
        ex.printStackTrace()
        connectionEvent.onStatusChanged(
            context,
            ConnectState.ApplyCredentialFailed
        )
    }
}
