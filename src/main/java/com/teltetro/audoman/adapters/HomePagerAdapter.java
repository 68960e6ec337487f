/*
 * Maps each pager position to a page. Position 0 is the songs list, and positions 1 to 5 are group
 * pages whose mode comes from GROUP_MODES; that array's length also sets the page count of six.
 */
package com.teltetro.audoman.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.teltetro.audoman.fragments.GroupsFragment;
import com.teltetro.audoman.fragments.SongsFragment;

/**
 * The six pages of the music home, in the order of AudioHome's titles.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    /**
     * Index 0 stays null because getItem never reads it.
     */
    private static final String[] GROUP_MODES = {null, "album", "artist", "genre", "playlist", "folder"};

    public HomePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new SongsFragment() : GroupsFragment.newInstance(GROUP_MODES[position]);
    }

    @Override
    public int getCount() {
        return GROUP_MODES.length;
    }
}
