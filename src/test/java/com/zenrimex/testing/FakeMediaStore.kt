package com.zenrimex.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/**
 * The phone's media store, which Robolectric does not have: images and videos are the files the test
 * adds (their DATA path answers every query), and an inserted image is a new file under [folder].
 */
class FakeMediaStore : ContentProvider() {
    val images = mutableListOf<File>()
    val videos = mutableListOf<File>()
    val inserted = mutableListOf<File>()
    lateinit var folder: File

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DATA)
        val files = if (uri.pathSegments.contains("video")) videos else images
        return MatrixCursor(columns).apply {
            files.forEach { file ->
                addRow(columns.map { if (it == MediaStore.MediaColumns.DATA) file.absolutePath else file.lastModified() })
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(folder, "${values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}")
        file.parentFile?.mkdirs()
        file.createNewFile()
        inserted.add(file)
        return ContentUris.withAppendedId(uri, inserted.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(inserted[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun install(folder: File): FakeMediaStore =
            Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY).also { it.folder = folder }
    }
}
