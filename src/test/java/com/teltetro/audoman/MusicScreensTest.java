/*
 * Drives the home screen, its remote bar, the MusicUI screen and the sleep timer through
 * Robolectric, against a library of three one-minute songs. Each test checks both the widgets and
 * the player service's static state. A click only leaves a service intent pending, so each click
 * is followed by runServiceIntents before the result is checked. The first intent run creates the
 * service, and later intents are run on that same controller, which tearDown destroys.
 */
package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;
import com.teltetro.audoman.activities_and_services.AudioHome;
import com.teltetro.audoman.activities_and_services.MusicUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicScreensTest {

    /**
     * Created by the first service intent a test runs. Later intents are run on it, and tearDown
     * destroys it only if a test set it.
     */
    private ServiceController<AMPlayerCore> service;
    /**
     * Path of Song 0, where play() starts the queue.
     */
    private String first;

    @Before
    public void setUp() throws Exception {
        // The app's statics outlive a test, so they are cleared before any song is added.
        reset();
        setUpInstall();
        // Each song lasts 60000 ms, so 61000 ms of looper time is enough to end one track.
        first = addSong("Song 0", "Ann", "Sea", "Pop", 60000);
        addSong("Song 1", "Ann", "Sea", "Pop", 60000);
        addSong("Song 2", "Ann", "Sea", "Pop", 60000);
        // The scan makes the three songs known to the app before anything is queued.
        scanLibrary();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /**
     * Queues the songs from Song 0 and runs the start intent this sends, creating the service that
     * the test then keeps.
     */
    private void play() {
        new QueueLauncher(app(), "songs", "", first, false).run();
        service = runServiceIntents(null);
        settle();
    }

    /**
     * Resource id the button's current drawable was built from, so the play and pause icons can be
     * compared with R.drawable ids.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAllQueuesEverySongAndPlays() {
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        chooseMenu(home, R.id.action_shuffleall);
        // The menu item starts the service from background work, so the test waits until an intent
        // is pending.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        service = runServiceIntents(null);
        settle();
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        List<String> queue = queueTitles();
        // Shuffle order is not fixed, so the titles are sorted before comparing. The list must
        // still hold exactly the three songs.
        queue.sort(null);
        assertEquals(Arrays.asList("Song 0", "Song 1", "Song 2"), queue);
    }

    @Test
    public void theRemoteBarShowsThePlayerAndDrivesIt() {
        play();
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        View remote = home.findViewById(R.id.remote);
        ImageButton playButton = home.findViewById(R.id.play);
        assertEquals(View.VISIBLE, remote.getVisibility());
        assertEquals("Song 0", ((TextView) home.findViewById(R.id.track_title)).getText().toString());
        // A positive width shows the title was laid out, not only set.
        assertTrue(home.findViewById(R.id.track_title).getWidth() > 0);
        assertEquals(R.drawable.ic_pause_white_24dp, icon(playButton));
        playButton.performClick();
        // The click only sends an intent, so the icon changes only after the service handles it.
        runServiceIntents(service);
        assertEquals(R.drawable.ic_play_white_24dp, icon(playButton));
        // Playing row 2 (Song 2) first means rew then lands on Song 1 and ff returns to Song 2.
        tapSong(home, 2);
        home.findViewById(R.id.rew).performClick();
        runServiceIntents(service);
        assertEquals("Song 1", ((TextView) home.findViewById(R.id.track_title)).getText().toString());
        home.findViewById(R.id.ff).performClick();
        runServiceIntents(service);
        assertEquals("Song 2", AMPlayerCore.currentTitle);
        // Tapping the bar itself opens MusicUI.
        remote.performClick();
        assertEquals(MusicUI.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A click pauses, then a long click closes the player. Afterwards the service holds no
        // media player and the bar is hidden.
        playButton.performClick();
        playButton.performLongClick();
        runServiceIntents(service);
        assertNull(AMPlayerCore.mediaPlayer);
        assertEquals(View.GONE, remote.getVisibility());
        // A tap after the pause and the close must still start playback.
        tapSong(home, 0);
    }

    // A song tapped after a pause, or after a pause and a close, plays.
    private void tapSong(AudioHome home, int row) {
        // Lets the list finish loading before a row is clicked.
        settle();
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(row);
        // The tap starts the service from background work, so the test waits for the pending
        // intent.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        runServiceIntents(service);
        settle();
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
    }

    @Test
    public void musicUiShowsTheSongStepsRepeatAndFollowsTheService() {
        play();
        // Recording starts before the screen is built, so the screen's started event is the first
        // one seen.
        List<String> events = recordEvents();
        ActivityController<MusicUI> controller = Robolectric.buildActivity(MusicUI.class).setup();
        MusicUI screen = controller.get();
        assertEquals(string(R.string._broadcastMusicActionStarted), events.get(0));
        assertEquals("Song 0", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(R.drawable.ic_pause_white_24dp, icon(screen.findViewById(R.id.play)));
        screen.findViewById(R.id.ff).performClick();
        runServiceIntents(service);
        assertEquals("Song 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        screen.findViewById(R.id.play).performClick();
        runServiceIntents(service);
        assertEquals(R.drawable.ic_play_white_24dp, icon(screen.findViewById(R.id.play)));

        Button repeat = screen.findViewById(R.id.repeat);
        String[] labels = screen.getResources().getStringArray(R.array.repeat_modes);
        // Starting from mode 0, each click steps the mode to 1, 2, 3 and then back to 0. The mode
        // is stored in preferences and the matching repeat_modes label is shown.
        for (int mode : new int[]{1, 2, 3, 0}) {
            repeat.performClick();
            assertEquals(mode, PreferenceManager.getDefaultSharedPreferences(app()).getInt(string(R.string._prefs_key_repeat_music), -1));
            assertEquals(labels[mode], repeat.getText().toString());
        }
        // A kill-UI event sent on the app's local broadcast must finish the screen.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(string(R.string._broadcasterName))
                .putExtra(string(R.string._eventType), string(R.string._coreEventKillUI)));
        // Delivers the queued broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Running the rest of the lifecycle lets the screen send its destroyed event.
        controller.pause().stop().destroy();
        settle();
        assertTrue(events.contains(string(R.string._broadcastMusicActionDestroyed)));
    }

    @Test
    public void theSleepTimerStopsAfterItsTracksOrMinutes() throws Exception {
        AudioHome home = Robolectric.buildActivity(AudioHome.class).setup().get();
        chooseMenu(home, R.id.timer);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With both seek bars still at zero, the timer refuses with a toast and stays off.
        dialog.findViewById(R.id.enableBtn).performClick();
        assertEquals(string(R.string.timerFalseCondition), lastToast());
        assertFalse(AMPlayerCore.isSleepTimerSet);
        ((SeekBar) dialog.findViewById(R.id.track_seek)).setProgress(2);
        // With the track bar at 2, the timer is set to stop after two tracks.
        dialog.findViewById(R.id.enableBtn).performClick();
        assertTrue(AMPlayerCore.isSleepTimerSet);
        assertEquals(2, AMPlayerCore.sleepTrackLimit);

        play();
        // The first track ends after 61000 ms, leaving one track of the limit of two, so playback
        // goes on.
        idleFor(61000);
        settle();
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // When the second track ends, the timer stops playback, clears itself and shows the sleep
        // toast.
        idleFor(61000);
        settle();
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        assertFalse(AMPlayerCore.isSleepTimerSet);
        assertEquals(string(R.string.sleepMode), lastToast());

        chooseMenu(home, R.id.timer);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.time_seek)).setProgress(1);
        // One step on the minute bar sets the end time about 60000 ms from now; the check allows
        // 1000 ms either way.
        dialog.findViewById(R.id.enableBtn).performClick();
        assertEquals(60000, AMPlayerCore.sleepEndTime - System.currentTimeMillis(), 1000);
        // Playback is resumed from the home screen's play button.
        home.findViewById(R.id.play).performClick();
        runServiceIntents(service);
        idleFor(2000);
        // Two seconds in, well before the minute is up, playback is still running.
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // The service checks the wall clock every five seconds: the minute is made to have passed.
        AMPlayerCore.sleepEndTime = System.currentTimeMillis() - 1;
        // Clearing lastProgressCheck makes the next tick treat the five-second check as due.
        field(AMPlayerCore.class, "lastProgressCheck").set(service.get(), 0L);
        idleFor(2000);
        // The passed end time stops playback and clears the timer.
        assertFalse(AMPlayerCore.mediaPlayer.isPlaying());
        assertFalse(AMPlayerCore.isSleepTimerSet);
    }
}
