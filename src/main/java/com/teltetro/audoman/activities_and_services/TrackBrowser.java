/*
 * Shows the songs of one list, chosen by the intent extras mode and filter, through a cursor
 * adapter filled by QueueLauncher.querySongs. In mode "removed", a tap sets the song's visibility
 * back to 0 in the Audios table, flags the home screen for a reload and requeries, so the restored
 * row leaves this list. In any other mode, a tap starts a QueueLauncher on the same mode and
 * filter from the tapped song. The adapter's cursor is released in onDestroy.
 */
package com.teltetro.audoman.activities_and_services;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.teltetro.audoman.DatabaseHelper;
import com.teltetro.audoman.QueueLauncher;
import com.teltetro.audoman.R;

/**
 * The songs of one list (extras mode and filter). A tap plays the list from that song; in mode
 * removed, a tap restores the song to the library.
 */
public class TrackBrowser extends ListActivity {

    private String mode, filter;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra("mode");
        filter = getIntent().getStringExtra("filter");
        // The same mode and filter are used again for the requery after a restore and for the
        // queue on a tap, so all three see the same list.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, QueueLauncher.querySongs(this, mode, filter),
                new String[]{"title", "artist"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        if (mode.equals("removed")) {
            ContentValues values = new ContentValues();
            values.put("visibility", 0);
            // The click id is the cursor's _id for the row, and it is matched here against the
            // table's id column.
            DatabaseHelper.getInstance(this).getWritableDatabase().update("Audios", values, "id = ?", new String[]{String.valueOf(id)});
            // AudioHome reloads its pages when it is back in front.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string._prefs_key_audioHomeRefreshRequired), true).apply();
            // changeCursor closes the old cursor and redraws the list from the new query.
            adapter.changeCursor(QueueLauncher.querySongs(this, mode, filter));
        } else {
            // Column 1 of the tapped row tells QueueLauncher which song to start from.
            new QueueLauncher(this, mode, filter, ((Cursor) adapter.getItem(position)).getString(1), false).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null closes the current cursor without opening a new one.
        adapter.changeCursor(null);
    }
}
