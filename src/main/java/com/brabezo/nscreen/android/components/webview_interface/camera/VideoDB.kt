/*
 * Keeps one row per captured video in the videos table of videos.db, keyed by videoId. addVideo
 * inserts a row and then reads it back through getVideo, so callers receive exactly what the
 * database holds.
 */
package com.brabezo.nscreen.android.components.webview_interface.camera

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The captured videos, kept in the app's SQLite database.
 */
class VideoDB(context: Context) : SQLiteOpenHelper(context, "videos.db", null, 1) {

    data class Video(
        val groupId: String, val videoId: String, val fileName: String, val title: String, val sizeByte: Long,
        val width: String?, val height: String?, val duration: String?, val mimeType: String?, val thumbnail: String?
    )

    /**
     * The order must match the index-based reads in getVideo: groupId is at index 0 and thumbnail
     * at index 9.
     */
    private val columns = arrayOf("groupId", "videoId", "fileName", "title", "sizeByte", "width", "height", "duration", "mimeType", "thumbnail")

    override fun onCreate(db: SQLiteDatabase) {
        /**
         * videoId is the primary key, so adding a duplicate id makes insertOrThrow throw an
         * SQLException.
         */
        db.execSQL("CREATE TABLE videos (groupId TEXT NOT NULL, videoId TEXT PRIMARY KEY, fileName TEXT NOT NULL, title TEXT, " +
            "sizeByte INTEGER, width TEXT, height TEXT, duration TEXT, mimeType TEXT, thumbnail TEXT)")
    }

    /**
     * Only schema version 1 exists, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Stores the record and returns it as read back from the database.
     */
    fun addVideo(groupId: String, videoId: String, fileName: String, title: String, sizeByte: Long,
                 width: String?, height: String?, duration: String?, mimeType: String?, thumbnail: String?): Video? {
        val values = ContentValues()
        values.put("groupId", groupId)
        values.put("videoId", videoId)
        values.put("fileName", fileName)
        values.put("title", title)
        values.put("sizeByte", sizeByte)
        // Null values are stored as SQL NULL.
        values.put("width", width)
        values.put("height", height)
        values.put("duration", duration)
        values.put("mimeType", mimeType)
        values.put("thumbnail", thumbnail)
        writableDatabase.insertOrThrow("videos", null, values)
        return getVideo(videoId)
    }

    fun getVideo(videoId: String): Video? {
        readableDatabase.query("videos", columns, "videoId = ?", arrayOf(videoId), null, null, null).use {
            // Returns null when no row has this videoId.
            if (!it.moveToFirst()) return null
            return Video(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getLong(4),
                it.getString(5), it.getString(6), it.getString(7), it.getString(8), it.getString(9))
        }
    }
}
