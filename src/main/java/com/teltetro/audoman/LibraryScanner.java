/*
 * Syncs the media provider's audio and video entries into the Audios and Videos tables in one
 * transaction. For each table it first collects the paths already stored, updates or inserts each
 * provider entry by path, and deletes the stored paths the provider no longer lists.
 * AMPlayerCore.isScanning is true for the length of the scan. When broadcast is set, events are
 * sent before and after through MyApplication.
 */
package com.teltetro.audoman;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the audio and video that the media provider reports into Audios and Videos. A row that is
 * already there keeps its play count, position and removal; rows of files that are gone are dropped.
 */
public class LibraryScanner extends Thread {

    private final Context context;
    private final boolean broadcast;

    public LibraryScanner(Context context, boolean broadcast) {
        this.context = context.getApplicationContext();
        this.broadcast = broadcast;
    }

    @Override
    public void run() {
        // Cleared in the finally below, so an exception during the scan still resets it.
        AMPlayerCore.isScanning = true;
        if (broadcast) MyApplication.getInstance().broadcastEvent(R.string._broadcastActionScanningAdo);
        int songs;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // A single transaction over both tables, so a failure leaves both as they were before.
        db.beginTransaction();
        try {
            songs = scan(db, "Audios", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "is_music != 0", null);
            // Only rows with isStream = 0 are collected, so stream rows are never deleted as gone.
            scan(db, "Videos", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "mime_type LIKE 'video/%'", "isStream = 0");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            AMPlayerCore.isScanning = false;
        }
        // Only the audio count decides the event: with no songs but some videos, NoMedia is still
        // sent. An exception skips this line altogether.
        if (broadcast) MyApplication.getInstance().broadcastEvent(songs == 0 ? R.string._broadcastActionNoMedia : R.string._broadcastActionRefreshed);
    }

    // Returns how many entries the provider gave.
    private int scan(SQLiteDatabase db, String table, Uri uri, String selection, String ownRows) {
        // Starts as every stored path; each path the provider lists is removed, and what is left
        // is deleted.
        Set<String> gone = new HashSet<>();
        Cursor old = db.query(table, new String[]{"path"}, ownRows, null, null, null, null);
        while (old.moveToNext()) gone.add(old.getString(0));
        old.close();

        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        // No cursor means no deletions either, so the stored rows are kept as they are.
        if (cursor == null) return 0;
        // The provider's row count, taken before the loop, including entries already stored.
        int count = cursor.getCount();
        while (cursor.moveToNext()) {
            String path = text(cursor, "_data");
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("title", text(cursor, "title"));
            values.put("date", number(cursor, "date_added"));
            values.put("size", number(cursor, "_size"));
            values.put("duration", number(cursor, "duration"));
            // The file's directory becomes folder for Audios and bucketpath for Videos.
            String folder = new File(path).getParent();
            if (table.equals("Audios")) {
                values.put("album_id", number(cursor, "album_id"));
                values.put("album", text(cursor, "album"));
                values.put("artist", text(cursor, "artist"));
                values.put("genre", text(cursor, "genre"));
                values.put("folder", folder);
            } else {
                values.put("media_id", number(cursor, "_id"));
                values.put("bucketpath", folder);
                values.put("bucket_name", text(cursor, "bucket_display_name"));
                values.put("mime_type", text(cursor, "mime_type"));
                values.put("date_modified", number(cursor, "date_modified"));
                values.put("resolution", text(cursor, "resolution"));
                values.put("width", number(cursor, "width"));
                values.put("height", number(cursor, "height"));
            }
            // Updating first keeps the columns that values leaves out, such as play_count,
            // position and visibility. Only a path with no row yet is inserted and gets the table
            // defaults.
            if (db.update(table, values, "path = ?", new String[]{path}) == 0) db.insert(table, null, values);
            // Once seen, a path is kept.
            gone.remove(path);
        }
        cursor.close();
        // Rows the provider no longer lists, such as a file deleted since the last scan.
        for (String path : gone) db.delete(table, "path = ?", new String[]{path});
        return count;
    }

    // The provider's columns differ between Android versions; a missing one reads as null.
    private static String text(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a missing column, which reads as null here and 0 in number.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }
}
