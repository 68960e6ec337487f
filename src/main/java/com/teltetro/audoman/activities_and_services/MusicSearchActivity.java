/*
 * Live song search by title: each change of the text replaces the list's cursor with
 * QueueLauncher's search query, and an empty text clears the list. A tap starts a QueueLauncher
 * with the same query and the tapped song's path, so the queue holds the listed results and play
 * begins at the tapped one.
 */
package com.teltetro.audoman.activities_and_services;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.teltetro.audoman.QueueLauncher;
import com.teltetro.audoman.R;

/**
 * Songs whose title holds the typed text; a tap plays the results from that song.
 */
public class MusicSearchActivity extends ListActivity implements TextWatcher {

    private EditText searchField;
    private SimpleCursorAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_search);
        searchField = findViewById(R.id.search_field);
        searchField.addTextChangedListener(this);
        // Starts with no cursor, so the list is empty until something is typed.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"title", "artist"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(adapter);
    }

    @Override
    public void afterTextChanged(Editable text) {
        String query = text.toString();
        // changeCursor closes the previous cursor; the query runs on the main thread.
        adapter.changeCursor(query.isEmpty() ? null : QueueLauncher.querySongs(this, "search", query));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Column 1 of querySongs' cursor is the path, used as the start song.
        new QueueLauncher(this, "search", searchField.getText().toString(), ((Cursor) adapter.getItem(position)).getString(1), false).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null closes the last cursor.
        adapter.changeCursor(null);
    }
}
