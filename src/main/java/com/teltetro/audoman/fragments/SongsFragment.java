/*
 * Builds the songs page from the songs_page layout. Its list holds every song from
 * QueueLauncher.querySongs in "songs" mode, and its letter grid is driven by an AlphaController
 * that the letter button opens. A tap queues the list from the tapped song. A long press sets the
 * song's visibility to 1 and broadcasts a content change. The cursor is released when the view is
 * destroyed.
 */
package com.teltetro.audoman.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.teltetro.audoman.AlphaController;
import com.teltetro.audoman.DatabaseHelper;
import com.teltetro.audoman.MyApplication;
import com.teltetro.audoman.QueueLauncher;
import com.teltetro.audoman.R;

/**
 * The songs page: every song that is not removed, in the order of the sort preference. A tap plays
 * the list from that song, a long press removes the song from the library.
 */
public class SongsFragment extends Fragment {

    /**
     * Public, and created anew in each onCreateView, so it is null until the view exists.
     */
    public AlphaController alphaController;
    private SimpleCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.songs_page, container, false);
        ListView list = view.findViewById(R.id.list);
        adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2,
                QueueLauncher.querySongs(getContext(), "songs", ""), new String[]{"title", "artist"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        // The controller gets both the letter grid and the list, so it can hide the grid and
        // scroll the list to a letter.
        alphaController = new AlphaController(view.findViewById(R.id.alpha_grid), list);
        view.findViewById(R.id.alpha_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alphaController.show();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cursor song = (Cursor) adapter.getItem(position);
                // The "songs" mode with an empty filter is the same query that fills this page, so
                // the queue matches what is shown.
                new QueueLauncher(getContext(), "songs", "", song.getString(1), false).start();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // The file stays; only the library forgets it, until it is restored.
                ContentValues values = new ContentValues();
                // visibility 1 drops the song from every query here that filters on visibility =
                // 0. TrackBrowser's "removed" mode sets it back to 0.
                values.put("visibility", 1);
                DatabaseHelper.getInstance(getContext()).getWritableDatabase().update("Audios", values, "id = ?", new String[]{String.valueOf(id)});
                MyApplication.getInstance().broadcastEvent(R.string._broadcastContentChanged);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.changeCursor(null);
    }
}
