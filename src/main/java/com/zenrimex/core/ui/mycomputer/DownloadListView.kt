/*
 * Renders a Compose list of file downloads, both running transfers (MDownloader.DownloadItem) and
 * stored records (DownloadHistory), as cards with a status pill, an optional progress section and
 * action buttons. Open resolves a local content URI and starts a viewer chosen by
 * OpenFileSelector; open-on-PC sends the host path over the peer connection's MBus channel; pause,
 * resume and cancel go out as broadcasts limited to this app's package, and remove is left to the
 * caller's callback. DownloadHistoryScreen asks its view model for the first page, draws the
 * records grouped by date with the newest date first, and asks for more when the list's last item
 * is composed. Sample data and a preview complete the file.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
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
import androidx.compose.material.icons.outlined.CloudDownload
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
import androidx.core.net.toUri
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
 * Card for one download that may still be running; all actions except remove are handled here from
 * the item's own fields, so the caller only supplies onRemoveClick.
 */
@Composable
fun DownloadingItem(
    downloadItem: MDownloader.DownloadItem,
    onRemoveClick: () -> Unit
) {
    // Read once during composition so the click lambdas below can start activities and send
    // broadcasts without composition locals.
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    val span = downloadItem.status
    // Any status other than the three finished ones, including an unknown one, falls to the
    // downloading label, so a new status value shows as downloading until it is added here.
    val tag = when (span) {
        DownloadHistoryDatabaseHelper.Status.DOWNLOADED -> stringResource(R.string.download_complete)
        DownloadHistoryDatabaseHelper.Status.FAILED -> stringResource(R.string.failed)
        DownloadHistoryDatabaseHelper.Status.CANCELED -> stringResource(R.string.canceled)
        else -> stringResource(R.string.downloading)
    }
    // Uses the same status cases as the label so that pill text and colour always agree.
    val accent = when (span) {
        DownloadHistoryDatabaseHelper.Status.DOWNLOADED -> cs.primary
        DownloadHistoryDatabaseHelper.Status.FAILED -> cs.error
        DownloadHistoryDatabaseHelper.Status.CANCELED -> cs.tertiary
        else -> cs.secondary
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .techGlassPanel(16.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxSize()
        ) {
            // File Info Section
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FileTypeIcon(fileName = downloadItem.fileName)

                Column(modifier = Modifier.weight(1f)) {
                    // File name
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the name only the width left after the pill, so a long
                        // name is ellipsized on one line instead of pushing the pill off the card.
                        Text(
                            text = downloadItem.fileName,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.SemiBold
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )

                        Spacer(Modifier.width(8.dp))
                        StatusPill(text = tag, color = accent)
                    }

                    Spacer(Modifier.height(4.dp))

                    // Target path
                    Text(
                        text = downloadItem.pathInHost,
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurfaceVariant.copy(alpha = 0.7f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // Progress Bar Section
            if (downloadItem.isDownloading) {
                // The size check avoids dividing by zero on an unknown size, since 0f / 0f would
                // be NaN. For example, 512 bytes written of 2048 gives 0.25.
                val progress =
                    if (downloadItem.fileSize > 0u) downloadItem.writtenSize.toFloat() / downloadItem.fileSize.toFloat() else 0f

                Spacer(Modifier.height(12.dp))
                StyledProgressBar(progress = progress)

                Spacer(Modifier.height(6.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // toInt() truncates, so 0.999f shows as 99% and the label only reads 100% when
                    // every byte is written.
                    Text(
                        text = "${(progress * 100).toInt()}%",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                        color = cs.primary,
                    )
                    // Both unsigned counters are widened to Long for formatBytes; for the 512 of
                    // 2048 example this reads as written bytes over total.
                    Text(
                        text = formatBytes(downloadItem.writtenSize.toLong()) + " / " + formatBytes(downloadItem.fileSize.toLong()),
                        style = MaterialTheme.typography.labelSmall,
                        color = cs.onSurfaceVariant,
                    )
                }
            } else {
                // Keeps about the same vertical gap as the progress section would give, so
                // finished and running cards line up.
                Spacer(Modifier.height(10.dp))
            }
            Spacer(Modifier.height(4.dp))
            // Action buttons row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The total size is shown here only for items that are not running, because
                // running items already show it in the progress row.
                if (!downloadItem.isDownloading) {
                    Text(
                        text = formatBytes(downloadItem.fileSize.toLong()),
                        style = MaterialTheme.typography.labelMedium,
                        color = cs.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.weight(1f))
                TransferActionButton(
                    icon = Icons.AutoMirrored.Outlined.OpenInNew,
                    label = stringResource(R.string.mc_contextmenu_open),
                    onClick = remember(downloadItem, context) {
                        {
                            // Copied into a local val so the null check smart-casts before the URI
                            // is passed to OpenFileSelector.
                            val resolvedUri = downloadItem.resolvedUri
                            if (resolvedUri != null) {
                                val intent =
                                    OpenFileSelector.getIntent(resolvedUri, downloadItem.fileName)
                                // NEW_TASK is needed because the context may not be an Activity;
                                // the read-permission grant lets the chosen viewer read a content
                                // URI owned by this app.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                try {
                                    // If no installed app handles the intent, a short toast is
                                    // shown instead of letting the exception crash the UI.
                                    context.startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.openfile_failed),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                // Without a resolved URI the item's target file is opened through
                                // the private File overload, which does nothing when the file does
                                // not exist.
                                openDownloadedFile(context, downloadItem.targetFile)
                            }
                        }
                    },
                )
                // remember is keyed on the item only, because the path is the only input this
                // lambda reads.
                TransferActionButton(
                    icon = Icons.Outlined.Computer,
                    label = stringResource(R.string.open_on_pc),
                    onClick = remember(downloadItem) { { openOnPcPath(downloadItem.pathInHost) } })

                // Running items get pause or resume plus cancel; finished items get only remove.
                if (downloadItem.isDownloading) {
                    // needPause set means the download is already held, so the button offers
                    // resume instead of pause.
                    if (downloadItem.needPause) {
                        TransferActionButton(
                            icon = Icons.Outlined.PlayArrow,
                            label = stringResource(R.string.resume),
                            onClick = remember(downloadItem, context) {
                                {
                                    // The download ID is put as a Long extra, so the receiver for
                                    // this action has to read it with getLongExtra.
                                    val intent =
                                        Intent("com.zenrimex.file.download.resume")
                                    intent.putExtra("downloadID", downloadItem.downloadID.toLong())
                                    // setPackage limits delivery to receivers in this app, so
                                    // other apps never see the download ID.
                                    intent.setPackage(context.applicationContext.packageName)

                                    // Nothing is changed here directly; the card only updates once
                                    // a new DownloadItem comes back from the downloader.
                                    context.sendBroadcast(intent)
                                }
                            })
                    } else {
                        TransferActionButton(
                            icon = Icons.Outlined.Pause,
                            label = stringResource(R.string.pause),
                            onClick = remember(downloadItem, context) {
                                {
                                    val intent =
                                        Intent("com.zenrimex.file.download.pause")
                                    intent.putExtra("downloadID", downloadItem.downloadID.toLong())
                                    intent.setPackage(context.applicationContext.packageName)

                                    context.sendBroadcast(intent)
                                }
                            })
                    }

                    // Cancel uses the same Long downloadID extra and package limit as pause and
                    // resume, but a different action.
                    TransferActionButton(
                        icon = Icons.Outlined.Close,
                        label = stringResource(R.string.cancel),
                        onClick = remember(downloadItem, context) {
                            {
                                val intent = Intent("com.zenrimex.file.download.cancel")
                                intent.putExtra("downloadID", downloadItem.downloadID.toLong())
                                intent.setPackage(context.applicationContext.packageName)

                                context.sendBroadcast(intent)
                            }
                        },
                        destructive = true
                    )
                } else {
                    // Removing is left to the caller, which owns the list the item comes from.
                    TransferActionButton(
                        icon = Icons.Outlined.DeleteOutline,
                        label = stringResource(R.string.remove),
                        onClick = remember(onRemoveClick) { { onRemoveClick() } },
                        destructive = true
                    )
                }
            }
        }
    }
}

/**
 * The default view model is built from the given database helper through the factory; viewModel()
 * returns an instance already stored for the same owner, so the factory only matters the first
 * time.
 */
@Composable
fun DownloadHistoryScreen(
    modifier: Modifier = Modifier,
    downloadHistoryDatabaseHelper: DownloadHistoryDatabaseHelper,
    viewModel: DownloadHistoryViewModel = viewModel(
        factory = DownloadHistoryViewModelFactory(
            DownloadHistoryRepository(
                downloadHistoryDatabaseHelper
            )
        )
    ),
    downloadItemList: List<MDownloader.DownloadItem>
) {
    val context = LocalContext.current
    // Keyed on Unit, so the first page is requested once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadFistPage()
    }

    // The empty state is shown only when there are no stored records and no running downloads;
    // early return keeps the list out of the composition.
    if (viewModel.downloadHistories.isEmpty() && downloadItemList.isEmpty()) {
        TransferEmptyState(
            icon = Icons.Outlined.CloudDownload,
            title = stringResource(R.string.no_downloads_yet),
            description = stringResource(R.string.no_downloads_description),
        )
        return
    }

    LazyColumn(modifier = modifier) {
        // Date keys are sorted in descending order as strings; with yyyy-MM-dd keys, as in the
        // sample data, this puts the newest day first.
        viewModel.downloadHistories
            .toSortedMap(compareByDescending { it })
            .forEach { (date, records) ->
                item {
                    TransferDateHeader(dateLabel = date)
                }

                // A record whose download still runs is shown as the running download.
                items(records.size) { index ->
                    DownloadItemsContent(records, downloadItemList, viewModel, context)(this, index)
                }
            }

        // A trailing item placed after every group; it is composed only when the list is scrolled
        // near its end.
        item {
            LaunchedEffect(Unit) {
                // The effect starts when the trailing item enters composition and again if it
                // leaves and comes back, which is what drives loading of further pages while
                // scrolling.
                DownloadHistoryLoadMoreEffect(viewModel)(this)
            }
        }
    }
}


/**
 * Card for a stored history record with no progress section; every action goes to the caller's
 * callbacks, so it holds no state or logic of its own.
 */
@Composable
fun DownloadHistoryItem(
    history: DownloadHistory,
    onOpenClick: () -> Unit,
    onOpenOnPcClick: () -> Unit,
    onRemoveClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val status = history.status
    val tag = when (status) {
        // Stored records keep the status as its raw value, so each case compares against
        // Status.value rather than against the enum constant used by DownloadingItem.
        DownloadHistoryDatabaseHelper.Status.DOWNLOADED.value -> stringResource(R.string.download_complete)
        DownloadHistoryDatabaseHelper.Status.FAILED.value -> stringResource(R.string.failed)
        DownloadHistoryDatabaseHelper.Status.CANCELED.value -> stringResource(R.string.canceled)
        else -> stringResource(R.string.downloading)
    }
    val accent = when (status) {
        DownloadHistoryDatabaseHelper.Status.DOWNLOADED.value -> cs.primary
        DownloadHistoryDatabaseHelper.Status.FAILED.value -> cs.error
        DownloadHistoryDatabaseHelper.Status.CANCELED.value -> cs.tertiary
        else -> cs.secondary
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .techGlassPanel(16.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(14.dp)
                .fillMaxSize()
        ) {
            // File Info Section
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FileTypeIcon(fileName = history.name)

                Column(modifier = Modifier.weight(1f)) {
                    // File name
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = history.name,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.SemiBold
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f),
                        )

                        Spacer(Modifier.width(8.dp))
                        StatusPill(text = tag, color = accent)
                    }

                    Spacer(Modifier.height(4.dp))

                    // Target path
                    Text(
                        text = history.pathInHost,
                        style = MaterialTheme.typography.bodySmall,
                        color = cs.onSurfaceVariant.copy(alpha = 0.7f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // Fixed gap in place of the progress section, which records never have.
            Spacer(Modifier.height(10.dp))
            // Action buttons row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fileLength is passed to formatBytes as stored, without the conversion the
                // running card needs.
                Text(
                    text = formatBytes(history.fileLength),
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                TransferActionButton(
                    icon = Icons.AutoMirrored.Outlined.OpenInNew,
                    label = stringResource(R.string.mc_contextmenu_open),
                    onClick = remember(onOpenClick) { { onOpenClick() } },
                )
                TransferActionButton(
                    icon = Icons.Outlined.Computer,
                    label = stringResource(R.string.open_on_pc),
                    onClick = remember(onOpenOnPcClick) { { onOpenOnPcClick() } },
                )
                TransferActionButton(
                    icon = Icons.Outlined.DeleteOutline,
                    label = stringResource(R.string.remove),
                    onClick = remember(onRemoveClick) { { onRemoveClick() } },
                    destructive = true
                )
            }
        }
    }
}

/**
 * Resolves a content URI for a stored record in three steps, each tried only while the URI is
 * still null, and opens it with a chooser-selected app; if every step fails it only logs and the
 * tap has no visible effect.
 */
internal fun openDownloadedFile(context: Context, history: DownloadHistory) {
    val name = history.name

    // 1. Use the saved URI when available.
    var uri = history.uri?.toUri()

    // 2. Otherwise look the file up in MediaStore by display name.
    if (uri == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Only the ID column is read; the display name is fetched but not used after the query.
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME
        )

        // The file name is bound as a selection argument instead of being joined into the SQL
        // text, so quotes or other special characters in names cannot break the query.
        val selection = "${MediaStore.Downloads.DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(name)
        // Newest first, so when several downloads share one display name the most recently added
        // one is opened.
        val sortOrder = "${MediaStore.Downloads.DATE_ADDED} DESC"

        // A null cursor or an empty result leaves uri null so the directory fallback runs; use()
        // closes the cursor on every path.
        context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow fails loudly if the column is missing rather than reading
                // index -1.
                val idColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val id = cursor.getLong(idColumn)

                uri = ContentUris.withAppendedId(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    id
                )
            }
        }
    }

    // 3. Fall back to the public Downloads directory
    if (uri == null) {
        // Reached on devices below Q, and on newer ones when neither the saved URI nor MediaStore
        // gave a result.
        val downloadsDir =
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS
            )

        // Looks only directly in the public Downloads folder under the record's name; files in
        // subfolders are not found.
        val file = File(downloadsDir, name)

        if (file.exists()) {
            // The authority must match a FileProvider declared with this suffix in the manifest,
            // and getUriForFile throws if the file is outside that provider's configured paths.
            uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileProvider",
                file
            )
        }
    }

    // Logs the resolved URI, or null, to help trace which step found the file.
    Log.d("DownloadListView", "openDownloadedFile: $name -> $uri")

    uri?.let {
        val intent = OpenFileSelector.getIntent(it, name)
        // Same flags as the running-item path: NEW_TASK for a non-Activity context and a read
        // grant for the content URI.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        // A missing handler app shows the openfile_failed toast instead of throwing.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                context.getString(R.string.openfile_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}


/**
 * Opens a file given as a path; nothing happens if the file is missing, apart from the log line.
 */
private fun openDownloadedFile(context: Context, file: File) {
    Log.e("DownloadListView", "openDownloadedFile: ${file.absolutePath}, exists: ${file.exists()}")
    if (file.exists()) {
        val uri = FileProvider.getUriForFile(
            context, context.packageName + ".fileProvider", file
        )
        // The absolute path is passed where the other callers pass a file name.
        val intent = OpenFileSelector.getIntent(uri, file.absolutePath)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                context,
                context.getString(R.string.openfile_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}

/**
 * Thin wrapper so callers holding a stored record can use the same message path as running items.
 */
internal fun openOnPc(history: DownloadHistory) {
    openOnPcPath(history.pathInHost)
}

/**
 * Builds a byte message asking the connected PC to open a path on its side and sends it through
 * the peer connection.
 */
private fun openOnPcPath(pathInHost: String) {
    // The path is encoded as UTF-16LE with a terminator, as built by StringEx.
    val pathInHostBuf = StringEx.getUTF16LEBytesWithNullTerminated(pathInHost)
    // Two bytes are reserved for a header in front of the encoded path, so if the helper returns n
    // bytes the message is n + 2 bytes long.
    val buf = ByteArray(pathInHostBuf.count() + 2)
    // The two header bytes are written as fixed values before the path is copied in from offset 2.
    buf[0] = 0x06.toByte()
    buf[1] = 0x03.toByte()
    System.arraycopy(pathInHostBuf, 0, buf, 2, pathInHostBuf.size)
    // With no peer connection client the message is silently dropped.
    MoApplication.peerConnectionClient?.sendToMBusChannel(buf)
}

// Sample data for the DownloadHistoryScreen preview
fun sampleDownloadHistories(): Map<String, List<DownloadHistory>> {
    // Dates are formatted like the keys the screen groups by, in the default locale.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val today = format.format(Date())
    // 86400000 ms is 24 hours, so this is the same clock time on the previous day.
    val yesterday = format.format(Date(System.currentTimeMillis() - 86400000))
    // Two records for today and one for yesterday, with status strings for the finished and failed
    // cases.
    return mapOf(
        today to listOf(
            DownloadHistory(
                1L, "/path/to/file1",
                1234L, System.currentTimeMillis(), System.currentTimeMillis(),
                "downloaded"
            ),
            DownloadHistory(
                2L, "/target/path/file2",
                5678L, System.currentTimeMillis(), System.currentTimeMillis(),
                "failed"
            ),
        ), yesterday to listOf(
            DownloadHistory(
                3L, "/target/path/file3",
                91011L,
                System.currentTimeMillis() - 86400000, System.currentTimeMillis() - 86400000,
                "downloaded"
            )
        )
    )
}

/**
 * Preview of the history list built from the fixed sample map, with no database or view model.
 */
@Preview(name = "night mode", showBackground = true, uiMode = 33)
@Composable
fun PreviewDownloadHistoryScreen() {
    // The sample map is rebuilt on each call, but the preview composable keeps only the first
    // copy.
    DownloadHistoryScreenPreview(sampleDownloadHistories())
}

/**
 * Draws date headers and history cards for a given map; every callback is a no-op, so the buttons
 * do nothing here.
 */
@Composable
fun DownloadHistoryScreenPreview(sampleData: Map<String, List<DownloadHistory>>) {
    // remember keeps a single state map across recompositions, so the sample data is copied into
    // it only once.
    val histories = remember {
        mutableStateMapOf<String, List<DownloadHistory>>().apply { putAll(sampleData) }
    }
    // Unlike DownloadHistoryScreen, this list neither sorts the dates nor loads more pages.
    LazyColumn {
        histories.forEach { (date, records) ->
            item {
                // One header per date key, followed by that day's cards.
                TransferDateHeader(dateLabel = date)
            }

            items(records) { history ->
                DownloadHistoryItem(
                    history,
                    onOpenClick = {},
                    onOpenOnPcClick = {},
                    onRemoveClick = {}
                )
            }
        }
    }
}
