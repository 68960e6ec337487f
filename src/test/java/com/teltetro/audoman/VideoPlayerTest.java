/*
 * Robolectric tests that drive the video player as a user or another app would. A VIEW intent
 * builds the AMPlayerUI screen, the service starts it queues are run on one AMPlayerCore
 * controller, and later actions are sent to that same controller as intents. Results are read from
 * static state the two classes share (currentUri, mediaPlayer, listMode, isInForeground) and from
 * the Videos table, which tests also edit by SQL before a step. Each test begins from reset with a
 * scanned library of three one-minute videos and one song.
 */
package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;
import com.teltetro.audoman.activities_and_services.AMPlayerUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Held so that send and tearDown act on the controller that the last open or runServiceIntents
     * call returned.
     */
    private ServiceController<AMPlayerCore> service;
    private ActivityController<AMPlayerUI> screen;
    /**
     * Holds the URIs of Alpha, Beta and Gamma, in that order, so a list index names a video.
     */
    private List<String> videos;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the install, so that each test's library and preferences start
        // empty.
        reset();
        setUpInstall();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        videos = Arrays.asList(addVideo("Alpha", 60000), addVideo("Beta", 60000), addVideo("Gamma", 60000));
        addSong("Song", "Ann", "Sea", "Pop", 60000);
        scanLibrary();
    }

    @After
    public void tearDown() {
        // A service exists only if the test opened the screen or ran service intents.
        if (service != null) service.destroy();
    }

    // Opened as another app or a browser would: Android resolves the VIEW intent.
    private void open(String uri, String mode) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/mp4").putExtra(string(R.string._mode), mode);
        // Checks that the manifest routes a video/mp4 VIEW intent to AMPlayerUI, so a later
        // failure points at the player and not at the intent filter.
        assertEquals(AMPlayerUI.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        screen = Robolectric.buildActivity(AMPlayerUI.class, intent).setup();
        service = runServiceIntents(service);
        settle();
    }

    private void send(String action) {
        // The startCommand call passes flags 0 and start id 1; only the action suffix varies.
        service.withIntent(new Intent(app(), AMPlayerCore.class).setAction("com.teltetro.audoman.action." + action)).startCommand(0, 1);
        settle();
    }

    private int current() {
        // Returns -1 when the playing URI is not one of the three videos.
        return videos.indexOf(AMPlayerCore.currentUri.toString());
    }

    private static void sql(String statement, Object... args) {
        DatabaseHelper.getInstance(app()).getWritableDatabase().execSQL(statement, args);
    }

    private static int position(String path) {
        return Integer.parseInt(value("SELECT position FROM Videos WHERE path = ?", path));
    }

    @Test
    public void theScreenPlaysTheVideoItIsOpenedWithAndItsSubtitles() throws Exception {
        File srt = new File(app().getFilesDir(), "b.srt");
        Files.write(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
        // With no WHERE clause, every video gets the subtitle file.
        sql("UPDATE Videos SET srt_path = ?", srt.getPath());
        // A song paused before does not hold the video still.
        new QueueLauncher(app(), "songs", "", null, false).run();
        service = runServiceIntents(null);
        send("TOGGLE");
        open(videos.get(1), null);
        // A subtitle file attached before playback shows up as the player's first track, which is
        // timed text.
        assertEquals(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, AMPlayerCore.mediaPlayer.getTrackInfo()[0].getTrackType());
        assertEquals("home", AMPlayerUI.listMode);
        assertEquals(1, current());
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        // Opened again on the video that plays, as from the notification, it does not restart it.
        screen.pause();
        runServiceIntents(service);
        Robolectric.buildActivity(AMPlayerUI.class, new Intent().setData(Uri.parse(videos.get(1)))).setup();
        // No queued service start means the screen did not ask for the playing video to be started
        // again.
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void nextAndPreviousWalkTheListOfTheModeInItsSortAndRepeatMode() {
        // Trace: starting at Gamma (2) with repeat off, next stays at 2 and previous gives 1. With
        // repeat value 2, two steps back go 1, 0, then wrap to 2, and next wraps to 0.
        open(videos.get(2), "folder");
        send("PLAYNEXT");
        assertEquals(2, current());
        send("PLAYPREVIOUS");
        assertEquals(1, current());
        prefs.edit().putInt(string(R.string._prefs_key_repeat), 2).apply();
        send("PLAYPREVIOUS");
        send("PLAYPREVIOUS");
        assertEquals(2, current());
        send("PLAYNEXT");
        assertEquals(0, current());
        // Hidden videos leave the folder's list; a title sort goes by name.
        sql("UPDATE Videos SET visibility = 1 WHERE title = 'Beta'");
        prefs.edit().putString(string(R.string._prefs_key_vdo_sortBy), "title").apply();
        send("PLAYNEXT");
        assertEquals(2, current());
        AMPlayerUI.listMode = "hidden";
        send("PLAYNEXT");
        assertEquals(1, current());
    }

    @Test
    public void thePositionIsSavedOnPauseAndClearedAtTheEnd() {
        open(videos.get(0), null);
        idleFor(10000);
        send("TOGGLE");
        // After ten seconds of play, the pause saves about 10000; the 9000 bound allows for timing
        // slack.
        waitFor(() -> position(videos.get(0)) >= 9000);
        send("TOGGLE");
        // Another 55 seconds passes the 60-second end, so the saved position must fall back to 0.
        idleFor(55000);
        waitFor(() -> position(videos.get(0)) == 0);
    }

    @Test
    public void resumeIsAskedDoneAutomaticallyOrFromTheDefaultStart() {
        sql("UPDATE Videos SET position = 20000");
        open(videos.get(0), null);
        // A saved 20000 first leaves playback at 0 while a dialog asks; its positive button seeks
        // to 20000, within 500 ms.
        assertEquals(0, AMPlayerCore.mediaPlayer.getCurrentPosition(), 500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        runServiceIntents(service);
        settle();
        assertEquals(20000, AMPlayerCore.mediaPlayer.getCurrentPosition(), 500);

        // With autoResume set to "1", PLAY resumes without asking. A def_startpoint of 30000 then
        // takes the place of the saved 20000.
        prefs.edit().putString(string(R.string._prefs_key_autoResume), "1").apply();
        send("PLAY");
        assertEquals(20000, AMPlayerCore.mediaPlayer.getCurrentPosition(), 500);
        sql("UPDATE Videos SET def_startpoint = 30000");
        send("PLAY");
        assertEquals(30000, AMPlayerCore.mediaPlayer.getCurrentPosition(), 500);
    }

    @Test
    public void backgroundPlayGoesOnFromTheSavedPosition() {
        prefs.edit().putBoolean(string(R.string._prefs_key_bg_play), true).apply();
        // Preparing takes a second, in which the saved position reaches the database.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(videos.get(0))).setPreparationDelay(1000);
        open(videos.get(0), null);
        idleFor(11000);
        screen.pause();
        runServiceIntents(service);
        waitFor(() -> position(videos.get(0)) >= 9000);
        idleFor(1000);
        assertFalse(AMPlayerUI.isInForeground);
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertTrue(AMPlayerCore.mediaPlayer.getCurrentPosition() >= 9000);
        // Background play clears the first-background-play flag.
        assertFalse(prefs.getBoolean(string(R.string._prefs_key_first_bg_play), true));
    }

    @Test
    public void aStreamIsRecordedAndHoldsTheWifiLock() throws Exception {
        String stream = "http://localhost/clip.mp4";
        // Robolectric gets a 60-second clip for this URL only, so gone.mp4 below has no media and
        // fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        open(stream, "stream");
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertEquals("clip", value("SELECT title FROM Videos WHERE isStream = 1"));
        // The wifi lock is read by reflection from the service instance and must be released by
        // CLOSE_NOTIFICATION.
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field(AMPlayerCore.class, "wifiLock").get(service.get());
        assertTrue(lock.isHeld());
        send("CLOSE_NOTIFICATION");
        assertFalse(lock.isHeld());
        // An unreachable stream is reported.
        open("http://localhost/gone.mp4", "stream");
        assertEquals(string(R.string.player_error), lastToast());
    }

    @Test
    public void anUnplayableVideoIsReportedAndItsRecordReset() {
        // The error fires one second into playback, so the two seconds of idling reach it.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(videos.get(0))).scheduleErrorAtOffset(1000, 1, 0);
        sql("UPDATE Videos SET position = 20000, audio_track = 2, srt_path = '/x.srt'");
        open(videos.get(0), null);
        idleFor(2000);
        assertEquals(string(R.string.player_error), lastToast());
        waitFor(() -> position(videos.get(0)) == 0);
        // After the error, the row's audio_track is back to -1 and srt_path reads 0, alongside
        // position 0.
        assertEquals("-1 0", value("SELECT audio_track || ' ' || srt_path FROM Videos WHERE path = ?", videos.get(0)));
    }
}
