/*
 * Renders the upload list in Jetpack Compose, with cards for running uploads
 * (`MUploader.UploadContext`) and cards for stored upload records (`UploadHistory`) grouped under
 * date headers. `UploadHistoryScreen` asks its view model for the first page when it enters
 * composition, and for another page each time the trailing list item is composed. Running cards
 * act on an upload through package-scoped broadcasts keyed by upload ID. History cards hand their
 * actions to callbacks, which `openUploadedFile` and `openOnPc` can serve. `openUploadedFile`
 * opens the local source behind a read-permission check, and `openOnPc` sends the remote path as a
 * byte message over the peer connection.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.ui.theme.techGlassPanel
import com.zenrimex.utilities.OpenFileSelector
import com.zenrimex.utilities.StringEx
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Card for one upload tracked in memory. While `isUploading()` is true it shows a progress bar
 * with pause or resume and cancel buttons; otherwise it shows only a remove button, whose deletion
 * is left entirely to the caller's `onRemoveClick`.
 */
@Composable
fun UploadingItem(
    uploadContext: MUploader.UploadContext,
    onRemoveClick: () -> Unit) {
    val ctx = LocalContext.current
    val scheme = MaterialTheme.colorScheme

    // The status is compared with the enum constants themselves, unlike `UploadHistoryItem`, which
    // compares `.value` strings. Only FAILED and CANCELED have their own label, so any other
    // status reads as uploading.
    val statusText = when (uploadContext.status) {
        UploadHistoryDatabaseHelper.Status.FAILED -> stringResource(R.string.upload_failed)
        UploadHistoryDatabaseHelper.Status.CANCELED -> stringResource(R.string.canceled)
        else -> stringResource(R.string.uploading)
    }
    // Colour follows the same three-way split as the label, so the pill's text and colour always
    // agree.
    val statusColor = when (uploadContext.status) {
        UploadHistoryDatabaseHelper.Status.FAILED -> scheme.error
        UploadHistoryDatabaseHelper.Status.CANCELED -> scheme.tertiary
        else -> scheme.secondary
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .techGlassPanel(cornerRadius = 16.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header: icon + filename + status, then path
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null file name becomes an empty string here and in the title, so the icon and
                // text still compose.
                FileTypeIcon(
                    fileName = uploadContext.fileName.orEmpty()
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = uploadContext.fileName.orEmpty(),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.SemiBold
                            ),
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        StatusPill(text = statusText, color = statusColor)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The remote folder path is cut with an ellipsis on a single line so long
                    // paths don't grow the card's height.
                    Text(
                        text = uploadContext.targetFolderPath,
                        color = scheme.onSurfaceVariant.copy(alpha = 0.7f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Progress or placeholder spacing
            if (uploadContext.isUploading()) {
                // Progress is a 0..1 fraction of sent bytes over total length; for example 512
                // sent of 2048 gives 0.25. When `fileLength` is null the divisor falls back to
                // 100.
                val progress = uploadContext.fileSendLen.toFloat() / (uploadContext.fileLength?.toFloat() ?: 100f)
                Spacer(Modifier.height(12.dp))
                StyledProgressBar(progress = progress)
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `toInt()` truncates, so a fraction of 0.257 is shown as 25%, not 26%.
                    Text(
                        text = "${(progress * 100).toInt()}%",
                        color = scheme.primary,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium)
                    )
                    // A missing total length is shown as zero bytes, while the sent count is
                    // always the live `fileSendLen`.
                    Text(
                        text = "${formatBytes(uploadContext.fileSendLen)} / ${formatBytes(uploadContext.fileLength ?: 0L)}",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            } else {
                // Without a progress block the card keeps a fixed gap, so finished and stopped
                // cards have a steady height.
                Spacer(Modifier.height(10.dp))
            }

            // Meta + actions row
            Spacer(Modifier.height(4.dp))
            // The row scrolls sideways so that the size label and up to three buttons stay
            // reachable on narrow widths instead of being squeezed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = formatBytes(uploadContext.fileLength ?: 0L),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.weight(1f))
                if (uploadContext.isUploading()) {
                    // `needPause` picks the button. When it is set, the card offers resume;
                    // otherwise it offers pause. Each button sends an action broadcast limited by
                    // `setPackage` to this app, with the ID put as a Long, so a receiver has to
                    // read a long extra.
                    if (uploadContext.needPause) {
                        TransferActionButton(
                            icon = Icons.Outlined.PlayArrow,
                            label = stringResource(R.string.resume),
                            onClick = {
                                val intent = Intent("com.zenrimex.file.upload.resume")
                                intent.putExtra("uploadID", uploadContext.uploadID.toLong())
                                intent.setPackage(ctx.applicationContext.packageName)
                                ctx.sendBroadcast(intent)
                            }
                        )
                    } else {
                        TransferActionButton(
                            icon = Icons.Outlined.Pause,
                            label = stringResource(R.string.pause),
                            onClick = {
                                val intent = Intent("com.zenrimex.file.upload.pause")
                                intent.putExtra("uploadID", uploadContext.uploadID.toLong())
                                intent.setPackage(ctx.applicationContext.packageName)
                                ctx.sendBroadcast(intent)
                            }
                        )
                    }

                    // Cancel is offered beside pause or resume for as long as the upload is
                    // running, and is marked destructive for styling.
                    TransferActionButton(
                        icon = Icons.Outlined.Close,
                        label = stringResource(R.string.cancel),
                        destructive = true,
                        onClick = {
                            val intent = Intent("com.zenrimex.file.upload.cancel")
                            intent.putExtra("uploadID", uploadContext.uploadID.toLong())
                            intent.setPackage(ctx.applicationContext.packageName)
                            ctx.sendBroadcast(intent)
                        }
                    )
                }
                else {
                    // A card that is no longer running can only be removed, and this component
                    // makes no broadcast for it.
                    TransferActionButton(
                        icon = Icons.Outlined.DeleteOutline,
                        label = stringResource(R.string.remove),
                        destructive = true,
                        onClick = {
                            onRemoveClick()
                        }
                    )
                }
            }
        }
    }
}

/**
 * The default view model is built from a factory over a repository wrapping the given helper.
 * `viewModel()` reuses an existing instance for the same owner, so the factory takes effect only
 * the first time.
 */
@Composable
fun UploadHistoryScreen(
    modifier: Modifier = Modifier,
    uploadHistoryDatabaseHelper: UploadHistoryDatabaseHelper,
    viewModel: UploadHistoryViewModel =
        viewModel(factory = UploadHistoryViewModelFactory(
            UploadHistoryRepository(uploadHistoryDatabaseHelper))
        ),
    uploadContextList: List<MUploader.UploadContext>) {

    val context = LocalContext.current

    // With a `Unit` key the effect runs once each time the screen enters composition, not on every
    // recomposition, so the first page is not reloaded as state changes.
    LaunchedEffect(Unit) {
        viewModel.loadFistPage()
    }

    // The empty state appears only when there are no stored records and no running uploads. A
    // single running upload is enough to show the list.
    if (viewModel.uploadHistories.isEmpty() && uploadContextList.isEmpty()) {
        TransferEmptyState(
            icon = Icons.Outlined.CloudUpload,
            title = stringResource(R.string.no_uploads_yet),
            description = stringResource(R.string.no_uploads_description)
        )
    }
    else {
        LazyColumn(modifier = modifier) {
            // Date keys are sorted newest first by plain string comparison, which matches date
            // order only for key text such as the `yyyy-MM-dd` form used by the sample data.
            viewModel.uploadHistories.toSortedMap(compareByDescending { it }).forEach { (date, items) ->
                item {
                    // One header item per date key comes before that date's records.
                    TransferDateHeader(date)
                }
                // A record whose upload still runs is shown as the running upload.
                items(items.size) { index ->
                    UploadHistoryItemContent(items, uploadContextList, viewModel, context)(this, index)
                }
            }

            // The last item is composed only when the list is scrolled near its end, so its effect
            // acts as the trigger for the next page. It fires again each time the item leaves and
            // re-enters composition.
            item {
                LaunchedEffect(Unit) {
                    LoadMoreDataAction(viewModel)()
                }
            }
        }
    }
}
/**
 * Card for a stored upload record. Open, open-on-PC and remove all go to the caller's callbacks,
 * so the card holds no logic of its own.
 */
@Composable
fun UploadHistoryItem(
    history: UploadHistory,
    onOpenClick: () -> Unit,
    onOpenOnPcClick: () -> Unit,
    onRemoveClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme

    // The stored status string is matched against each enum's `.value`. UPLOADED, FAILED and
    // CANCELED have their own text, and any other string shows as uploading.
    val statusText = when (history.status) {
        UploadHistoryDatabaseHelper.Status.UPLOADED.value -> stringResource(R.string.upload_success)
        UploadHistoryDatabaseHelper.Status.FAILED.value -> stringResource(R.string.upload_failed)
        UploadHistoryDatabaseHelper.Status.CANCELED.value -> stringResource(R.string.canceled)
        else -> stringResource(R.string.uploading)
    }
    // Success uses the primary colour, so a finished record stands apart from a running card,
    // which uses secondary.
    val statusColor =
        when (history.status) {
            UploadHistoryDatabaseHelper.Status.UPLOADED.value -> scheme.primary
            UploadHistoryDatabaseHelper.Status.FAILED.value -> scheme.error
            UploadHistoryDatabaseHelper.Status.CANCELED.value -> scheme.tertiary
            else -> scheme.secondary
        }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .techGlassPanel(cornerRadius = 16.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header: icon + filename + status, then path
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FileTypeIcon(
                    fileName = history.name
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = history.name,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.SemiBold
                            ),
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(8.dp))
                        StatusPill(text = statusText, color = statusColor)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = history.targetPath,
                        color = scheme.onSurfaceVariant.copy(alpha = 0.7f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Records never show progress, so a fixed gap takes the place of the progress block.
            Spacer(Modifier.height(10.dp))

            // Meta + actions row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // `fileLength` is used directly here, with no null fallback like the one the
                // running card needs.
                Text(
                    text = formatBytes(history.fileLength),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.weight(1f))

                // Open and open-on-PC are offered for every status, including failed and canceled
                // records.
                TransferActionButton(
                    icon = Icons.AutoMirrored.Outlined.OpenInNew,
                    label = stringResource(R.string.mc_contextmenu_open),
                    onClick = onOpenClick
                )
                TransferActionButton(
                    icon = Icons.Outlined.Computer,
                    label = stringResource(R.string.open_on_pc),
                    onClick = onOpenOnPcClick
                )

                TransferActionButton(
                    icon = Icons.Outlined.DeleteOutline,
                    label = stringResource(R.string.remove),
                    destructive = true,
                    onClick = onRemoveClick
                )
            }
        }
    }
}

/**
 * Builds preview data under two date keys. The second key is today minus 86,400,000 ms (24 × 60 ×
 * 60 × 1000), which still fits in an Int before it is subtracted from the Long clock.
 */
fun sampleUploadHistories(): Map<String, List<UploadHistory>> {
    // The pattern uses the default locale, so digit shapes in the keys can differ by device
    // locale.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val today = dateFormat.format(Date())
    val yesterday = dateFormat.format(Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000))

    return mapOf(
        today to listOf(
            UploadHistory(
                id = 1,
                name = "File1",
                path = "/path/to/file1",
                targetPath = "/target/path/file1",
                fileLength = 1234,
                endTime = System.currentTimeMillis(),
                startTime = System.currentTimeMillis(),
                status = "uploaded"
            ),
            UploadHistory(
                id = 2,
                name = "File2",
                path = "/path/to/file2",
                targetPath = "/target/path/file2",
                fileLength = 5678,
                endTime = System.currentTimeMillis(),
                startTime = System.currentTimeMillis(),
                status = "failed"
            )
        ),
        yesterday to listOf(
            UploadHistory(
                id = 3,
                name = "File3",
                path = "/path/to/file3",
                targetPath = "/target/path/file3",
                fileLength = 91011,
                endTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000,
                startTime = System.currentTimeMillis() - 24 * 60 * 60 * 1000,
                status = "uploaded"
            )
        )
    )
}

/**
 * Design-time preview only; it needs no database helper or view model.
 */
@Preview(showBackground = true)
@Composable
fun PreviewUploadHistoryScreen() {
    UploadHistoryScreenPreview(sampleData = sampleUploadHistories())
}

@Composable
fun UploadHistoryScreenPreview(sampleData: Map<String, List<UploadHistory>>) {
    // `remember` copies the sample data once, so a new `sampleData` passed on recomposition is
    // ignored.
    val tempUploadHistories = remember { mutableStateMapOf<String, List<UploadHistory>>().apply { putAll(sampleData) } }

    LazyColumn {
        // The preview keeps the map's insertion order rather than sorting dates newest first as
        // the real screen does.
        tempUploadHistories.forEach { (date, items) ->
            item {
                TransferDateHeader(date)
            }
            // The trailing lambda is the `onRemoveClick` callback, left as a no-op like the other
            // two.
            items(items) { history ->
                UploadHistoryItem(
                    history = history,
                    onOpenClick = {  },
                    onOpenOnPcClick = {  }
                ) {}
            }
        }
    }
}

internal fun openUploadedFile(context: Context, history: UploadHistory) {
    val parsedUri: Uri? = history.uri?.let { Uri.parse(it) }
        ?: when {
            // A content URI kept in `path`
            history.path.startsWith("content://") -> Uri.parse(history.path)
            // A media document path without scheme and authority
            history.path.startsWith("/document/") -> Uri.parse("content://com.android.providers.media.documents${history.path}")
            else -> null
        }

    // Any resolved URI takes this branch and returns from it, so the file-path fallback below
    // never runs for content URIs.
    if (parsedUri != null) {
        // Open only with a persisted or a transient read grant.
        val hasPersisted = context.contentResolver.persistedUriPermissions.any { p ->
            p.uri == parsedUri && p.isReadPermission
        }
        // Checking our own pid and uid detects a grant held only for the life of this process,
        // such as one handed in by the picker intent.
        val hasTransient = context.checkUriPermission(
            parsedUri,
            Process.myPid(),
            Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED

        // With neither grant, the user gets the generic open-failed toast and no activity is
        // started.
        if (!hasPersisted && !hasTransient) {
            Toast.makeText(
                context,
                context.getString(R.string.openfile_failed),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The original path is passed along with the URI to `OpenFileSelector.getIntent`, which
        // builds the intent to start.
        val intent = OpenFileSelector.getIntent(parsedUri, history.path)
        // NEW_TASK lets a non-Activity context start the viewer. The read flag passes our grant on
        // to the app that handles the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // SecurityException and ActivityNotFoundException are caught here. A refused grant shows the
        // same toast as a missing permission.
        try {
            // Both caught exceptions end in the same toast as a missing grant, so the user sees
            // one open-failed message whatever the cause.
            context.startActivity(intent)
        } catch (e: SecurityException) {
            Log.w("UploadListView", "No permission to open $parsedUri", e)
            Toast.makeText(
                context,
                context.getString(R.string.openfile_failed),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: ActivityNotFoundException) {
            Log.w("UploadListView", "No app to open $parsedUri", e)
            Toast.makeText(
                context,
                context.getString(R.string.openfile_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
        return
    }

    // Any other path is treated as a file on local storage.
    val file = File(history.path)
    Log.e("ds", "openUploadedFile $file, ${history}")
    // A deleted or moved source file ends in the same open-failed toast, before `FileProvider` is
    // asked for a URI.
    if (!file.exists()) {
        Toast.makeText(
            context,
            context.getString(R.string.openfile_failed),
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    // The authority is the package name plus `.fileProvider`. It has to match a provider declared
    // by the app, and the file has to lie under that provider's configured paths, or
    // `getUriForFile` throws `IllegalArgumentException`.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileProvider",
        file
    )
    val intent = OpenFileSelector.getIntent(uri, file.absolutePath)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // This branch catches only `ActivityNotFoundException`; here the grant comes from our own
    // provider through the read flag.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w("UploadListView", "No app to open $file", e)
        Toast.makeText(
            context,
            context.getString(R.string.openfile_failed),
            Toast.LENGTH_SHORT
        ).show()
    }
}

/**
 * Asks the connected PC to open the uploaded file at its remote location. The message is two fixed
 * header bytes followed by the encoded remote path.
 */
internal fun openOnPc(history: UploadHistory) {
    // Joins folder and name with a backslash without doubling it. For example, `Docs` and `Docs\`
    // both become `Docs\a.txt` for the name `a.txt`.
    val pathSep = if (history.targetPath.endsWith("\\")) history.targetPath
    else "${history.targetPath}\\"

    // The full remote path is encoded by `StringEx.getUTF16LEBytesWithNullTerminated`.
    val targetPathBytes =
        StringEx.getUTF16LEBytesWithNullTerminated("$pathSep${history.name}")

    // Two more bytes make room for the header. If the encoded path is 20 bytes, `netData` is 22
    // bytes and the path fills indices 2 to 21.
    val netData = ByteArray(targetPathBytes.size + 2)
    netData[0] = 6
    netData[1] = 3

    // The path bytes are copied after the two header bytes, with nothing added after them.
    System.arraycopy(targetPathBytes, 0, netData, 2, targetPathBytes.size)

    val targetPath = history.targetPath
    val name = history.name

    Log.e("ds", "history.targetPath $history, $targetPath, $pathSep$name")
    // With no peer connection, the safe call skips the send and the user gets no feedback.
    MoApplication.peerConnectionClient?.sendToMBusChannel(netData)
}
