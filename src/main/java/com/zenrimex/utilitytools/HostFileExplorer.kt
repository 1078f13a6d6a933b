/*
 * Asks the connected peer for its known folder paths over the peer connection's message channel,
 * and owns the downloader and uploader used for transfers. getKnownFolderPath registers a data
 * channel handler, stores the listener and sends a request naming seven folder kinds. When the
 * matching reply arrives, the handler decodes it into a folder map, passes the map to the listener
 * and unregisters itself. cleanUp forwards to the downloader and uploader. statusNotify posts a
 * notification on the main thread, but only when permission to post notifications is granted.
 */
package com.zenrimex.utilitytools

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.mycomputer.MDownloader
import com.zenrimex.core.ui.mycomputer.MUploader
import com.zenrimex.network.PeerConnectionClient.DataChannelEvent
import com.zenrimex.utilities.ByteArrayEx
import java.nio.ByteBuffer
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HostFileExplorer(context: Context) {
    val context: Context

    var getKnownFolderPathListener: GetKnownFolderPathListener? = null

    private val getKnownFolderPathDataChannelEvent: DataChannelEvent = object : DataChannelEvent {
        override fun onMessage(data: ByteBuffer) {
            // A reply is recognised by its first two bytes being 11 and 6. Other messages are
            // ignored, and the handler stays registered until the reply arrives.
            if (data[0].toInt() == 11 && data[1].toInt() == 6) {
                getKnownFolderPathListener?.let { getKnownFolderPathListener ->
                    val retFolders = HashMap<KnownFolder, String>()
                    // After the two header bytes comes one count byte, then one entry per folder.
                    // Each entry is a type byte, a 4-byte byte length and that many bytes of
                    // UTF-16LE text. For example, count 1 at index 2, type at 3 and length 8 at
                    // 4..7 means the name occupies bytes 8..15, leaving currPt at 16.
                    var currPt = 2

                    val count = data.get(currPt++)
                    for (i in 0 until count) {
                        var folderName: String
                        val folderType = data.get(currPt++)
                        val stringLength =
                            ByteArrayEx.byteArrayToUInt(data.array(), currPt).toInt()

                        currPt += 4

                        folderName =
                            String(data.array(), currPt, stringLength, Charsets.UTF_16LE)
                        // The length counts bytes, not characters, so it advances the cursor
                        // directly.
                        currPt += stringLength

                        // An unknown type code yields null and its entry is dropped. A repeated
                        // type overwrites the earlier name.
                        val folderTypeEnum = KnownFolder.from(folderType)
                        folderTypeEnum?.let {
                            retFolders[it] = folderName
                        }
                    }
                    getKnownFolderPathListener.onGot(retFolders)
                }
                // The handler removes itself after the first matching reply, even when no listener
                // is set.
                MoApplication.peerConnectionClient?.removeDataChannelEvent(this)
            }
        }
    }



    /**
     * Each id is the byte sent on the wire in requests and read back as the type byte in replies.
     */
    enum class KnownFolder(val id: Byte) {
        KNOWN_FOLDER_APP_DATA(0),
        KNOWN_FOLDER_DESKTOP(1),
        KNOWN_FOLDER_PICTURE(2),
        KNOWN_FOLDER_DOCUMENT(3),
        KNOWN_FOLDER_DOWNLOAD(4),
        KNOWN_FOLDER_MUSIC(5),
        KNOWN_FOLDER_VIDEO(6);
        companion object {
            infix fun from(findValue: Byte): KnownFolder? = entries.firstOrNull { it.id == findValue }
        }
    }

    interface GetKnownFolderPathListener {
        fun onGot(folders: HashMap<KnownFolder, String>)
    }

    fun getKnownFolderPath(listener: GetKnownFolderPathListener) {
        Log.e("ds", "GetKnownFolderPathListener begin")
        MoApplication.peerConnectionClient?.addDataChannelEvent(getKnownFolderPathDataChannelEvent)

        getKnownFolderPathListener = listener

        // The request holds bytes 6 and 7, then a 2-byte count of 7 at offset 2, then the seven
        // folder ids at offsets 4..10.
        val sendData = ByteArray(11)
        sendData[0] = 6
        sendData[1] = 7

        ByteArrayEx.toByteArray(7.toUShort(), sendData, 2)
        sendData[4] = KnownFolder.KNOWN_FOLDER_APP_DATA.id
        sendData[5] = KnownFolder.KNOWN_FOLDER_DESKTOP.id
        sendData[6] = KnownFolder.KNOWN_FOLDER_DOCUMENT.id
        sendData[7] = KnownFolder.KNOWN_FOLDER_DOWNLOAD.id
        sendData[8] = KnownFolder.KNOWN_FOLDER_MUSIC.id
        sendData[9] = KnownFolder.KNOWN_FOLDER_PICTURE.id
        sendData[10] = KnownFolder.KNOWN_FOLDER_VIDEO.id

        MoApplication.peerConnectionClient?.sendToMBusChannel(sendData)
    }

    fun cleanUp() {
        mDownloader.cleanUp()
        mUploader.cleanUp()
    }

    /**
     * The downloader and uploader read the constructor parameter rather than the context property,
     * so they don't depend on the init block below having run first.
     */
    val mDownloader = MDownloader(context.applicationContext)

    val mUploader = MUploader(context.applicationContext)

    init {
        this.context = context
    }

    companion object {
        /**
         * The upload id is narrowed to Int to serve as the notification id, so repeated calls with
         * the same id update one notification. Without permission, nothing is posted.
         */
        fun statusNotify(context: Context, uploadID: ULong, notification: NotificationCompat.Builder) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                CoroutineScope(Dispatchers.Main).launch {
                    with(NotificationManagerCompat.from(context)) {
                        notify(uploadID.toInt(), notification.build())
                    }
                }
            }
        }
    }

}
