/*
 * Renders one media grid cell as a MediaTile built from a remembered thumbnail. Its click is
 * checked in order: no server connection, then an already-running projector, each showing a
 * snackbar. It then opens the picture projector for pictures, or starts video projection for
 * anything else.
 */
package com.zenrimex.core.ui.projector

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asAndroidBitmap
import com.zenrimex.core.MoApplication
import com.zenrimex.core.R
import com.zenrimex.core.getActivity
import com.zenrimex.core.ui.main.VideoProjectorActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaBrowserScreenItemContent(
    private val items: List<String>,
    private val isPicture: Boolean,
    private val viewModel: MediaBrowserScreenViewModel,
    private val context: Context,
    private val snackBarHostState: SnackbarHostState,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    fun invoke(p1: LazyGridItemScope, index: Int) {
        val path = items[index]
        // Keyed on path and isPicture, so getThumbnail reruns only when the cell's item or media
        // type changes; it runs synchronously during composition.
        val bitmap = remember(path, isPicture) {
            viewModel.getThumbnail(
                path,
                isPicture
            )
        }

        // A null thumbnail leaves the cell empty, with no tile and no click handler.
        bitmap?.let { b ->
            MediaTile(
                bitmap = b,
                isPicture = isPicture,
                onClick = {
                    if (MoApplication.isConnectedToServer() == false) {
                        // Without a server connection only this snackbar is shown, and the handler
                        // returns before any projection logic.
                        showConnectToPCSnackBar(context, snackBarHostState, coroutineScope)
                        return@MediaTile
                    }

                    if (ScreenProjectorService.isProjecting()) {
                        // showSnackbar is a suspend function, so it runs in the given scope rather
                        // than in the non-suspending click handler.
                        coroutineScope.launch {
                            snackBarHostState.showSnackbar(context.getString(R.string.projector_running))
                        }
                        return@MediaTile
                    }

                    if (isPicture) {
                        val intent = Intent(
                            context,
                            PictureProjectorActivity::class.java
                        )
                        // The tapped index goes to PictureProjectorActivity along with the
                        // viewModel's whole albumPicUris list, converted to an array for the
                        // extra.
                        intent.putExtra("pic_index", index)
                        intent.putExtra("pic_paths", viewModel.albumPicUris.toTypedArray())
                        context.startActivity(intent)
                        return@MediaTile
                    }

                    val appCompatActivity = context.getActivity()
                    appCompatActivity?.let { activity ->
                        VideoProjectorService.setVideoFilePath(path)
                        // Reached only when getActivity found an activity; if it returns null the
                        // click does nothing, and here the tile's bitmap is reused as the video
                        // preview.
                        VideoProjectorService.setVideoPreview(
                            BitmapDrawable(context.resources, b.asAndroidBitmap())
                        )

                        coroutineScope.launch {
                            withContext(Dispatchers.IO) {
                                // withContext suspends until this send on the IO dispatcher
                                // finishes, so the service and activity start only afterwards; a
                                // null udp skips the send.
                                MoApplication.udp?.sendSurely(byteArrayOf(24, 0))
                            }
                            activity.startService(
                                Intent(
                                    activity,
                                    VideoProjectorService::class.java
                                )
                            )
                            activity.startActivity(
                                Intent(
                                    activity,
                                    VideoProjectorActivity::class.java
                                )
                            )
                            // The browser's host activity is closed after the video projector
                            // activity is launched.
                            activity.finish()
                        }
                    }
                }
            )
        }
    }
}
