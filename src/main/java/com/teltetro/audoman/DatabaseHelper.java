/*
 * Creates and owns the app's single SQLite database, audoman.db, with three tables. Videos and
 * Audios hold one row per file, keyed by a unique path, and Queue holds the play order.
 * LibraryScanner fills Videos and Audios, QueueLauncher fills Queue, and DatabaseTask writes
 * single statements, all through getInstance.
 */
package com.teltetro.audoman;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database. AMPlayerCore reads the Videos columns by index, so the columns stand in
 * this order: 0 id, 1 path, 2 title, 6 position, 7 bucketpath, 8 thumbnail, 12 audio_track,
 * 13 subtitle_track, 14 srt_path, 24 def_startpoint.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The one helper for the whole process, created lazily by getInstance.
     */
    private static DatabaseHelper instance;

    private DatabaseHelper(Context context) {
        // At version 1 with an empty onUpgrade, raising this number would change no tables.
        super(context, "audoman.db", null, 1);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        // The application context is kept so the lasting singleton holds no activity alive;
        // synchronized stops two threads from building two helpers.
        if (instance == null) instance = new DatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New columns go at the end only, since shifting any of them moves the indexes that Videos
        // rows are read by.
        db.execSQL("CREATE TABLE Videos (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE, title TEXT,"
                + " media_id INTEGER, date INTEGER, duration INTEGER, position INTEGER DEFAULT 0, bucketpath TEXT,"
                + " thumbnail TEXT DEFAULT '0', size INTEGER, width INTEGER, height INTEGER,"
                + " audio_track INTEGER DEFAULT -1, subtitle_track INTEGER DEFAULT -1, srt_path TEXT DEFAULT '0',"
                + " isStream INTEGER DEFAULT 0, play_count INTEGER DEFAULT 0, last_played INTEGER DEFAULT 0,"
                + " visibility INTEGER DEFAULT 0, inQ INTEGER DEFAULT 0, bucket_name TEXT, mime_type TEXT,"
                + " date_modified INTEGER, resolution TEXT, def_startpoint INTEGER DEFAULT 0)");
        // visibility 0 is a shown song and 1 a removed one, as QueueLauncher's queries select
        // them.
        db.execSQL("CREATE TABLE Audios (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT UNIQUE, title TEXT,"
                + " album_id INTEGER, album TEXT, artist TEXT, genre TEXT, folder TEXT, type INTEGER DEFAULT 1,"
                + " def_startpoint INTEGER DEFAULT 0, date INTEGER, size INTEGER, duration INTEGER,"
                + " play_count INTEGER DEFAULT 0, last_played INTEGER DEFAULT 0, visibility INTEGER DEFAULT 0)");
        // No key or unique path: QueueLauncher writes media_index 0, 1, 2 and so on, in play
        // order.
        db.execSQL("CREATE TABLE Queue (media_index INTEGER, path TEXT, title TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
