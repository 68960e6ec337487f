/*
 * Robolectric tests of the music library from first run to playback: Initializer's permission step
 * and scan, rescans with their broadcasts, the sort orders, group pages opening TrackBrowser, the
 * two playlists, search, removing and restoring a song, and the letter index. Songs are added
 * through TestSupport and read back as row titles. The helpers below reach a pager page by its
 * fragment tag, follow the activity just started and tap rows. Each step that starts background
 * work is followed by settle or waitFor before anything is checked.
 */
package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;
import com.teltetro.audoman.activities_and_services.AudioHome;
import com.teltetro.audoman.activities_and_services.Initializer;
import com.teltetro.audoman.activities_and_services.MusicSearchActivity;
import com.teltetro.audoman.activities_and_services.TrackBrowser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static ActivityController<AudioHome> openHome() {
        // setUpInstall runs before the home opens, so tests that use openHome skip the first-run
        // path that the first test covers.
        setUpInstall();
        ActivityController<AudioHome> controller = Robolectric.buildActivity(AudioHome.class).setup();
        settle();
        return controller;
    }

    private static ListView page(AudioHome home, int index) {
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        View view = fragment.getView();
        // A group page is itself the list; the songs page nests its list under R.id.list.
        return view instanceof ListView ? (ListView) view : (ListView) view.findViewById(R.id.list);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Checks which screen the last action opened and builds it from that same intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        settle();
        return activity;
    }

    private static void clickRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        settle();
    }

    @Test
    public void firstRunGoesThroughInitializerToTheScannedSongs() {
        addSong("Blue", "Ann", "Sea", "Pop", 1000);
        addSong("Green", "Bob", "Land", "Rock", 1000);
        AudioHome first = Robolectric.buildActivity(AudioHome.class).setup().get();
        // Without setUpInstall, the home closes at once and starts Initializer.
        assertTrue(first.isFinishing());
        final Initializer initializer = follow(first, Initializer.class);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        initializer.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(initializer::isFinishing);
        // Once Initializer has finished, the stored last known version is 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt(string(R.string._prefs_key_last_known_version), 0));
        AudioHome home = follow(initializer, AudioHome.class);
        assertFalse(home.isFinishing());
        assertEquals(Arrays.asList("Blue", "Green"), rows(page(home, 0)));
        // Page 2 lists artists, so the two artists appear in name order.
        assertEquals(Arrays.asList("Ann", "Bob"), rows(page(home, 2)));
    }

    @Test
    public void refusedPermissionClosesInitializer() {
        Initializer initializer = Robolectric.buildActivity(Initializer.class).setup().get();
        initializer.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(initializer.isFinishing());
        assertEquals(string(R.string.permissionDialogMsg), lastToast());
    }

    @Test
    public void refreshScansWithItsBroadcastsAndBusyBar() {
        ActivityController<AudioHome> controller = openHome();
        AudioHome home = controller.get();
        View busyBar = home.findViewById(R.id.busybar);
        chooseMenu(home, R.id.refresh);
        // With no media added, the scan ends with the no-media toast.
        waitFor(() -> string(R.string.noMediaMsg).equals(lastToast()));

        addSong("Blue", "Ann", "Sea", "Pop", 1000);
        List<String> events = recordEvents();
        chooseMenu(home, R.id.refresh);
        waitFor(() -> events.contains(string(R.string._broadcastActionRefreshed)));
        // The scanning broadcast comes before the refreshed one, and the busy bar is gone once the
        // scan is over.
        assertEquals(string(R.string._broadcastActionScanningAdo), events.get(0));
        assertEquals(View.GONE, busyBar.getVisibility());
        assertEquals(Arrays.asList("Blue"), rows(page(home, 0)));

        // The busy bar follows the scan flag when the screen comes back.
        AMPlayerCore.isScanning = true;
        controller.pause().resume();
        assertEquals(View.VISIBLE, busyBar.getVisibility());
    }

    @Test
    public void songsFollowEachSortOrder() {
        // The songs differ in duration and in the two last arguments, so each order gives a
        // different list; by length they run from 100000 to 300000 ms: Bravo, Charlie, alpha.
        addSong("Charlie", "A", "X", "Pop", 200000, 100, 2);
        addSong("alpha", "A", "X", "Pop", 300000, 200, 3);
        addSong("Bravo", "A", "X", "Pop", 100000, 300, 1);
        scanLibrary();
        AudioHome home = openHome().get();
        // Name order ignores case, so lower-case alpha comes first.
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), rows(page(home, 0)));
        chooseMenu(home, R.id.sort_date);
        assertEquals(Arrays.asList("alpha", "Charlie", "Bravo"), rows(page(home, 0)));
        chooseMenu(home, R.id.sort_size);
        assertEquals(Arrays.asList("Charlie", "alpha", "Bravo"), rows(page(home, 0)));
        chooseMenu(home, R.id.sort_length);
        assertEquals(Arrays.asList("Bravo", "Charlie", "alpha"), rows(page(home, 0)));
        chooseMenu(home, R.id.sort_name);
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), rows(page(home, 0)));
    }

    @Test
    public void aGroupOpensTrackBrowserWhichPlaysItsSongs() {
        addSong("One", "Ann", "Sea", "Pop", 1000);
        String two = addSong("Two", "Ann", "Sea", "Pop", 1000);
        addSong("Other", "Bob", "Land", "Rock", 1000);
        scanLibrary();
        AudioHome home = openHome().get();
        ListView albums = page(home, 1);
        // Albums sort by name, so Land comes before Sea, and row 1 is Sea with its two songs.
        assertEquals(Arrays.asList("Land", "Sea"), rows(albums));
        clickRow(albums, 1);
        TrackBrowser browser = follow(home, TrackBrowser.class);
        assertEquals("album", browser.getIntent().getStringExtra("mode"));
        assertEquals(Arrays.asList("One", "Two"), rows(browser.getListView()));
        clickRow(browser.getListView(), 1);
        // Playback starts a service, so the test waits for that start before reading the player
        // state.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(two, AMPlayerCore.currentUri.toString());
        assertTrue(AMPlayerCore.isAudioMode);
        // Tapping row 1 plays Two, and the queue holds the whole album in order.
        assertEquals(Arrays.asList("One", "Two"), queueTitles());
    }

    @Test
    public void playlistsHoldPlayedSongsByRecencyAndCount() {
        addSong("Never", "A", "X", "Pop", 1000);
        addSong("Often", "A", "X", "Pop", 1000);
        addSong("Lately", "A", "X", "Pop", 1000);
        scanLibrary();
        // Often has the most plays and Lately the latest play. Never stays at 0 plays, so it is in
        // neither list.
        DatabaseHelper.getInstance(app()).getWritableDatabase().execSQL(
                "UPDATE Audios SET play_count = CASE title WHEN 'Often' THEN 5 WHEN 'Lately' THEN 1 ELSE 0 END,"
                        + " last_played = CASE title WHEN 'Often' THEN 10 WHEN 'Lately' THEN 20 ELSE 0 END");
        AudioHome home = openHome().get();
        ListView playlists = page(home, 4);
        assertEquals(Arrays.asList(string(R.string.recently_played), string(R.string.most_played)), rows(playlists));
        clickRow(playlists, 0);
        // Recently played runs by last_played, newest first: 20, then 10.
        assertEquals(Arrays.asList("Lately", "Often"), rows(follow(home, TrackBrowser.class).getListView()));
        clickRow(playlists, 1);
        // Most played runs by play_count: 5, then 1.
        assertEquals(Arrays.asList("Often", "Lately"), rows(follow(home, TrackBrowser.class).getListView()));
    }

    @Test
    public void searchListsMatchingTitlesAndPlaysFromTheTappedOne() {
        addSong("River Song", "A", "X", "Pop", 1000);
        String road = addSong("Long Road", "A", "X", "Pop", 1000);
        addSong("Sky", "A", "X", "Pop", 1000);
        scanLibrary();
        AudioHome home = openHome().get();
        home.findViewById(R.id.search_btn).performClick();
        MusicSearchActivity search = follow(home, MusicSearchActivity.class);
        EditText field = search.findViewById(R.id.search_field);
        // The match ignores case: "ro" finds the "Ro" in Long Road and nothing else.
        field.setText("ro");
        assertEquals(Arrays.asList("Long Road"), rows(search.getListView()));
        // An empty query lists nothing rather than every song.
        field.setText("");
        assertEquals(0, search.getListView().getCount());
        field.setText("on");
        // "on" matches inside words, in Long and in Song, and the hits come in title order.
        assertEquals(Arrays.asList("Long Road", "River Song"), rows(search.getListView()));
        clickRow(search.getListView(), 0);
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(road, AMPlayerCore.currentUri.toString());
    }

    @Test
    public void aRemovedSongLeavesTheLibraryUntilRestored() {
        addSong("Keep", "A", "X", "Pop", 1000);
        addSong("Drop", "A", "X", "Pop", 1000);
        scanLibrary();
        ActivityController<AudioHome> controller = openHome();
        AudioHome home = controller.get();
        ListView songs = page(home, 0);
        // The listener is called directly with row 0's id, as a long press would; in name order
        // row 0 is Drop.
        songs.getOnItemLongClickListener().onItemLongClick(songs, null, 0, songs.getItemIdAtPosition(0));
        settle();
        assertEquals(Arrays.asList("Keep"), rows(page(home, 0)));
        // A rescan keeps the removal.
        scanLibrary();

        chooseMenu(home, R.id.show_removed_files);
        // Stopping the home here lets restart and resume pick up the reload flag that TrackBrowser
        // sets on a restore.
        controller.pause().stop();
        TrackBrowser removed = follow(home, TrackBrowser.class);
        assertEquals(Arrays.asList("Drop"), rows(removed.getListView()));
        clickRow(removed.getListView(), 0);
        // A restore requeries the removed list, which is then empty.
        assertEquals(0, removed.getListView().getCount());
        controller.restart().resume();
        settle();
        // Drop is back and sorts before Keep.
        assertEquals(Arrays.asList("Drop", "Keep"), rows(page(home, 0)));
    }

    @Test
    public void theLetterIndexMovesToTheLetterAndBackHidesIt() {
        for (char c = 'A'; c <= 'Z'; c++) addSong(c + " song", "A", "X", "Pop", 1000);
        scanLibrary();
        AudioHome home = openHome().get();
        View pageView = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
        GridView letters = pageView.findViewById(R.id.alpha_grid);
        pageView.findViewById(R.id.alpha_btn).performClick();
        assertEquals(View.VISIBLE, letters.getVisibility());
        // While the grid is open, back closes the grid instead of the screen.
        home.onBackPressed();
        assertEquals(View.GONE, letters.getVisibility());
        assertFalse(home.isFinishing());

        pageView.findViewById(R.id.alpha_btn).performClick();
        // Tapping a letter also hides the grid and scrolls the songs list.
        shadowOf(letters).performItemClick(20);
        settle();
        assertEquals(View.GONE, letters.getVisibility());
        assertEquals(19, page(home, 0).getFirstVisiblePosition());
    }
}
