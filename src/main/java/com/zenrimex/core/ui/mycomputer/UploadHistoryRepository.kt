/*
 * Reads and deletes rows of the "uploadHistory" table through the database handed out by dbHelper.
 * getUploadHistory returns one page, newest start_time first, mapping each row to an
 * UploadHistory. removeUploadHistory deletes a single row by id.
 */
package com.zenrimex.core.ui.mycomputer

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

class UploadHistoryRepository(private val dbHelper: UploadHistoryDatabaseHelper) {

    fun removeUploadHistory(id: Long) {
        val db = dbHelper.writableDatabase
        // The id is bound as a query argument. The number of rows deleted is ignored, so an
        // unknown id has no effect.
        db.delete(
            "uploadHistory",
            "id = ?",
            arrayOf(id.toString())
        )
        db.close()
    }

    fun getUploadHistory(offset: Int, limit: Int): List<UploadHistory> {
        val db = dbHelper.readableDatabase
        Log.d("UploadHistoryRepository", "$db, getUploadHistory: $offset, $limit")
        // SQLite reads the "offset, count" LIMIT form. For example, offset 20 and limit 20 return
        // the 21st to 40th newest rows.
        val cursor = db.query(
            "uploadHistory",
            null,
            null,
            null,
            null,
            null,
            "start_time DESC",
            "$offset, $limit"
        )

        val uploadHistories = mutableListOf<UploadHistory>()
        while (cursor.moveToNext()) {
            val id =
                cursor.getLong(cursor.getColumnIndexOrThrow("id"))
            val name =
                cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val path =
                cursor.getString(cursor.getColumnIndexOrThrow("path"))
            val targetPath =
                cursor.getString(cursor.getColumnIndexOrThrow("target_path"))
            val fileLength =
                cursor.getLong(cursor.getColumnIndexOrThrow("file_length"))
            val startTime =
                cursor.getLong(cursor.getColumnIndexOrThrow("start_time"))
            val endTime =
                cursor.getLong(cursor.getColumnIndexOrThrow("end_time"))
            val status =
                cursor.getString(cursor.getColumnIndexOrThrow("status"))
            // getColumnIndex returns -1 when the column is absent rather than throwing. A missing
            // uri column and a NULL value both yield null, while every other column here is
            // required.
            val uriIndex = cursor.getColumnIndex("uri")
            val uri =
                if (uriIndex >= 0 && !cursor.isNull(uriIndex)) cursor.getString(uriIndex) else null

            uploadHistories.add(
                UploadHistory(
                    id,
                    name,
                    path,
                    targetPath,
                    fileLength,
                    startTime,
                    endTime,
                    status,
                    uri
                )
            )
        }
        cursor.close()
        return uploadHistories
    }
}
