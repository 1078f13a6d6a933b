/*
 * Reads the device MediaStore for either pictures or videos, groups the files into albums by the
 * folder part of each path, and lists one album's files newest first. onCreate fills albumPaths,
 * picks a starting album whose path contains the DCIM folder name, then calls loadAlbum. loadAlbum
 * reads albumIndex and albumPaths and replaces albumPicUris. All three are Compose state, so UI
 * that reads them recomposes when they change. getAlbumName and getThumbnail are display helpers:
 * a folder name from a stored path, and a bitmap of about 300 pixels from a picture file or a
 * video frame.
 */
package com.zenrimex.core.ui.projector

import android.content.Context
import android.database.Cursor
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel

class MediaBrowserScreenViewModel : ViewModel() {
    /**
     * Each entry is a unique folder path ending in '/', kept in the order first seen in the query;
     * loadAlbum and getAlbumName both depend on that trailing slash.
     */
    var albumPaths =
        mutableStateListOf<String>()
    var albumIndex by mutableIntStateOf(0) //this indicates which album we are browsing

    /**
     * Holds absolute file paths read from the DATA column, newest first.
     */
    var albumPicUris = mutableStateListOf<String>()

    fun loadAlbum(context: Context, isPicture: Boolean) {
        // An index past the end, including when albumPaths is empty, leaves albumPicUris
        // unchanged.
        if (albumIndex < albumPaths.size) {
            // files directly inside the album folder, not in its subfolders
            val selection: String
            val selectionArgs: Array<String>
            if (isPicture) {
                selection =
                    "_data LIKE ? AND _data NOT LIKE ?"
                // For album "/sdcard/DCIM/Camera/", the first pattern matches both
                // ".../Camera/a.jpg" and ".../Camera/sub/b.jpg", and the second pattern drops
                // b.jpg because another '/' follows the prefix.
                selectionArgs = arrayOf(albumPaths[albumIndex] + "%", albumPaths[albumIndex] + "%/%")
            } else {
                selection =
                    "_data LIKE ? AND _data NOT LIKE ?"
                selectionArgs = arrayOf(albumPaths[albumIndex] + "%", albumPaths[albumIndex] + "%/%")
            }
            val cursor: Cursor? = if (isPicture) {
                context.contentResolver
                    .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(
                            MediaStore.Images.Media.DATE_TAKEN,
                            MediaStore.Images.Media.DATA
                        ),
                        selection,
                        selectionArgs,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC"
                    )
            } else {
                context.contentResolver
                    .query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        arrayOf(
                            MediaStore.Video.Media.DATE_TAKEN,
                            MediaStore.Video.Media.DATA
                        ),
                        selection,
                        selectionArgs,
                        MediaStore.Video.Media.DATE_TAKEN + " DESC"
                    )
            }

            // The list is cleared before the null check, so a failed query leaves the album empty.
            albumPicUris.clear()
            if (cursor != null) {
                if (cursor.count > 0) {
                    cursor.moveToFirst()


                    do {
                        // Column 1 is DATA because the projection lists DATE_TAKEN first.
                        albumPicUris.add(cursor.getString(1))
                    } while (cursor.moveToNext())
                }
                cursor.close()
            }
        }
    }

    /**
     * Drops the trailing '/' and keeps the text after the last remaining '/', so
     * "/sdcard/DCIM/Camera/" gives "Camera"; an index past the end gives "".
     */
    fun getAlbumName(index: Int): String {
        if (index >= albumPaths.size)
            return ""
        var albumName =
            albumPaths[index].substring(0, albumPaths[index].length - 1)
        val pos = albumName.lastIndexOf("/")
        if (pos != -1)
            albumName = albumName.substring(pos + 1)

        return albumName
    }


    fun onCreate(
        context: Context,
        isPicture: Boolean
    ) {

        // Only DATA is read, with no filter or order, so albums appear in whatever order the
        // provider returns rows.
        val cursor: Cursor? = if (isPicture) {
            context.contentResolver
                .query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Media.DATA),
                    null,
                    null,
                    null
                )
        } else {
            context.contentResolver
                .query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Media.DATA),
                    null,
                    null,
                    null
                )
        }

        if (cursor != null) {
            if (cursor.count > 0) {
                cursor.moveToFirst()


                // Cleared only when rows exist; with no rows, earlier albums stay.
                albumPaths.clear()


                do {
                    val path = cursor.getString(0)

                    val pos = path.lastIndexOf('/')
                    if (pos != -1) {
                        // Keeps the trailing '/' so the LIKE prefix in loadAlbum matches only this
                        // folder's files.
                        val holder = path.substring(0, pos + 1)
                        if (albumPaths.indexOf(holder) == -1) {
                            albumPaths.add(holder)
                        }
                    }
                } while (cursor.moveToNext())
            }


            cursor.close()
        }

        // No break, so the last folder containing the DCIM name wins; if none matches, albumIndex
        // keeps its previous value.
        for (i in 0 until albumPaths.size) {
            if (albumPaths[i].contains(Environment.DIRECTORY_DCIM)) {
                albumIndex = i
            }
        }

        loadAlbum(context, isPicture)
    }


    fun getThumbnail(
        path: String,
        isPicture: Boolean
    ): ImageBitmap? {
        if (isPicture) {
            // The file is decoded at full size and then center-cropped and scaled to 300 by 300.
            val imageBitmap = BitmapFactory.decodeFile(path)
            return ThumbnailUtils.extractThumbnail(imageBitmap, 300, 300)?.asImageBitmap()
        } else {
            val retriever = MediaMetadataRetriever()
            try {
                val size = 300
                retriever.setDataSource(path)
                // Time -1 with OPTION_CLOSEST_SYNC takes a representative sync frame; on API 27
                // and up it is scaled to fit within 300 by 300, and below that it is full size.
                val b = if (Build.VERSION.SDK_INT >= 27) {
                    retriever.getScaledFrameAtTime(
                        -1,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        size,
                        size
                    )
                } else {
                    retriever.frameAtTime
                }
                retriever.release()
                return b?.asImageBitmap()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    retriever.release()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }

            }
            return null
        }
    }
}
