/*
 * Stores download history in one SQLite table and offers writes keyed by row id. onCreate builds
 * the current schema, and onUpgrade adds the uri column to version-1 databases, so older rows read
 * null there. insertData always starts a row as downloading and returns its new id, or -1 if the
 * insert fails. The update methods then take that id to change the status, length or uri, one
 * column at a time.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DownloadHistoryDatabaseHelper(context: Context):SQLiteOpenHelper(context, DATABASE_NAME, null,
    DATABASE_VERSION) {
    /**
     * The value strings, not the enum names, are what land in the status column and come back as
     * DownloadHistory.status.
     */
    enum class Status (val value:String) {
        DOWNLOADING("downloading"),
        DOWNLOADED("downloaded"),
        FAILED("failed"),
        CANCELED("canceled")
    }
    companion object {
        const val DATABASE_NAME = "downloadHistory.db"
        /**
         * Raising this runs onUpgrade on existing databases, so each new column needs a matching
         * oldVersion check there as well as a place in onCreate.
         */
        const val DATABASE_VERSION = 2

        const val TABLE_NAME = "downloadHistory"

        const val COLUMN_ID = "id"
        const val COLUMN_PATH_IN_HOST = "pathInHost"
        const val COLUMN_FILE_LENGTH = "file_length"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_END_TIME = "end_time"
        const val COLUMN_STATUS = "status"
        const val COLUMN_URI = "uri"
    }


    override fun onCreate(db: SQLiteDatabase) {
        val createTableSQL = ("CREATE TABLE $TABLE_NAME ("
                + "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "$COLUMN_PATH_IN_HOST TEXT, "
                + "$COLUMN_FILE_LENGTH INTEGER,"
                + "$COLUMN_START_TIME INTEGER,"
                + "$COLUMN_END_TIME INTEGER,"
                + "$COLUMN_STATUS VARCHAR(255),"
                + "$COLUMN_URI TEXT)"
                )
        db.execSQL(createTableSQL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version-1 databases lack uri; new installs get it from onCreate, so nothing runs
        // for them here.
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_URI TEXT")
        }
    }

    fun insertData(pathInHost: String, fileLength: Long, startTime: Long, endTime: Long): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_PATH_IN_HOST, pathInHost)
            put(COLUMN_FILE_LENGTH, fileLength)
            put(COLUMN_START_TIME, startTime)
            put(COLUMN_END_TIME, endTime)
            put(COLUMN_STATUS, Status.DOWNLOADING.value)
        }
        return db.insert(TABLE_NAME, null, values)
    }

    fun updateStatus(id: Long, status: Status) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_STATUS, status.value)
        }
        // An id with no matching row changes nothing and raises no error.
        db.update(TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }

    fun updateFileLength(id: Long, fileLength: Long) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_FILE_LENGTH, fileLength)
        }
        db.update(TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }

    /**
     * Putting null stores SQL NULL, which the repository reads back as a null uri.
     */
    fun updateUri(id: Long, uri: String?) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put(COLUMN_URI, uri)
        }
        db.update(TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }


}
