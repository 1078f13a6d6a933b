/*
 * Keeps a single SQLite table of upload records; insertData adds each row with status uploading,
 * and after that only updateStatus changes it. Version 2 added the uri column: onCreate builds the
 * current schema directly, while onUpgrade adds the column to databases made at version 1.
 */
package com.zenrimex.core.ui.mycomputer

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class UploadHistoryDatabaseHelper(context: Context) : SQLiteOpenHelper(context, "uploadHistory.db", null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_VERSION = 2
        const val DATABASE_NAME = "uploadHistory.db"
        const val TABLE_NAME = "uploadHistory"
        const val COLUMN_ID = "id"
        const val COLUMN_NAME = "name"
        const val COLUMN_PATH = "path"
        const val COLUMN_TARGET_PATH = "target_path"
        const val COLUMN_FILE_LENGTH = "file_length"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_END_TIME = "end_time"
        const val COLUMN_STATUS = "status"
        const val COLUMN_URI = "uri"
    }

    /**
     * Each value string is what the status column stores.
     */
    enum class Status(val value: String) {
        //上传中
        UPLOADING("uploading"),

        //上传成功
        UPLOADED("uploaded"),

        //上传失败
        FAILED("failed"),

        //取消上传
        CANCELED("canceled"),
    }

    override fun onCreate(db: SQLiteDatabase) {
        val sqlCreate = "CREATE TABLE $TABLE_NAME (" +
                "$COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_NAME TEXT, " +
                "$COLUMN_PATH TEXT, " +
                "$COLUMN_TARGET_PATH TEXT, " +
                "$COLUMN_FILE_LENGTH INTEGER," +
                "$COLUMN_START_TIME INTEGER," +
                "$COLUMN_END_TIME INTEGER," +
                "$COLUMN_STATUS VARCHAR(255)," +
                "$COLUMN_URI TEXT)"
        db.execSQL(sqlCreate)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only databases made before version 2 lack the uri column; their existing rows read null
        // there after the column is added.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_URI TEXT")
        }
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; the uri may be null for
     * sources given by path.
     */
    fun insertData(name: String, path: String, targetPath: String, fileLength: Long, startTime: Long, endTime: Long, uri: String? = null): Long {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_NAME, name)
        values.put(COLUMN_PATH, path)
        values.put(COLUMN_TARGET_PATH, targetPath)
        values.put(COLUMN_FILE_LENGTH, fileLength)
        values.put(COLUMN_START_TIME, startTime)
        values.put(COLUMN_END_TIME, endTime)
        values.put(COLUMN_STATUS, Status.UPLOADING.value)
        values.put(COLUMN_URI, uri)
        return db.insert(TABLE_NAME, null, values)
    }

    /**
     * Matches on the id column only; an id with no row, such as -1, changes nothing.
     */
    fun updateStatus(id: Long, status: Status) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_STATUS, status.value)
        db.update(TABLE_NAME, values, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }
}
