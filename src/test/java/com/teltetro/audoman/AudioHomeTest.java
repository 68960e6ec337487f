package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltetro.audoman.activities_and_services.AudioHome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioHomeTest {

    @Before
    public void setUp() throws Exception {
        reset();
        setUpInstall();
    }

    private ActivityController<AudioHome> open() {
        ActivityController<AudioHome> controller = Robolectric.buildActivity(AudioHome.class).setup();
        settle();
        return controller;
    }

    @Test
    public void opensAtTheSavedPageWithItsTitleAndSixPages() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(string(R.string._prefs_key_lastPage), 2).apply();
        AudioHome home = open().get();
        assertFalse(home.isFinishing());
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(string(R.string.artists), ((TextView) home.findViewById(R.id.screen_title)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.remote).getVisibility());
    }
}
