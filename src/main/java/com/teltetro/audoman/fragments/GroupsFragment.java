/*
 * Lists the groups of songs for one mode, read from its arguments, as a ListView over a raw query
 * on the Audios table. Only songs with visibility 0 are counted. For "playlist" the query returns
 * two fixed rows; for any other mode it groups by a column named after the mode. Tapping a row
 * opens TrackBrowser with the same mode and the row's key as its filter. The cursor is released in
 * onDestroyView.
 */
package com.teltetro.audoman.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import com.teltetro.audoman.DatabaseHelper;
import com.teltetro.audoman.R;
import com.teltetro.audoman.activities_and_services.TrackBrowser;

/**
 * A page of groups of songs: albums, artists, genres, folders, or the two playlists (recently and
 * most played). A tap opens TrackBrowser on the group's songs.
 */
public class GroupsFragment extends Fragment {

    private SimpleCursorAdapter adapter;

    /**
     * The mode travels in the arguments bundle, so it survives the system recreating the fragment.
     */
    public static GroupsFragment newInstance(String mode) {
        GroupsFragment fragment = new GroupsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("mode", mode);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mode is final so the click listener below can read it.
        final String mode = getArguments().getString("mode");
        ListView list = new ListView(getContext());
        adapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, queryGroups(mode),
                new String[]{"name", "count"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Cursor group = (Cursor) adapter.getItem(position);
                Intent intent = new Intent(getContext(), TrackBrowser.class);
                intent.putExtra("mode", mode);
                // Column 1 is the key column: "recent" or "most" for the playlists, and otherwise
                // the grouped value, such as album_id for albums.
                intent.putExtra("filter", group.getString(1));
                startActivity(intent);
            }
        });
        return list;
    }

    private Cursor queryGroups(String mode) {
        SQLiteDatabase db = DatabaseHelper.getInstance(getContext()).getReadableDatabase();
        // The label is bound as a parameter and joined to COUNT(*) with ||, so each second line
        // reads as the R.string.songs label, then ": ", then the number.
        String songs = getString(R.string.songs) + ": ";
        if (mode.equals("playlist")) {
            // Both rows count the same songs: visible ones with play_count above 0. The fixed _id
            // values 1 and 2 keep the rows apart for the adapter.
            return db.rawQuery("SELECT 1 AS _id, 'recent' AS key, ? AS name, ? || COUNT(*) AS count FROM Audios"
                    + " WHERE visibility = 0 AND play_count > 0 UNION ALL SELECT 2, 'most', ?, ? || COUNT(*) FROM Audios"
                    + " WHERE visibility = 0 AND play_count > 0",
                    new String[]{getString(R.string.recently_played), songs, getString(R.string.most_played), songs});
        }
        // Albums are grouped by id and shown by name; the other groups by their own column.
        String key = mode.equals("album") ? "album_id" : mode, name = mode.equals("album") ? "album" : mode;
        // MIN(id) gives each group an _id for the adapter, and rows with a null or empty key are
        // left out. For example, two songs on album Sea and one on Land give two rows sorted by
        // name without regard to case: Land, then Sea.
        return db.rawQuery("SELECT MIN(id) AS _id, " + key + " AS key, " + name + " AS name, ? || COUNT(*) AS count"
                + " FROM Audios WHERE visibility = 0 AND " + key + " IS NOT NULL AND " + key + " != '' GROUP BY " + key
                + " ORDER BY name COLLATE NOCASE", new String[]{songs});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView makes a new adapter each time, so its cursor is closed with the view rather
        // than the fragment.
        adapter.changeCursor(null);
    }
}
