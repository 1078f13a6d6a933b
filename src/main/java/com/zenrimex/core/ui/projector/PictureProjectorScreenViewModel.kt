/*
 * Projects pictures from this device onto the connected host over the peer connection's MBus
 * channel. launchPictureProjector registers dataChannelEvent and sends a launch request, and the
 * host's replies, tagged 10, move the state to launched or stopped. Once the projector is
 * launched, projectImage uploads a file through MUploader to the host's picture folder or its temp
 * folder. The upload listener then calls displayPictureOnHost with the file's final path. The
 * Compose-backed properties show progress and launch state, and every callback writes them through
 * Dispatchers.Main.
 */
package com.zenrimex.core.ui.projector

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.mycomputer.MUploader
import com.zenrimex.network.PeerConnectionClient
import com.zenrimex.utilities.ByteArrayEx.Companion.toByteArrayLE
import com.zenrimex.utilities.StringEx.Companion.getUTF16LEBytesWithNullTerminated
import com.zenrimex.utilitytools.HostFileExplorer
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PictureProjectorScreenViewModel : ViewModel() {
    private val showProgressBarState = mutableStateOf(false)
    var showProgressBar
        get() = showProgressBarState.value
        set(value) {
            showProgressBarState.value = value
        }

    /**
     * Starts at -1 before any upload reports. onProgress sets it to the uploaded fraction, so 512
     * of 2048 bytes gives 0.25.
     */
    private val progressState = mutableFloatStateOf(-1F)
    var progress: Float
        get() = progressState.floatValue
        set(value) {
            progressState.floatValue = value
        }

    private val isProjectorLaunchedState = mutableStateOf(false)
    var isProjectorLaunched
        get() = isProjectorLaunchedState.value
        set(value) {
            isProjectorLaunchedState.value = value
        }

    /**
     * Set to the app data folder plus "\temp" by launchPictureProjector. While it is null, uploads
     * that are not saved have no target and return early.
     */
    private var picTempPathInHost: String? = null

    private val dataChannelEvent = object : PeerConnectionClient.DataChannelEvent {
        override fun onDisconnected() {
            super.onDisconnected()
        }

        override fun onMessage(data: ByteBuffer) {
            val currentPeerConnectionClient = MoApplication.peerConnectionClient
            // Only host messages whose first byte is 10 are handled, and the second byte selects
            // the step. Any other message is ignored.
            if (currentPeerConnectionClient != null && data[0] == 10.toByte()) {

                val message = data[1]
                if (message == 0.toByte()) {
                    // Reply with message type 0 and a size field of 2
                    val typeBytes = ByteArray(2)
                    0.toUShort().toByteArrayLE(typeBytes)
                    val sizeBytes = ByteArray(4)
                    toByteArrayLE(2, sizeBytes)

                    // After the two request bytes come the 2-byte type, the 4-byte size and then
                    // two payload bytes, 1 and MDC_FUNCTIONS_IMAGE. The size of 2 counts those two
                    // payload bytes.
                    currentPeerConnectionClient.sendToMBusChannel(
                        byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + typeBytes + sizeBytes +
                            byteArrayOf(1, ProjectorActivity.MDC_FUNCTIONS_IMAGE)
                    )
                } else if (message == 2.toByte()) {
                    // State changes here are posted to the main dispatcher rather than made on the
                    // thread that delivered the message.
                    CoroutineScope(Dispatchers.Main).launch {
                        showProgressBar = false
                        isProjectorLaunched = true
                    }
                }
                else if (message == 3.toByte()) {
                    // The event unregisters itself, so later host messages are ignored until
                    // launchPictureProjector adds it again.
                    MoApplication.peerConnectionClient?.removeDataChannelEvent(this)
                    CoroutineScope(Dispatchers.Main).launch {
                        isProjectorLaunched = false
                    }
                }
            }
        }
    }

    /**
     * Every upload started by projectImage is appended here. The listener searches this list to
     * map an upload's source or ID back to its context.
     */
    val uploadContextList = arrayListOf<MUploader.UploadContext>()

    private val uploadFileStatusListener = object : MUploader.UploadFileStatusListener {

        override fun onIdenticalFileFound(
            sourcePath: String,
            targetFolderPath: String,
            finalPath: String
        ) {
            // No upload ID is reported here, so the context is matched by source path and target
            // folder. The existing file at finalPath is then displayed.
            uploadContextList
                .firstOrNull { it.filePath == sourcePath && it.targetFolderPath == targetFolderPath }
                ?.let {
                    displayPictureOnHost(finalPath)
                }

            CoroutineScope(Dispatchers.Main).launch {
                showProgressBar = false
            }
        }

        // Displays the matched context's finalPath. The progress bar is hidden even when no
        // context matches.
        override fun onSuccess(uploadID: ULong) {
            uploadContextList.firstOrNull {
                it.uploadID == uploadID
            }?.let {
                displayPictureOnHost(it.finalPath)
            }
            CoroutineScope(Dispatchers.Main).launch {
                showProgressBar = false
            }
        }

        override fun onProgress(uploadID: ULong, uploadedSize: Long, totalSize: Long) {
            CoroutineScope(Dispatchers.Main).launch {
                progress = (uploadedSize.toDouble() / totalSize).toFloat()
            }
        }

        override fun onFailed(sourcePath: String, targetFolderPath: String) {
            CoroutineScope(Dispatchers.Main).launch {
                showProgressBar = false
            }
        }
    }

    private fun launchPictureProjector(
        activity: ComponentActivity, snackBarHostState: SnackbarHostState
    ) {
        showProgressBar = true
        val currentPeerConnectionClient = MoApplication.peerConnectionClient
        // When the host is reachable but cannot project over RTC, the snackbar stays until
        // dismissed, because showSnackbar suspends until then, and then the activity finishes.
        // Execution still continues below, where a null client makes the add and send calls do
        // nothing.
        if (MoApplication.isConnectedToServer && (currentPeerConnectionClient == null || !currentPeerConnectionClient.hostCanProjectInRTC())
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                snackBarHostState
                    .showSnackbar(
                        message = activity.getString(R.string.update_host_to_use),
                        withDismissAction = true,
                        duration = SnackbarDuration.Indefinite,
                    )

                activity.finish()
            }
        }
        // The listener is registered and the launch request sent only when the host reported an
        // app data folder.
        MoApplication.knownFoldersInHost?.let { knownFolders ->
            knownFolders[HostFileExplorer.KnownFolder.KNOWN_FOLDER_APP_DATA]?.let {
                picTempPathInHost = "${it}\\temp"

                // The listener is added before the launch request, so the host's replies 0 and 2
                // are received.
                currentPeerConnectionClient?.addDataChannelEvent(dataChannelEvent)

                val msgBytes = byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_LAUNCH)
                currentPeerConnectionClient?.sendToMBusChannel(msgBytes)
            }
        }

    }

    fun displayPictureOnHost(path: String) {
        // Sends nothing when there is no peer connection.
        val currentPeerConnectionClient = MoApplication.peerConnectionClient ?: return
        // Message type 3, followed by the payload length and the UTF-16LE path
        val typeBytes = ByteArray(2)
        3.toUShort().toByteArrayLE(typeBytes)
        val pathBytes = path.getUTF16LEBytesWithNullTerminated()
        val sizeBytes = ByteArray(4)
        // The size is the encoded path's byte count including its terminator. For example, a
        // 4-character path gives 5 units of 2 bytes each, so the size is 10.
        toByteArrayLE(pathBytes.size, sizeBytes)
        val msgBytes = byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_CMD) + typeBytes + sizeBytes + pathBytes
        currentPeerConnectionClient.sendToMBusChannel(msgBytes)
    }

    fun needShowPlayStorePermissionLostBanner(context: Context): Boolean {
        val dataStore = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns true until neverShowPlayStorePermissionLostBanner has stored the flag under this
        // key.
        return !dataStore.getBoolean("never_show_play_store_permission_lost_banner", false)
    }

    fun neverShowPlayStorePermissionLostBanner(context: Context) {
        val dataStore = PreferenceManager.getDefaultSharedPreferences(context)
        with (dataStore.edit()) {
            putBoolean("never_show_play_store_permission_lost_banner", true)
            apply()
        }
    }

    fun projectImage(
        context: Context,
        snackBarHostState: SnackbarHostState,
        fileUri: Uri,
        needSave: Boolean,
    ) {
        // If the projector is not launched yet, this call only starts the launch and uploads
        // nothing. The caller must call again once isProjectorLaunched is true.
        if (!isProjectorLaunched) {
            val activity = context.getActivity()
            if (activity != null) {
                showProgressBar = true
                launchPictureProjector(activity, snackBarHostState)
            }
        } else {
            // Saved pictures go to the host's picture folder, and others go to the temp folder. If
            // the chosen folder is unknown, the method returns before showing progress.
            val targetFolderPath = if (needSave) {
                MoApplication.knownFoldersInHost?.get(HostFileExplorer.KnownFolder.KNOWN_FOLDER_PICTURE)
            } else {
                picTempPathInHost
            }
            if (targetFolderPath == null)
                return

            showProgressBar = true

            // This overload passes the context and Uri with no file path, while the path overload
            // passes the reverse.
            val uploadContext = MUploader.UploadContext(
                false,
                context,
                fileUri,
                null,
                targetFolderPath,
                uploadFileStatusListener
            )
            uploadContextList.add(uploadContext)
            MoApplication.hostFileExplorer?.mUploader?.uploadFile(uploadContext)
        }
    }

    /**
     * Unlike the Uri overload, this one does not check isProjectorLaunched before uploading.
     */
    fun projectImage(
        filePath: String,
        needSave: Boolean,
    ) {
        val targetFolderPath = if (needSave) {
            MoApplication.knownFoldersInHost?.get(HostFileExplorer.KnownFolder.KNOWN_FOLDER_PICTURE)
        } else {
            // This return leaves the whole function, not just the expression.
            picTempPathInHost ?: return
        }

        if (targetFolderPath == null)
            return

        showProgressBar = true

        val uploadContext = MUploader.UploadContext(
            false,
            null,
            null,
            filePath,
            targetFolderPath,
            uploadFileStatusListener
        )
        uploadContextList.add(uploadContext)
        MoApplication.hostFileExplorer?.mUploader?.uploadFile(uploadContext)
    }

    fun onCreate(activity: ComponentActivity, snackBarHostState: SnackbarHostState) {
        launchPictureProjector(activity, snackBarHostState)
    }

    fun onDestroy() {
        // The stop request is sent on the IO dispatcher so that onDestroy does not wait for it.
        CoroutineScope(Dispatchers.IO).launch {
            MoApplication.peerConnectionClient?.sendToMBusChannel(byteArrayOf(PeerConnectionClient.RTC_RQ_PROJECT, PeerConnectionClient.RTC_RQ_PROJECT_STOP))
        }
    }
}
