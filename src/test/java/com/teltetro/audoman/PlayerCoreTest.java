/*
 * Tests the player service on its own. Each test queues three one-minute songs from a chosen start
 * and runs the resulting service intents. It then sends actions, media keys, audio focus changes
 * and broadcasts, and checks the service's static state. The playing song is read back as an index
 * into songs, and repeat modes are switched through preferences between steps. settle and idleFor
 * let background work and the looper's clock run before each check.
 */
package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest {

    /**
     * Set by playQueue from the first service intent. Tests that restart playback replace it, and
     * tearDown destroys the latest one.
     */
    private ServiceController<AMPlayerCore> service;
    /**
     * Paths of Song 0 to Song 2, in the order the queue holds them.
     */
    private final String[] songs = new String[3];
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /**
     * Adds and scans the songs, then starts the queue at songs[start]. The first pending intent
     * creates the service.
     */
    private void playQueue(int start) {
        for (int i = 0; i < 3; i++) songs[i] = addSong("Song " + i, "Ann", "Sea", "Pop", 60000);
        scanLibrary();
        new QueueLauncher(app(), "songs", "", songs[start], false).run();
        service = runServiceIntents(null);
        settle();
    }

    private void send(String action) {
        // Sends an action straight to the running service as a start command, named like the app's
        // own com.teltetro.audoman.action intents.
        service.withIntent(new Intent(app(), AMPlayerCore.class).setAction("com.teltetro.audoman.action." + action)).startCommand(0, 1);
        settle();
    }

    private int current() {
        // The index is -1 when the playing path is none of the three songs.
        return Arrays.asList(songs).indexOf(AMPlayerCore.currentUri.toString());
    }

    private static boolean playing() {
        // After a close the player is null, so null counts as not playing.
        return AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying();
    }

    private void repeat(int mode) {
        // Mode 0 is off, 1 repeats the track, 2 wraps the queue and 3 picks at random, as the
        // tests below show.
        prefs.edit().putInt(string(R.string._prefs_key_repeat_music), mode).apply();
    }

    private static void finishTrack() {
        // Each track lasts 60000 ms, so 61000 ms of looper time passes its end.
        idleFor(61000);
        settle();
    }

    // Android hands a media button to the session's callback.
    private void pressButton(int keyCode) throws Exception {
        // Reads two private mCallback fields in turn, the session's and then the one inside it, to
        // reach the MediaSession.Callback that gets the button.
        Object handler = field(MediaSession.class, "mCallback").get(field(AMPlayerCore.class, "mediaSession").get(service.get()));
        // A press is a down event then an up event, and both are delivered.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ((MediaSession.Callback) field(handler.getClass(), "mCallback").get(handler)).onMediaButtonEvent(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
        settle();
    }

    @Test
    public void playsAQueuedSongPostsItsNotificationAndCountsThePlay() {
        playQueue(1);
        assertTrue(playing());
        assertEquals(1, current());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(Arrays.asList("Song 0", "Song 1", "Song 2"), queueTitles());
        // Starting the song sets its play count to 1 and stamps a last-played time in the Audios
        // table.
        assertEquals("1", value("SELECT play_count FROM Audios WHERE path = ?", songs[1]));
        assertNotEquals("0", value("SELECT last_played FROM Audios WHERE path = ?", songs[1]));
    }

    @Test
    public void nextAndPreviousFollowEachRepeatMode() {
        playQueue(2);
        List<String> events = recordEvents();
        // With repeat off, next at the last song stays put and broadcasts a failure event.
        send("PLAYNEXT");
        assertEquals(2, current());
        assertTrue(events.contains(string(R.string._broadcastActionFailedToChangeMedia)));
        // Mode 2 wraps: next from song 2 goes to 0, and previous from 0 goes back to 2.
        repeat(2);
        send("PLAYNEXT");
        assertEquals(0, current());
        send("PLAYPREVIOUS");
        assertEquals(2, current());
        send("PLAYPREVIOUS");
        assertEquals(1, current());
        // Mode 3 chooses at random, so only a valid index, the shuffle event and playback are
        // checked.
        repeat(3);
        send("PLAYNEXT");
        assertTrue(current() >= 0);
        assertTrue(events.contains(string(R.string._animateShuffle)));
        assertTrue(playing());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        playQueue(1);
        // Mode 1 replays song 1 when it ends.
        repeat(1);
        finishTrack();
        assertEquals(1, current());
        assertTrue(playing());
        // Mode 2 moves on and wraps from song 2 to song 0.
        repeat(2);
        finishTrack();
        assertEquals(2, current());
        finishTrack();
        assertEquals(0, current());
        // With repeat off, songs 0 and 1 end in turn, and the end of song 2 releases the player.
        repeat(0);
        finishTrack();
        finishTrack();
        assertEquals(2, current());
        finishTrack();
        assertNull(AMPlayerCore.mediaPlayer);
        // The queue is cleared in the background, so the test waits for it.
        waitFor(() -> queueTitles().isEmpty());
    }

    @Test
    public void pauseResumeAndToggle() {
        playQueue(0);
        // A PAUSE action is not a user pause, so the RESUME that follows restarts playback.
        send("PAUSE");
        assertFalse(playing());
        send("RESUME");
        assertTrue(playing());
        send("TOGGLE");
        assertFalse(playing());
        // A pause by the user holds until the user plays again.
        send("RESUME");
        assertFalse(playing());
        send("TOGGLE");
        assertTrue(playing());
    }

    @Test
    public void mediaButtonsAndTheHeadsetButton() throws Exception {
        playQueue(0);
        pressButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing());
        pressButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing());
        // A second pause key leaves playback paused rather than toggling it.
        pressButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing());
        pressButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing());
        pressButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, current());
        pressButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, current());
        // One click toggles, two play the next song, three the previous one.
        pressButton(KeyEvent.KEYCODE_HEADSETHOOK);
        // One click followed by 500 ms of looper time leaves the song paused.
        idleFor(500);
        assertFalse(playing());
        // Two clicks move from song 0 to song 1 and start playback again.
        pressButton(KeyEvent.KEYCODE_HEADSETHOOK);
        pressButton(KeyEvent.KEYCODE_HEADSETHOOK);
        idleFor(500);
        settle();
        assertEquals(1, current());
        assertTrue(playing());
        // Three clicks go back from song 1 to song 0.
        for (int i = 0; i < 3; i++) pressButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(0, current());
        // The stop key releases the player.
        pressButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(AMPlayerCore.mediaPlayer);
    }

    @Test
    public void audioFocusAndUnpluggedHeadphones() {
        playQueue(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A duckable loss lowers the volume but keeps playing, and a gain restores it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(AMPlayerCore.isVolumeDucked);
        assertTrue(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(AMPlayerCore.isVolumeDucked);
        // A full loss pauses, and the next gain resumes because the pause was not the user's.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());

        // With the headphone preference off, a becoming-noisy broadcast leaves playback on.
        prefs.edit().putBoolean(string(R.string._prefs_key_headphoneCanPause), false).apply();
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertTrue(playing());
        // With it on, the same broadcast pauses and counts as a user pause.
        prefs.edit().putBoolean(string(R.string._prefs_key_headphoneCanPause), true).apply();
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertFalse(playing());
        assertTrue(AMPlayerCore.pausedByUser);
    }

    @Test
    public void notificationButtonsReachTheRunningService() {
        playQueue(0);
        send("PLAYNEXT");
        // Notification buttons arrive as global broadcasts with these action names, starting here
        // from song 1.
        app().sendBroadcast(new Intent("com.teltetro.audoman.notification.TOGGLE"));
        settle();
        assertFalse(playing());
        app().sendBroadcast(new Intent("com.teltetro.audoman.notification.FF"));
        settle();
        assertEquals(2, current());
        assertTrue(playing());
        app().sendBroadcast(new Intent("com.teltetro.audoman.notification.REW"));
        settle();
        assertEquals(1, current());
        app().sendBroadcast(new Intent("com.teltetro.audoman.notification.CLOSE"));
        settle();
        assertNull(AMPlayerCore.mediaPlayer);
    }

    @Test
    public void continueMusicStartsAtTheGivenPosition() {
        playQueue(0);
        service.withIntent(new Intent(app(), AMPlayerCore.class).setAction("com.teltetro.audoman.action.CONTINUE_MUSIC")
                .putExtra("pos", 30000)).startCommand(0, 1);
        settle();
        // The CONTINUE_MUSIC intent above plays from its pos extra, which is 30000 ms here.
        assertTrue(playing());
        assertEquals(30000, AMPlayerCore.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void toggleDspAppliesTheEffectPreferences() {
        playQueue(0);
        // DSP is off until the preference is set and the service is told to toggle.
        assertFalse(AMPlayerCore.dspEnabled);
        // A surround strength of 600 must reach the virtualizer unchanged.
        prefs.edit().putBoolean(string(R.string._prefs_key_dsp), true).putInt(string(R.string._prefs_key_surround_spk), 600).apply();
        send("TOGGLE_DSP");
        assertTrue(AMPlayerCore.dspEnabled);
        assertTrue(AMPlayerCore.virtualizer.getEnabled());
        assertEquals(600, AMPlayerCore.virtualizer.getRoundedStrength());
        prefs.edit().putBoolean(string(R.string._prefs_key_dsp), false).apply();
        send("TOGGLE_DSP");
        assertFalse(AMPlayerCore.virtualizer.getEnabled());
    }

    @Test
    public void closingEndsPlaybackAndClearsTheQueue() {
        playQueue(0);
        List<String> events = recordEvents();
        // Closing releases the player, tells the UI to close and stops the service.
        send("CLOSE_NOTIFICATION");
        assertNull(AMPlayerCore.mediaPlayer);
        assertTrue(events.contains(string(R.string._coreEventKillUI)));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        waitFor(() -> queueTitles().isEmpty());

        // A new queue after the close starts a fresh service.
        new QueueLauncher(app(), "songs", "", songs[1], false).run();
        service = runServiceIntents(null);
        settle();
        assertTrue(playing());
        // SUICIDE also ends playback and clears the queue.
        send("SUICIDE");
        assertNull(AMPlayerCore.mediaPlayer);
        waitFor(() -> queueTitles().isEmpty());
    }
}
