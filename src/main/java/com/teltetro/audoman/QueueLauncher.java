/*
 * Builds the play queue for one song list and starts AMPlayerCore on the chosen song. querySongs
 * turns a mode and filter into a query on Audios, and the search screen also uses it to show
 * results. run, on this thread, reads that list, shuffles it if asked, rewrites Queue in one
 * transaction, sets AMPlayerCore's static state and sends the PLAY action.
 */
package com.teltetro.audoman;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fills the Queue with the songs of one list and starts AMPlayerCore in audio mode on the chosen
 * entry. Modes: songs, album, artist, genre, folder, playlist (recent or most), search, removed.
 */
public class QueueLauncher extends Thread {

    private final Context context;
    private final String mode, filter, startPath;
    private final boolean shuffle;

    public QueueLauncher(Context context, String mode, String filter, String startPath, boolean shuffle) {
        this.context = context.getApplicationContext();
        this.mode = mode;
        this.filter = filter;
        this.startPath = startPath;
        this.shuffle = shuffle;
    }

    /**
     * The songs of a list, in its own order, with the columns _id, path, title and artist.
     */
    public static Cursor querySongs(Context context, String mode, String filter) {
        // Defaults that every mode starts from: shown songs only, by title ignoring case.
        String where = "visibility = 0", orderBy = "title COLLATE NOCASE ASC";
        String[] args = null;
        switch (mode) {
            case "songs":
                // The songs page follows the sort preference: newest first by date, others ascending.
                String sortBy = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string._prefs_key_ado_sortBy), "title");
                // For example sortBy "size" gives "size ASC"; any other value keeps the title
                // order.
                if (sortBy.equals("date")) orderBy = "date DESC";
                else if (sortBy.equals("size") || sortBy.equals("duration")) orderBy = sortBy + " ASC";
                break;
            case "album":
                where += " AND album_id = ?";
                // The album id is bound as text.
                args = new String[]{filter};
                break;
            case "artist":
            case "genre":
            case "folder":
                where += " AND " + mode + " = ?";
                args = new String[]{filter};
                break;
            case "playlist":
                where += " AND play_count > 0";
                // Only played songs; "recent" orders by last_played, any other filter by
                // play_count.
                orderBy = filter.equals("recent") ? "last_played DESC" : "play_count DESC";
                break;
            case "search":
                where += " AND title LIKE ?";
                // "love" becomes "%love%", so titles holding it anywhere match, such as
                // "Lovesong".
                args = new String[]{"%" + filter + "%"};
                break;
            case "removed":
                where = "visibility = 1";
                break;
        }
        return DatabaseHelper.getInstance(context).getReadableDatabase().query("Audios",
                new String[]{"id AS _id", "path", "title", "artist"}, where, args, null, null, orderBy);
    }

    @Override
    public void run() {
        List<String[]> songs = new ArrayList<>();
        Cursor cursor = querySongs(context, mode, filter);
        while (cursor.moveToNext()) songs.add(new String[]{cursor.getString(1), cursor.getString(2)});
        cursor.close();
        // An empty list leaves the old Queue and starts nothing.
        if (songs.isEmpty()) return;
        // Shuffled before writing, so media_index follows the shuffled order.
        if (shuffle) Collections.shuffle(songs);

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Stays 0 when startPath is null or not in the list, so play begins at the first entry.
        int start = 0;
        db.beginTransaction();
        try {
            // Inside the transaction, so the old queue survives if any insert fails.
            db.delete("Queue", null, null);
            for (int i = 0; i < songs.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("media_index", i);
                values.put("path", songs.get(i)[0]);
                values.put("title", songs.get(i)[1]);
                db.insert("Queue", null, values);
                if (songs.get(i)[0].equals(startPath)) start = i;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Set before the PLAY action is sent, so the service finds the song to play.
        AMPlayerCore.isAudioMode = true;
        AMPlayerCore.pausedByUser = false;
        AMPlayerCore.currentUri = Uri.parse(songs.get(start)[0]);
        AMPlayerCore.currentTitle = songs.get(start)[1];
        context.startService(new Intent(context, AMPlayerCore.class).setAction("com.teltetro.audoman.action.PLAY"));
    }
}
