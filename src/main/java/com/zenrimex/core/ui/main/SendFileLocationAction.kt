/*
 * Closes the dropdown menu and sends the file's location to the peer over the MBus channel, as a
 * two-byte header followed by the path encoded as null-terminated UTF-16LE.
 */
package com.zenrimex.core.ui.main

import androidx.compose.runtime.MutableState
import com.zenrimex.core.MoApplication
import com.zenrimex.core.ui.mycomputer.MFileInfo
import com.zenrimex.utilities.StringEx
import java.io.IOException

class SendFileLocationAction(
    private val showDropDownMenu: MutableState<Boolean>,
    private val viewModel: FileExplorerScreenViewModel,
    private val file: MFileInfo
) : () -> Unit {

    override fun invoke() {
        showDropDownMenu.value = false
        try {
            val filePath = viewModel.getFileLocation(file)
            val filePathBytes = StringEx.getUTF16LEBytesWithNullTerminated(filePath)
            // two header bytes followed by the null-terminated UTF-16LE path
            val sendMessage = ByteArray(2 + filePathBytes.size)
            sendMessage[0] = 6
            sendMessage[1] = 3
            System.arraycopy(filePathBytes, 0, sendMessage, 2, filePathBytes.size)
            // When no peer connection client is set, the safe call skips sending and the message
            // is dropped without notice.
            MoApplication.peerConnectionClient?.sendToMBusChannel(sendMessage)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
