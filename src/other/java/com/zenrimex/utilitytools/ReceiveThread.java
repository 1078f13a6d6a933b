/*
 * Runs alongside a VideoProjectorService projection session, reading each message from the
 * service's static session connection into one reused 1024-byte buffer. Kind 2 broadcasts the
 * playback position and duration on the "com.zenrimex.Videoprojector" action, and kind 4 ends the
 * session through the service.
 */
package com.zenrimex.utilitytools;

import android.content.Intent;
import android.util.Log;

import common.utils.codec.ByteCodec;

import com.zenrimex.network.ActiveConnection;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Reads session messages; the first byte picks the kind. A read timeout is retried; any other I/O
 * error ends the thread.
 */
public final class ReceiveThread extends Thread{
    final VideoProjectorService service;
    ReceiveThread(VideoProjectorService service) {
        this.service = service;
    }


    @Override
    public void run() {


        byte[] readBuffer = new byte[1024];
        Intent intent = new Intent("com.zenrimex.Videoprojector");


        ActiveConnection connection = VideoProjectorService.companion.getConnection();
        if (connection != null) {
            // Applies only to the connection present when the thread starts; a connection set
            // later keeps its own timeout.
            connection.setTimeout(0);
        }

        while (true) {
            try {
                // Looked up again on each round, so once onDestroy clears the connection the next
                // round returns.
                ActiveConnection conn = VideoProjectorService.companion.getConnection();
                if(conn!=null) {
                    conn.receive(readBuffer);
                } else {
                    return;
                }
                // Any other kind byte is ignored, and the loop reads the next message.
                switch (readBuffer[0]) {
                    case 2:

                        Log.e(VideoProjectorService.getTag(), "recv: PROJECTORACK_PTS");


                        // Bytes 1-4 hold the position and 5-12 the duration. The same intent is
                        // reused, so each broadcast carries the latest values.
                        intent.putExtra("UpdatePTS", ByteCodec.readInt(readBuffer, 1));
                        intent.putExtra("UpdateDuration", ByteCodec.readLong(readBuffer, 5));


                        service.sendBroadcast(intent);
                        break;
                    case 4:
                        Log.e(VideoProjectorService.getTag(), "recv: PROJECTORACK_SESSIONFINISHED");


                        // The loop goes on after this; it ends only when the connection is cleared
                        // or a read fails with something other than a timeout.
                        VideoProjectorService.stopProjection(service);
                }
            } catch (IOException e) {

                e.printStackTrace();

                if (e instanceof SocketTimeoutException) {
                    continue;
                } else {
                    return;
                }

            }
        }

    }


}
