/*
 * Reads and deletes history rows through the shared helper. getDownloadHistory pages rows
 * newest-first by start time and maps each row to a DownloadHistory. A missing or null uri column
 * is allowed.
 */
package com.zenrimex.core.ui.mycomputer

class DownloadHistoryRepository(private val dbHelper: DownloadHistoryDatabaseHelper) {
    fun removeDownloadHistory(id: Long) {
        val db = dbHelper.writableDatabase
        db.delete(DownloadHistoryDatabaseHelper.TABLE_NAME,
            "${DownloadHistoryDatabaseHelper.COLUMN_ID} = ?",
            arrayOf(id.toString()))
        db.close()
    }

    fun getDownloadHistory(offset: Int, limit: Int): List<DownloadHistory> {
        val db = dbHelper.readableDatabase
        // Rows with equal start times have no further ordering, so ties may fall differently
        // across separate page queries.
        val sortOrder = "${DownloadHistoryDatabaseHelper.COLUMN_START_TIME} DESC"
        // Uses SQLite's "offset, count" form: offset 40 with limit 20 yields rows 41 to 60 of the
        // sorted result.
        val limitString = "$offset, $limit" // LIMIT x OFFSET y 的替代表达式
        val cursor = db.query(
            DownloadHistoryDatabaseHelper.TABLE_NAME,
            null, // Select all columns
            null, // No WHERE clause
            null, // No selection args
            null, // No GROUP BY
            null, // No HAVING
            sortOrder,
            limitString
        )

        val histories = mutableListOf<DownloadHistory>()
        // An empty page leaves the loop at once and returns an empty list.
        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadHistoryDatabaseHelper.COLUMN_ID))
            val pathInHost = cursor.getString(cursor.getColumnIndexOrThrow(DownloadHistoryDatabaseHelper.COLUMN_PATH_IN_HOST))
            val fileLength = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadHistoryDatabaseHelper.COLUMN_FILE_LENGTH))
            val startTime = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadHistoryDatabaseHelper.COLUMN_START_TIME))
            val endTime = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadHistoryDatabaseHelper.COLUMN_END_TIME))
            val status = cursor.getString(cursor.getColumnIndexOrThrow(DownloadHistoryDatabaseHelper.COLUMN_STATUS))
            // getColumnIndex returns -1 instead of throwing, so a table without uri still maps,
            // with uri set to null.
            val uriColumn = cursor.getColumnIndex(DownloadHistoryDatabaseHelper.COLUMN_URI)
            val uriExists = uriColumn >= 0 && !cursor.isNull(uriColumn)
            val uri = if (uriExists) cursor.getString(uriColumn) else null
            histories.add(
                DownloadHistory(
                    id, pathInHost, fileLength, startTime, endTime, status, uri
                )
            )
        }
        cursor.close()
        return histories
    }
}
