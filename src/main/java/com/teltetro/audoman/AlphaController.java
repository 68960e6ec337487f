package com.teltetro.audoman;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ListView;

/**
 * A letter index over the songs list: a letter moves the list to the first song whose title begins
 * with it and hides the index.
 */
public class AlphaController {

    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public boolean isShown;
    private final GridView letterGrid;

    public AlphaController(GridView letterGrid, final ListView songList) {
        this.letterGrid = letterGrid;
        letterGrid.setAdapter(new ArrayAdapter<>(letterGrid.getContext(), android.R.layout.simple_list_item_1, LETTERS.split("(?!^)")));
        letterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor songs = ((CursorAdapter) songList.getAdapter()).getCursor();
                for (int i = 0; songs != null && songs.moveToPosition(i); i++) {
                    String title = songs.getString(songs.getColumnIndex("title"));
                    char first = title == null || title.isEmpty() ? '#' : Character.toUpperCase(title.charAt(0));
                    // '#' stands for every title that does not begin with a letter.
                    if (position == 0 ? !Character.isLetter(first) : first == LETTERS.charAt(position)) {
                        songList.setSelection(i);
                        break;
                    }
                }
                hide();
            }
        });
    }

    public void show() {
        letterGrid.setVisibility(View.VISIBLE);
        isShown = true;
    }

    public void hide() {
        letterGrid.setVisibility(View.GONE);
        isShown = false;
    }
}
