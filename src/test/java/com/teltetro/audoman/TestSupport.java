package com.teltetro.audoman;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;
import com.teltetro.audoman.activities_and_services.AMPlayerUI;
import com.teltetro.audoman.billing.BillingHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Media in the media provider, an installed app, and waits for background work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static String string(int id) {
        return app().getString(id);
    }

    /** Adds a song, known to MediaPlayer too; returns its path. */
    public static String addSong(String title, String artist, String album, String genre, int duration) {
        return addSong(title, artist, album, genre, duration, 1000, 0);
    }

    public static String addSong(String title, String artist, String album, String genre, int duration, long size, long date) {
        ContentValues values = new ContentValues();
        values.put("_size", size);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp3");
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("album_id", Math.abs(album.hashCode() % 1000));
        values.put("genre", genre);
        values.put("duration", duration);
        values.put("is_music", 1);
        return register(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, duration, date);
    }

    public static String addVideo(String title, int duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title + ".mp4");
        values.put("title", title);
        values.put("duration", duration);
        return register(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, duration, 0);
    }

    private static String register(Uri table, ContentValues values, int duration, long date) {
        Uri uri = app().getContentResolver().insert(table, values);
        // The provider stamps the time of the insert; the entry's own date is set after it.
        ContentValues dated = new ContentValues();
        dated.put("date_added", date);
        app().getContentResolver().update(uri, dated, null, null);
        Cursor cursor = app().getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return path;
    }

    /** An install that has been set up: version stored and storage permission granted. */
    public static void setUpInstall() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putInt(string(R.string._prefs_key_last_known_version), 1).apply();
    }

    public static void scanLibrary() {
        new LibraryScanner(app(), false).run();
    }

    /** Lets the main looper and the background threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleepThenIdle(10);
        }
        sleepThenIdle(0);
    }

    /** Moves the main looper's clock on. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gives background tasks already started time to end, then runs the main looper. */
    public static void settle() {
        sleepThenIdle(150);
    }

    private static void sleepThenIdle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service intents the app sent on the service, which the first one creates. */
    public static ServiceController<AMPlayerCore> runServiceIntents(ServiceController<AMPlayerCore> service) {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(AMPlayerCore.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        return service;
    }

    /** Opens AudioHome's pop-up menu with its button and chooses an item, as a user would. */
    public static void chooseMenu(Activity home, int itemId) {
        home.findViewById(R.id.menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle();
    }

    /** The text of the last toast, plain or in the app's own toast layout. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.toast_txt)).getText().toString();
    }

    /** The first and second lines of each row of a list. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            rows.add(row.getString(row.getColumnIndex(row.getColumnIndex("name") >= 0 ? "name" : "title")));
        }
        return rows;
    }

    /** The first column of the first row that a query of the app's database gives. */
    public static String value(String sql, String... args) {
        Cursor row = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(sql, args);
        row.moveToFirst();
        String value = row.getString(0);
        row.close();
        return value;
    }

    public static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        Cursor queue = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery("SELECT title FROM Queue ORDER BY media_index", null);
        while (queue.moveToNext()) titles.add(queue.getString(0));
        queue.close();
        return titles;
    }

    /** Records the events that the app broadcasts from now on. */
    public static List<String> recordEvents() {
        final List<String> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra(string(R.string._eventType)));
            }
        }, new IntentFilter(string(R.string._broadcasterName)));
        return events;
    }

    public static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The app's statics outlive a test. */
    public static void reset() throws Exception {
        field(DatabaseHelper.class, "instance").set(null, null);
        BillingHelper.clearPurchases();
        AMPlayerCore.mediaPlayer = null;
        AMPlayerCore.isAudioMode = false;
        AMPlayerCore.isForegroundActive = false;
        AMPlayerCore.pausedByUser = false;
        AMPlayerCore.isSleepTimerSet = false;
        AMPlayerCore.sleepEndTime = 0;
        AMPlayerCore.sleepTrackLimit = 0;
        AMPlayerCore.pendingResumeUri = "";
        AMPlayerUI.isInForeground = false;
        AMPlayerUI.listMode = "home";
    }
}
