/*
 * Runs media playback as an Android service that owns one shared MediaPlayer and moves through an
 * audio queue or a video playlist, both read from the app's SQLite database. Commands come in as
 * start intents, notification-button broadcasts, media-session callbacks and audio-focus changes,
 * and they lead to startPlayback, pausePlayback, playNext/playPrevious or shutdown. A new item
 * goes through playUri, prepareCurrentMedia and prepareAsync to onPrepared, which restores the
 * stored position, starts playback and refreshes the notification and session metadata. The UI
 * reads state from public static fields and hears of changes through local broadcasts sent by
 * broadcastEvent. releaseResources is the teardown path, and it ends with stopSelf.
 */
package com.teltetro.audoman.activities_and_services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltetro.audoman.DatabaseHelper;
import com.teltetro.audoman.DatabaseTask;
import com.teltetro.audoman.MyApplication;
import com.teltetro.audoman.R;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

/**
 * This class manages all tasks relating to playback. It basically contains
 * MediaPlayer functions and its life cycle.
 * The user interface reads the playback state through the static fields.
 */

public class AMPlayerCore extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {


    /**
     * isForegroundActive becomes true only after startForeground in startForegroundNotification
     * and false wherever stopForeground runs. isAudioMode picks the Queue/Audios path or the
     * Videos playlist path in playback, navigation, position saving and play counting.
     */
    public static boolean isForegroundActive, isAudioMode;
    /**
     * Set in updateNotification from the Audios type column: audio when type is 1, video
     * otherwise. notifyTrackChanged uses it to choose between album art and a video thumbnail.
     */
    public static MediaType mediaType;

    /**
     * While true, startPlayback won't start the player, onCompletion won't advance and
     * startForegroundNotification returns early. The progress runnable reloads the media if the
     * player is found playing anyway.
     */
    public static boolean pausedByUser = false;
    /**
     * Set in prepareCurrentMedia from the URI scheme. restorePlaybackState skips all seeking for
     * streams.
     */
    public static boolean isStreaming;
    /**
     * Mirrors the DSP preference as read on the latest applyAudioEffects call.
     */
    public static boolean dspEnabled;
    /**
     * Cleared at the start of each prepare and by resetVideoRecord, and set only in onPrepared.
     * restorePlaybackState and both notification updaters return early while it is false.
     */
    public static boolean isPrepared;//True when mediaplayer is prepared to play.

    //Sleep timer related
    public static boolean isSleepTimerSet;
    /**
     * sleepEndTime is a wall-clock time in milliseconds, and 0 means there is no time limit. When
     * albumId changes, notifyTrackChanged runs; it is set to -1 for non-audio rows.
     */
    public static long albumId, sleepEndTime = 0L;
    /**
     * sleepTrackLimit 0 means no track limit. With a limit of 2, the second completion while the
     * timer is set pauses playback.
     */
    public static int tracksCompleted = 0, sleepTrackLimit = 0;
    public static boolean isScanning = false, isStarted = false;
    /**
     * Sampled about once a second from the player while it plays. savePosition persists it, and it
     * is reset to 0 when a video record is reset or the service is released.
     */
    static int savedPosition = 0;
    public static String currentTitle;
    /**
     * A single instance is reused across items through reset. It is null until the first prepare
     * and again after releaseResources.
     */
    public static MediaPlayer mediaPlayer = null;

    /**
     * Each effect is attached to the player's audio session with priority 1, created lazily in
     * applyAudioEffects and released and nulled in releaseResources so the next player gets fresh
     * instances.
     */
    public static BassBoost bassBoost = null;
    public static Equalizer equalizer = null;
    public static Virtualizer virtualizer = null;
    /**
     * Reference counting is turned off in onCreate, so any number of acquire calls is undone by
     * one release.
     */
    WifiManager.WifiLock wifiLock;
    /**
     * Set when focus loss allows ducking. onFocusGained reads it to choose a fade back over a
     * restart.
     */
    public static boolean isVolumeDucked = false;
    /**
     * The URI is cleared again once restorePlaybackState has used it to seek.
     */
    public static String pendingResumeUri = "";//Uri whose saved position is restored without asking again.
    /**
     * Holds a fresh timestamp after an audio row and the thumbnail path after a video row.
     * Comparing it with the next thumbnail path decides whether artwork must be reloaded.
     */
    public static String currentArtKey = "";
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    Notification notification;
    private SharedPreferences preferences;
    /**
     * Error broadcasts are suppressed when the previous error came less than 500 ms earlier.
     */
    private long lastErrorTime;

    /**
     * Created in the constructor, so posted runnables run on the looper of the thread that
     * constructs the service.
     */
    private final Handler handler;
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Most database lookups start from this URI's string form. playUri sets it before preparing,
     * because prepareCurrentMedia reads it.
     */
    public static Uri currentUri = Uri.parse("");

    private MediaSession mediaSession;
    /**
     * Counts headset-hook presses inside the 400 ms window of clickTimer.
     */
    private int clickCount = 0;

    /**
     * Only one fade runs at a time, because applyVolumeFade cancels the previous timer before
     * starting a new one.
     */
    CountDownTimer fadeTimer;
    /**
     * Replaced on every startNotificationTask call, and the previous task is cancelled first.
     */
    private NotificationUpdateTask updateTask;

    /**
     * Built in startForegroundNotification. The notification updaters check for null or catch the
     * failure when it has not been built.
     */
    RemoteViews remoteViews = null;

    /**
     * Reposts itself every second until releaseResources removes it.
     */
    private Runnable progressRunnable;
    private CountDownTimer clickTimer;
    /**
     * Throttles the sleep-timer check and the notification time refresh to once every five
     * seconds.
     */
    private long lastProgressCheck;

    /**
     * Set only by the CONTINUE_MUSIC command and cleared at the start of every other command.
     * startPlayback consumes it in its background branch.
     */
    static boolean resumeRequested = false;
    /**
     * Position in milliseconds taken from the "pos" extra and used once by startPlayback.
     */
    private int resumePosition = 0;

    public enum MediaType {
        audio, video
    }

    /**
     * The handler is created here, not in onCreate, so it exists for the runnable scheduled on the
     * first startPlayback.
     */
    public AMPlayerCore() {
        handler = new Handler();
        lastProgressCheck = System.currentTimeMillis();
    }

    /**
     * After a duck, the volume fades back to the preference levels. Otherwise only audio mode
     * restarts, so a video stays paused when focus returns.
     */
    public void onFocusGained() {
        if (isVolumeDucked) restoreVolume();
        else if (isAudioMode) startPlayback();
    }

    /**
     * A duckable loss lowers the volume only. A full loss pauses, and for video it also sets
     * pausedByUser so a later focus gain doesn't restart it.
     */
    public void handleFocusLoss(boolean duck) {
        if (duck) {
            duckVolume();

        } else {
            if (!isAudioMode) pausedByUser = true;
            pausePlayback();
        }
    }

    /**
     * GAIN resumes or un-ducks. LOSS and LOSS_TRANSIENT pause fully. LOSS_TRANSIENT_CAN_DUCK
     * lowers the volume.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    handleFocusLoss(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    handleFocusLoss(true);
                    break;
            }
        }
    };
    /**
     * Registered in prepareCurrentMedia and unregistered in releaseResources. It serves the
     * notification buttons as well as headphone unplug and plug events.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "com.teltetro.audoman.notification.CLOSE":
                    shutdown();
                    break;
                case "com.teltetro.audoman.notification.TOGGLE":
                    togglePlayPause();
                    break;
                case "com.teltetro.audoman.notification.FF":
                    // playNext returns false when no item follows and no wrap applies, so the UI
                    // is told the media did not change.
                    if (!playNext()) {
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    }
                    break;
                case "com.teltetro.audoman.notification.REW":
                    // Passing true lets a playing video jump back to its start instead of changing
                    // item when the rewind preference is on.
                    if (!playPrevious(true)) {
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    }
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    // Pauses on unplug unless the preference is off (it defaults to on), and sets
                    // pausedByUser so nothing restarts playback by itself.
                    if (preferences.getBoolean(context.getResources().getString(R.string._prefs_key_headphoneCanPause), true)) {
                        pausePlayback();
                        pausedByUser = true;
                    }
                    break;
                case AudioManager.ACTION_HEADSET_PLUG:
                    // Effects are reapplied because headset and speaker keep separate equalizer
                    // and surround settings. The UI is then told to reload its DSP controls.
                    applyAudioEffects();

                    broadcastEvent(getString(R.string._coreEventReloadDSP_UI));
                    break;
            }

        }
    };

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When an item ends, the position is saved, the sleep timer is counted, and then repeat mode
     * decides. Modes 0, 2 and 3 try playNext; mode 0 shuts down when that fails, mode 2 loops the
     * same item when it fails, and mode 1 always loops the same item.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With reset true, a video stored at 3.5 s or later is written as 0, so it restarts from
        // the beginning next time.
        savePosition(true);
        if (isSleepTimerSet) {
            tracksCompleted++;
            checkSleepTimer();
        } else tracksCompleted = 0;//Resets the track counter when no sleep timer is set

        int repeatMode = getRepeatMode();

        broadcastEvent(getString(R.string._coreEventplaybackComplete));
        // checkSleepTimer may have just set pausedByUser, and then nothing follows the finished
        // item.
        if (pausedByUser) {
            return;
        }
        if (repeatMode != 1) {
            if (playNext()) {
                return;
            }
            if (repeatMode != 2) {
                shutdown();
                return;
            }
        }
        //loop the same...
        mp.seekTo(0);
        mp.start();
        updatePlayCount();
        broadcastEvent(getString(R.string._animateRewind));
    }

    /**
     * There are two independent limits, and reaching either one pauses, clears all timer state and
     * shows a toast. onCompletion checks the track count, and the progress runnable checks the
     * time about every five seconds. Example: with a limit of 3, the third completion makes
     * tracksCompleted 3 ≥ 3, and playback pauses.
     */
    private void checkSleepTimer() {

        if (isSleepTimerSet) {
            int trackLimit = sleepTrackLimit;

            if (!(trackLimit == 0) && tracksCompleted >= trackLimit) {

                //reached destination.
                pausePlayback();
                tracksCompleted = 0;
                pausedByUser = true;
                isSleepTimerSet = false;
                sleepEndTime = 0;
                sleepTrackLimit = 0;
                showToast(getString(R.string.sleepMode));
            }

            // If the track limit has just fired, sleepEndTime is already 0 here, so the pause and
            // toast don't run twice.
            if (sleepEndTime != 0 && System.currentTimeMillis() >= sleepEndTime) {
                //reached destination.
                pausePlayback();
                tracksCompleted = 0;
                pausedByUser = true;
                isSleepTimerSet = false;
                sleepEndTime = 0;
                sleepTrackLimit = 0;
                showToast(getString(R.string.sleepMode));

            }
        }

    }

    /**
     * Creates the media session that receives hardware media buttons and transport controls. Its
     * session activity opens MusicUI.
     */
    private void initMediaSession() {
        mediaSession = new MediaSession(this, "AM_MusicService");
        mediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                // Only key-up events act, so each press acts once. Key-down events are consumed
                // without action when a player exists.
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null && mediaPlayer != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        switch (event.getKeyCode()) {
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                // The explicit play and pause keys act only when the state
                                // differs, because togglePlayPause always flips it.
                                if (mediaPlayer == null || mediaPlayer.isPlaying()) return true;
                                togglePlayPause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                if (mediaPlayer == null || !mediaPlayer.isPlaying()) return true;
                                togglePlayPause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                togglePlayPause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                            case KeyEvent.KEYCODE_MEDIA_EJECT:
                                shutdown();
                                break;
                            // Example: two presses 200 ms apart. The second press cancels and
                            // restarts the timer, which finishes 400 ms later with a count of 2
                            // and calls playNext. A third press acts at once without waiting.
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                //one click toggles, two clicks play next, three clicks play previous
                                clickTimer.cancel();
                                clickCount++;
                                if (clickCount >= 3) {
                                    playPrevious(false);
                                    clickCount = 0;
                                } else clickTimer.start();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                playPrevious(false);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                playNext();
                                break;
                            default:
                                // Other keys fall back to the platform's default handling.
                                return super.onMediaButtonEvent(mediaButtonEvent);
                        }

                    }
                    return true;
                }
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause() {
                super.onPause();
                // Goes through togglePlayPause so that pausedByUser is set as for a user pause.
                pauseIfPlaying();
            }

            @Override
            public void onPlay() {
                super.onPlay();
                resumeIfStopped();
                mediaSession.setActive(true);

            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                playNext();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                playPrevious(false);
            }

            @Override
            public void onStop() {
                super.onStop();
                mediaSession.setActive(false);
                // Stopping from the session tears down the whole service, not only the player.
                shutdown();

            }
        });


        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent intent = new Intent(this, MusicUI.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mediaSession.setSessionActivity(pendingIntent);
        mediaSession.setActive(true);
    }

    /**
     * Teardown order: clear the sleep timer, unregister the receiver, clear the Queue table in
     * audio mode, save the position before savedPosition is zeroed, drop audio focus, stop
     * progress polling, release the player, effects and Wi-Fi lock, and stop the service.
     */
    private void releaseResources() {

        isSleepTimerSet = false;
        tracksCompleted = 0;
        try {
            // unregisterReceiver throws when the receiver was never registered, for example when
            // onCreate fails before any prepare or when shutdown runs twice. That exception is
            // caught.
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isAudioMode == true) {
            // The queue is emptied in the background, so the caller doesn't wait for the delete.
            new DatabaseTask(this, "DELETE FROM Queue").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // This must run before savedPosition is set to 0 below, or the last position would be
        // lost.
        savePosition(false);
        abandonAudioFocus();
        handler.removeCallbacks(progressRunnable);
        savedPosition = 0;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();

            mediaPlayer = null;
        }

        // The effects belong to the released player's session. Nulling them makes
        // applyAudioEffects build new ones for the next player.
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        try {
            // When onCreate fails to open the database, it calls this method before wifiLock
            // exists, so the null lock is caught here.
            if (wifiLock.isHeld()) wifiLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.getInstance().releaseThumbnail();//releasing thumbnail.
        stopSelf();
    }

    /**
     * pausedByUser is set before the call in both branches, because startPlayback refuses to start
     * while it is true and the notification logic reads it.
     */
    private void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                pausedByUser = true;
                pausePlayback();
            } else {

                pausedByUser = false;
                startPlayback();
            }
        }
    }

    /**
     * Asks for permanent focus on the music stream. Losses arrive later through focusListener.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void abandonAudioFocus() {

        audioManager.abandonAudioFocus(focusListener);
    }

    /**
     * Drops both channels to 2% of full volume. restoreVolume later brings them back through the
     * configured fade.
     */
    private void duckVolume() {

        if (mediaPlayer != null) {
            float vol = 0.02f;
            mediaPlayer.setVolume(vol, vol);
            isVolumeDucked = true;
        }
    }

    private void restoreVolume() {
        if (mediaPlayer != null) {
            applyVolumeFade();
            isVolumeDucked = false;
        }
    }

    /**
     * Tells the UI and then updates the session metadata, so lock-screen and system controls show
     * the same title and art.
     */
    private void notifyMediaChanged() {
        broadcastEvent(getString(R.string._coreEventMediaChanged));
        updateMetadata();
    }


    /**
     * Notification work runs on the thread-pool executor. A pending task is cancelled first so
     * that at most one new update is queued per call.
     */
    private void startNotificationTask(boolean removeNotification) {

        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }
        updateTask = new NotificationUpdateTask();
        updateTask.runWithFlag(removeNotification);
    }

    /**
     * Loads artwork into the application object: the video thumbnail found by the current URI's
     * path, or the album art for albumId.
     */
    private void notifyTrackChanged() {
        if (mediaType == MediaType.video) {
            MyApplication.getInstance().loadThumbnail(getThumbnailPath(currentUri.toString()));
            MyApplication.getInstance().refreshArtwork(true, true);
        } else {
            MyApplication.getInstance().loadAlbumArt(albumId);
            MyApplication.getInstance().refreshArtwork(false, true);
        }
    }

    /**
     * The title goes under both the display and plain title keys. Art is added only when the
     * application holds a bitmap.
     */
    private void updateMetadata() {

        MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
        metaDataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, currentTitle);
        metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle);
        Bitmap bitmap = MyApplication.getInstance().getArtwork();
        if (bitmap != null) {
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap);
        }

        mediaSession.setMetadata(metaDataBuilder.build());

    }

    /**
     * Runs updateNotification off the main thread, since that method queries the database and
     * decodes bitmaps.
     */
    private class NotificationUpdateTask extends AsyncTask<String, Void, String> {

        boolean removeNotification;

        private NotificationUpdateTask() {

        }

        @Override
        protected String doInBackground(String... strings) {
            // A task cancelled before it started skips the update.
            if (isCancelled()) return null;

            updateNotification(removeNotification);
            return "Executed";
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * The flag is stored before execution so doInBackground reads the value the caller passed.
         */
        private void runWithFlag(boolean removeNotification) {

            this.removeNotification = removeNotification;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }


        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * The time text changes only while playing. The notification is still re-posted when paused,
     * keeping the last time shown. Example: 65000 of 3725000 ms shows "01:05 / 01:02:05".
     */
    private void updateNotificationTime() {
        if (!isPrepared) return;
        try {
            if (mediaPlayer != null && isForegroundActive && remoteViews != null) {
                if (mediaPlayer.isPlaying()) {

                    int current = mediaPlayer.getCurrentPosition(), total = mediaPlayer.getDuration();
                    remoteViews.setTextViewText(R.id.noti_time, formatTime(current) + " / " + formatTime(total));

                }

                // Uses id 1, the id given to startForeground, so this replaces the foreground
                // notification instead of adding one.
                notificationManager.notify(1, notification);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the current item, audio by path in Audios and video by id in Videos. It then fills
     * title, thumbnail and tap action, or an error image when no single row is found. Finally it
     * drops foreground when asked or when the UI is visible, and otherwise re-posts.
     */
    private void updateNotification(boolean removeNotification) {
        if (!isPrepared) return;
        updateNotificationTime();

        Cursor cursor;
        if (isAudioMode == true) {
            cursor = queryAudioRecord();
        } else cursor = queryVideoById(getVideoIdByPath(currentUri.toString()));
        try {
            if (isForegroundActive) {

                if (mediaPlayer != null && (mediaPlayer.isPlaying())) {
                    remoteViews.setImageViewResource(R.id.noti_play, R.drawable.ic_pause_circle);
                } else
                    remoteViews.setImageViewResource(R.id.noti_play, R.drawable.ic_play_circle_fill);

                // The video branch uses Videos columns by position: column 2 as the title and
                // column 8 decoded as an image file.
                if (cursor != null && cursor.getCount() == 1 && !isAudioMode) {

                    cursor.moveToFirst();

                    currentTitle = cursor.getString(2);
                    remoteViews.setTextViewText(R.id.noti_title, currentTitle);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 2 halves each dimension while decoding, and the scale below
                    // halves it again. Example: a 1280×720 image becomes 640×360 and then 320×180.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(cursor.getString(8), options);
                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                Math.round(bitmap.getWidth() * 0.5f),
                                Math.round(bitmap.getHeight() * 0.5f),
                                false);
                    }

                    remoteViews.setImageViewBitmap(R.id.noti_thumb, bitmap);
                    Intent intent = new Intent(this, AMPlayerUI.class);
                    // Tapping reopens the player UI on the same URI and list mode.
                    intent.setData(currentUri);
                    intent.putExtra(getString(R.string._mode), AMPlayerUI.listMode);

                    notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);


                } else if (isAudioMode && cursor != null && cursor.getCount() == 1) {

                    cursor.moveToFirst();

                    // Columns follow queryAudioRecord's order: 1 title, 2 album_id, 4 type.
                    currentTitle = cursor.getString(1);
                    remoteViews.setTextViewText(R.id.noti_title, currentTitle);

                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = null;
                    // Type 1 rows take album art from the media store's albumart content URI for
                    // the album id.
                    if (cursor.getInt(4) == 1) {
                        mediaType = MediaType.audio;
                        // A new timestamp each time means the thumbnail-path comparison below
                        // always differs after an audio row.
                        currentArtKey = "" + System.currentTimeMillis();
                        long id = cursor.getLong(2);
                        // Artwork is reloaded for the app only when the album changes, not on
                        // every refresh.
                        if (albumId != id) {
                            albumId = id;
                            notifyTrackChanged();

                        }
                        try {
                            Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                            // openFileDescriptor throws when the album has no art. The catch
                            // leaves the bitmap null, which clears the image.
                            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(artUri, "r");
                            if (parcelFileDescriptor != null) {
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mediaType = MediaType.video;
                        albumId = -1;
                        String thumbnailPath = getThumbnailPath(cursor.getString(0));
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeFile(thumbnailPath, options);
                        // The artwork is reloaded only when the thumbnail path differs from the
                        // last one shown.
                        if (!currentArtKey.equals(thumbnailPath)) {
                            currentArtKey = thumbnailPath;
                            notifyTrackChanged();
                        }

                    }

                    if (bitmap != null) {
                        bitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                Math.round(bitmap.getWidth() * 0.5f),
                                Math.round(bitmap.getHeight() * 0.5f),
                                false);
                    }

                    remoteViews.setImageViewBitmap(R.id.noti_thumb, bitmap);

                    Intent intent = new Intent(this, MusicUI.class);
                    notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
                } else {

                    // When no row is found, the raw URI is shown as the title. The error string
                    // remains only if currentUri is null.
                    currentTitle = getString(R.string.unableToFetchData);
                    if (currentUri != null) currentTitle = currentUri.toString();
                    remoteViews.setTextViewText(R.id.noti_title, currentTitle);
                    remoteViews.setImageViewResource(R.id.noti_thumb, R.drawable.ic_error_outline);
                }

                // While the player UI is visible the notification is dropped, because the activity
                // shows the controls.
                if (removeNotification || AMPlayerUI.isInForeground) {
                    stopForeground(true);
                    isForegroundActive = false;
                } else notificationManager.notify(1, notification);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Setup order: click timer, audio manager, database, Wi-Fi lock, preferences, notification
     * cleanup, media session. A database failure releases everything and tells the UI to close,
     * but the setup after it still runs.
     */
    @Override
    public void onCreate() {

        // A 400 ms window for counting headset-hook presses. Ticks are ignored, and only onFinish
        // acts.
        clickTimer = new CountDownTimer(400, 1) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // One press toggles and two presses skip forward. Three presses are handled
                // immediately in the key handler, so they never reach here.
                if (clickCount == 1) {
                    togglePlayPause();
                } else if (clickCount == 2) {
                    playNext();
                }
                clickCount = 0;

            }
        };


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        lastErrorTime = 0;

        SQLiteOpenHelper databaseHelper = DatabaseHelper.getInstance(this);
        // On failure sqLiteDatabase stays null. The query helpers check for null and return null,
        // 0 or an empty string.
        try {
            sqLiteDatabase = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            sqLiteDatabase = null;
            releaseResources();
            broadcastEvent(getString(R.string._coreEventPlayerError));
            broadcastEvent(getString(R.string._coreEventKillUI));

            e.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string._wifiLock));
        // Turning off reference counting lets startPlayback and prepareCurrentMedia acquire
        // repeatedly while one release in releaseResources frees the lock.
        wifiLock.setReferenceCounted(false);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes any notification left from an earlier run before a new one is posted.
        notificationManager.cancelAll();
        initMediaSession();
    }

    @Override
    public void onDestroy() {
        mediaSession.release();
        shutdown();
    }

    /**
     * Resets the failed video's stored position and tracks, broadcasts at most once per 500 ms
     * burst, and in repeat mode 1 closes the UI. Returning false makes MediaPlayer call
     * onCompletion next, which moves on or loops according to repeat mode.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        //Reset error video record...To try play it for next time
        resetVideoRecord();
        // Example: errors 300 ms apart broadcast only once, because lastErrorTime is refreshed on
        // every error, including suppressed ones.
        if (System.currentTimeMillis() - lastErrorTime > 500)
            broadcastEvent(getString(R.string._coreEventPlayerError));
        lastErrorTime = System.currentTimeMillis();
        if (getRepeatMode() == 1) {
            broadcastEvent(getString(R.string._coreEventKillUI));
        }
        return false;
    }

    /**
     * isPrepared is set first, because restorePlaybackState and the notification updaters return
     * early while it is false. Seeking happens before start.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        broadcastEvent(getString(R.string._coreEventPlayerReady));
        restorePlaybackState();
        startPlayback();
        notifyMediaChanged();
        updatePlayCount();
    }

    /**
     * A null intent, as on a sticky restart after the process was killed, stops the service. Any
     * other command clears resumeRequested first, so only CONTINUE_MUSIC leaves it set.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            resumeRequested = false;
            switch (intent.getAction()) {
                case "com.teltetro.audoman.action.PLAY":
                    prepareCurrentMedia();
                    break;
                case "com.teltetro.audoman.action.CONTINUE_MUSIC":
                    resumeRequested = true;
                    // The resume position in milliseconds, applied in startPlayback's background
                    // branch once the player starts.
                    resumePosition = intent.getIntExtra("pos", 0);
                    prepareCurrentMedia();
                    break;
                case "com.teltetro.audoman.action.TOGGLE_DSP":
                    // Rereads the DSP preferences and applies them to the current player.
                    applyAudioEffects();
                    break;
                case "com.teltetro.audoman.action.PAUSE":
                    pausePlayback();
                    break;
                case "com.teltetro.audoman.action.SUICIDE":
                    // Releases everything without the kill-UI broadcast and notification drop that
                    // shutdown sends first.
                    releaseResources();
                    break;
                case "com.teltetro.audoman.action.PLAYNEXT":
                    if (!playNext()) {
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    }
                    break;
                case "com.teltetro.audoman.action.PLAYPREVIOUS":
                    if (!playPrevious(true)) {
                        broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    }
                    break;
                case "com.teltetro.audoman.action.RESUME":
                    startPlayback();
                    break;
                case "com.teltetro.audoman.action.SAVE_POSITION":
                    savePosition(false);
                    break;
                case "com.teltetro.audoman.action.TOGGLE":
                    togglePlayPause();
                    break;
                case "com.teltetro.audoman.action.CLOSE_NOTIFICATION":
                    shutdown();
                    break;
                case "com.teltetro.audoman.action.BG_PLAY":
                    playInBackground();
                    break;
                case "com.teltetro.audoman.action.LOCK_WIFI":
                    try {
                        // The lock keeps Wi-Fi awake for network playback. Failures are only
                        // logged.
                        wifiLock.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }

        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Every call activates the session, schedules polling, tries the foreground notification and
     * takes the Wi-Fi lock. The player starts only with audio focus, when not paused by the user
     * and not already playing: either the UI is visible and the device unlocked, or it is audio
     * mode or background play is allowed. Otherwise a video stays paused.
     */
    private void startPlayback() {
        mediaSession.setActive(true);
        scheduleProgressUpdates();
        startForegroundNotification();
        try {
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (requestAudioFocus()) {

            if (mediaPlayer != null) {

                if (!pausedByUser && !mediaPlayer.isPlaying()) {

                    if (AMPlayerUI.isInForeground == true && !isKeyguardLocked()) {
                        mediaPlayer.start();
                        applyVolumeFade();
                    } else if (isAudioMode || preferences.getBoolean(getString(R.string._prefs_key_bg_play), false)) {
                        mediaPlayer.start();
                        // A pending resume position is applied only in this background branch,
                        // after start.
                        if (resumeRequested) {
                            mediaPlayer.seekTo(resumePosition);
                            resumePosition = 0;
                            resumeRequested = false;
                        }
                        applyVolumeFade();
                    }

                }
            }

        } else {
            // Without focus the player is not started. The UI is told, and the notifications below
            // are still refreshed.
            broadcastEvent(getString(R.string._coreEventNoAudioFocus));
        }

        notifyMediaChanged();
        startNotificationTask(false);

    }


    /**
     * Per-channel targets come from preferences on a 0–100 scale mapped to 0.0–1.0. With fading
     * on, the volume starts at 0, rises by 0.1 on each 300 ms tick up to the target, and is set
     * exactly when the three seconds end. Example: a left value of 50 gives a target of 0.5,
     * reached after five ticks (about 1.5 s) and then held.
     */
    private void applyVolumeFade() {
        float vol_left = preferences.getInt(getString(R.string._prefs_key_vol_l), 100) / 100f;
        float vol_right = preferences.getInt(getString(R.string._prefs_key_vol_r), 100) / 100f;
        if (!preferences.getBoolean(getString(R.string._prefs_key_audio_fade), true)) {
            if (mediaPlayer != null)
                mediaPlayer.setVolume(vol_left, vol_right);
            return;
        }


        if (fadeTimer != null) {
            fadeTimer.cancel();
        }
        // Starts silent so the first tick is the first audible step.
        if (mediaPlayer != null) mediaPlayer.setVolume(0, 0);
        fadeTimer = new CountDownTimer(3000, 300) {
            float left = 0, right = 0;

            @Override
            public void onTick(long l) {
                if (mediaPlayer != null) {
                    left += .1;
                    right += .1;
                    if (left > vol_left) left = vol_left;
                    if (right > vol_right) right = vol_right;
                    mediaPlayer.setVolume(left, right);
                }
            }

            @Override
            public void onFinish() {
                if (mediaPlayer != null) mediaPlayer.setVolume(vol_left, vol_right);
            }

        };
        fadeTimer.start();

    }

    /**
     * Asks the UI whether to resume. It sends the stored position and the default start point so
     * the UI can offer both.
     */
    private void broadcastResumePoint(int resumeFrom, int defStart) {
        Intent intent = new Intent(getString(R.string._broadcasterName));
        intent.putExtra(getString(R.string._eventType), getString(R.string._coreEventPlayerAskForResume));
        intent.putExtra(getString(R.string._resumePoint), resumeFrom);
        intent.putExtra(getString(R.string._defStart), defStart);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Goes through togglePlayPause, so pausedByUser follows the session's play command.
     */
    private void resumeIfStopped() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            togglePlayPause();
        }
    }

    /**
     * Goes through togglePlayPause, so a session pause counts as a user pause.
     */
    private void pauseIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            togglePlayPause();
        }
    }

    /**
     * The position is saved before pausing. The notification and session are refreshed even when
     * no player exists.
     */
    private void pausePlayback() {
        // will pause video and update notification as per preferences.
        savePosition(false);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        }
        notifyMediaChanged();
        startNotificationTask(false);
    }

    /**
     * Resets and prepares the current URI again. onPrepared then restores the position, and
     * startPlayback won't start while pausedByUser is set.
     */
    private void reloadMedia() {
        savePosition(false);
        mediaPlayer.reset();
        prepareCurrentMedia();
    }

    /**
     * Audio rows are matched by the raw URI. Video rows are matched after resolveMediaPath, so a
     * content or file URI maps to the stored path. The update runs in the background.
     */
    private void updatePlayCount() {
        if (currentUri == null) return;
        long currentTime = System.currentTimeMillis();
        if (isAudioMode) {
            executeUpdate("UPDATE Audios SET last_played = ?,play_count = play_count+1 WHERE path = ?;",
                    new String[]{String.valueOf(currentTime), currentUri.toString()});

        } else {
            executeUpdate("UPDATE Videos SET play_count = play_count +1, last_played = ? WHERE path = ?;",
                    new String[]{String.valueOf(currentTime), resolveMediaPath(currentUri.toString())});


        }
    }

    /**
     * Prepares the current URI. When it becomes ready, startPlayback decides by mode and
     * preferences whether it plays.
     */
    private void playInBackground() {
        prepareCurrentMedia();
        MyApplication.getInstance().sendAnalyticsEvent(getString(R.string.ga_play_bg), getString(R.string.ga_play_bg), currentUri.toString());

    }

    /**
     * For video, it finds the current id in the ordered playlist and plays the row after it. The
     * scan stops before the last row, so when the current item is last only repeat mode 2 moves,
     * wrapping to the first row. Example: 3 rows with the current item second; the second pass
     * matches and plays the third row.
     */
    private boolean playNext() {
        boolean moved = false;

        pausedByUser = false;
        if (isAudioMode) return playNextInQueue();

        int repeatMode = getRepeatMode();
        savePosition(false);
        pausedByUser = false;
        int currentId = getVideoIdByPath(currentUri.toString());
        Cursor cursor = queryPlaylist();

        // Returns false without the ready broadcast, since no playlist could be read.
        if (cursor == null) return false;
        if (cursor.getCount() >= 1) {
            int count = cursor.getCount();
            // get next file.
            cursor.moveToFirst();
            // In repeat mode 3, queryPlaylist already returned random order, so the first row is
            // the pick.
            if (repeatMode == 3) {
                //the playlist is already in random order
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateShuffle));
                cursor.close();
                return true;
            }
            for (int i = 1; i <= count; i++) { //cursor has reached last limit
                if (i == count) break;
                if (cursor.getInt(0) == currentId) {
                    cursor.moveToNext();
                    playUri(cursor.getString(1), cursor.getString(2));
                    moved = true;
                    break;
                }
                cursor.moveToNext();
            }
            if (moved == false && repeatMode == 2) {
                cursor.moveToFirst();
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateRepeat));
                moved = true;

            }
        }
        cursor.close();
        // When nothing changed, the UI gets the ready event so it restores its controls for the
        // current item.
        if (moved == false) broadcastEvent(getString(R.string._coreEventPlayerReady));
        return moved;
    }

    /**
     * Matches queue rows by path against currentUri, in media_index order. A queue of one row or
     * none returns false without a broadcast. Repeat mode 3 picks any row at random, which may be
     * the current item.
     */
    private boolean playNextInQueue() {
        int repeatMode = getRepeatMode();
        Cursor cursor = queryQueue();
        boolean moved = false;
        if (cursor != null && cursor.getCount() > 1) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            if (repeatMode == 3) {
                Random random = new Random();
                cursor.moveToPosition(random.nextInt(count));
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateShuffle));
                cursor.close();
                return true;
            }
            for (int i = 1; i <= count; i++) {
                if (i == count) break;
                // Paths are compared as exact strings, so currentUri must use the same form as the
                // queued path.
                if (cursor.getString(1).equals(currentUri.toString())) {
                    cursor.moveToNext();
                    playUri(cursor.getString(1), cursor.getString(2));
                    moved = true;
                    break;
                }
                cursor.moveToNext();
            }
            if (moved == false && repeatMode == 2) {
                cursor.moveToFirst();
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateRepeat));
                moved = true;
            }
            cursor.close();
            if (moved == false) broadcastEvent(getString(R.string._coreEventPlayerReady));
            return moved;
        }
        if (cursor != null) cursor.close();
        return moved;
    }

    /**
     * When the rewind preference is on and the track has played for more than 3.5 s, it jumps to
     * the start and reports success, while sending the failed-change event so the UI knows the
     * item stayed the same. Otherwise the scan runs backwards from the last row, and repeat mode 2
     * wraps to the last row.
     */
    private boolean playPreviousInQueue() {
        int repeatMode;
        boolean moved = false;
        if (preferences.getBoolean(getString(R.string._prefs_key_oneClickRewMusic), false) && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                if (mediaPlayer.getCurrentPosition() > 3500) {
                    mediaPlayer.seekTo(0);
                    broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                    return true;
                }
            }
        }

        repeatMode = getRepeatMode();

        Cursor cursor = queryQueue();
        if (cursor == null) return false;
        if (cursor.getCount() <= 1) {
            cursor.close();
            return false;
        }
        // Example: 3 rows with the current item first. The scan visits rows 2 and 1 and stops at
        // position 0 without matching, so only repeat mode 2 moves, to the last row.
        cursor.moveToLast();

        int count = cursor.getCount();
        if (repeatMode == 3) {
            Random random = new Random();
            int position = random.nextInt(count);
            cursor.moveToPosition(position);
            playUri(cursor.getString(1), cursor.getString(2));
            broadcastEvent(getString(R.string._animateShuffle));
            cursor.close();
            return true;
        } else {

            for (int i = 1; i <= count; i++) {

                if (cursor.getPosition() == 0) break;

                if (cursor.getString(1).equals(currentUri.toString())) {
                    cursor.moveToPrevious();
                    playUri(cursor.getString(1), cursor.getString(2));
                    moved = true;
                    break;
                }
                cursor.moveToPrevious();
            }
            if (moved == false && repeatMode == 2) {
                cursor.moveToLast();
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateRewind));
                moved = true;
            }
            cursor.close();
            if (moved == false) broadcastEvent(getString(R.string._coreEventPlayerReady));
            return moved;
        }

    }

    /**
     * Mirrors playNext for video but scans backwards. seekBackwardIfPlaying is true for
     * notification and intent commands and false for media buttons, so only the former can restart
     * the current video instead of changing item.
     */
    private boolean playPrevious(boolean seekBackwardIfPlaying) {
        boolean moved = false;
        pausedByUser = false;

        if (isAudioMode) {
            return playPreviousInQueue();
        }
        if (preferences.getBoolean(getString(R.string._prefs_key_oneClickRewVdo), false) && seekBackwardIfPlaying
                && mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (mediaPlayer.getCurrentPosition() > 3500) {
                mediaPlayer.seekTo(0);
                // After the jump, savePosition(true) writes 0 when 3.5 s or more had been sampled,
                // so the restarted video isn't later resumed from its old point.
                savePosition(true);
                broadcastEvent(getString(R.string._broadcastActionFailedToChangeMedia));
                return true;
            }
        }
        int repeatMode = getRepeatMode();
        savePosition(false);


        pausedByUser = false;
        int currentId = getVideoIdByPath(currentUri.toString());
        Cursor cursor = queryPlaylist();

        if (cursor == null) return false;
        // An empty playlist returns false without the ready broadcast.
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        int count = cursor.getCount();
        cursor.moveToLast();
        // In shuffle the list is already random, so the last row serves as the pick.
        if (repeatMode == 3) {
            //the playlist is already in random order
            playUri(cursor.getString(1), cursor.getString(2));
            broadcastEvent(getString(R.string._animateShuffle));
            cursor.close();
            return true;
        } else {

            for (int i = 1; i <= count; i++) {

                if (cursor.getPosition() == 0) break;
                if (cursor.getInt(0) == currentId) {
                    cursor.moveToPrevious();
                    playUri(cursor.getString(1), cursor.getString(2));
                    moved = true;
                    break;
                }
                cursor.moveToPrevious();


            }
            if (moved == false && repeatMode == 2) {
                cursor.moveToLast();
                playUri(cursor.getString(1), cursor.getString(2));
                broadcastEvent(getString(R.string._animateRewind));
                moved = true;
            }
        }
        cursor.close();
        if (moved == false) broadcastEvent(getString(R.string._coreEventPlayerReady));
        return moved;
    }

    /**
     * currentUri is set first because prepareCurrentMedia reads it. Title and path are published
     * while preparation runs asynchronously.
     */
    private void playUri(String uri, String title) {

        currentUri = Uri.parse(uri);
        prepareCurrentMedia();
        AMPlayerUI.mediaTitle = title;
        currentTitle = title;
        AMPlayerUI.mediaPath = uri;
        mediaSession.setActive(true);
    }

    /**
     * Order: register the receiver once, take the Wi-Fi lock, obtain a reset player, apply
     * effects, detect a stream, reset again, mute, set the source and prepare asynchronously.
     */
    private void prepareCurrentMedia() {


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.teltetro.audoman.notification.TOGGLE");
        filter.addAction("com.teltetro.audoman.notification.CLOSE");
        filter.addAction("com.teltetro.audoman.notification.FF");
        filter.addAction("com.teltetro.audoman.notification.REW");
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);

        // Registered on the first prepare only, while no player exists: a second registration
        // would deliver each broadcast twice. releaseResources is where it is unregistered.
        if (mediaPlayer == null) registerReceiver(headsetReceiver, filter);

        isPrepared = false;
        try {
            wifiLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        initPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        applyAudioEffects();
        String uri = currentUri.toString().toLowerCase();
        if (uri.startsWith("http") || uri.startsWith("rtm") || uri.startsWith("rtp") || uri.startsWith("rts")) {
            isStreaming = true;
            insertStreamRecord();
        } else isStreaming = false;

        mediaPlayer.reset();
        // Muted so playback starts silent and applyVolumeFade can raise it.
        mediaPlayer.setVolume(0, 0);


        try {
            mediaPlayer.setDataSource(this, currentUri);
            // Preparation is asynchronous, and onPrepared does the seeking and starting. If
            // setDataSource throws, the error is reported as the player's errors are.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Reporting through onError resets the record and broadcasts. Unlike an error raised
            // by the player, no completion callback follows.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        // Sends an analytics event with the device model and the item's last path segment.
        MyApplication.getInstance().sendAnalyticsEvent(getString(R.string.ga_action_play), Build.MODEL, currentUri.getLastPathSegment());

    }

    /**
     * Listeners are wired only when the player is created. Later calls reuse the instance through
     * reset.
     */
    private void initPlayer() {
        isPrepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
        } else mediaPlayer.reset();
        mediaPlayer.setVolume(0, 0);
    }

    /**
     * Headset and speaker settings are chosen by current output. Each effect is created once per
     * player, and one that fails is left null. Bass boost is enabled only on a headset. Preference
     * integers are cast to short for the effect APIs.
     */
    private void applyAudioEffects() {
        dspEnabled = preferences.getBoolean(getString(R.string._prefs_key_dsp), false);
        if (mediaPlayer != null) {
            short bassBoostStrength = (short) preferences.getInt(getString(R.string._prefs_key_bassboost), 250);

            short virtualizerStrength, eqPreset;

            if (isHeadsetConnected()) {
                virtualizerStrength = (short) preferences.getInt(getString(R.string._prefs_key_surround_hs), 250);
                eqPreset = (short) preferences.getInt(getString(R.string._prefs_key_eq_preset_hs), 0);
            } else {
                virtualizerStrength = (short) preferences.getInt(getString(R.string._prefs_key_surround_spk), 250);
                eqPreset = (short) preferences.getInt(getString(R.string._prefs_key_eq_preset_spk), 0);

            }
            try {
                if (equalizer == null) equalizer = new Equalizer(1, mediaPlayer.getAudioSessionId());
                if (equalizer != null) {
                    // Example: on a device with 10 presets, a stored value of 3 uses built-in
                    // preset 3, while 10 applies the saved custom band levels.
                    if (eqPreset < equalizer.getNumberOfPresets()) {
                        equalizer.usePreset(eqPreset);

                    } else {
                        //custom preset: apply the saved band levels
                        for (short band = 0; band < equalizer.getNumberOfBands(); ++band) {
                            if (isHeadsetConnected()) {
                                // Band keys are the base key followed by the band index, so band 0
                                // reads the key ending in "0" and defaults to level 0.
                                equalizer.setBandLevel(band, (short) preferences.getInt(getString(R.string._prefs_key_eq_hs_band) + band, 0));

                            } else {
                                equalizer.setBandLevel(band, (short) preferences.getInt(getString(R.string._prefs_key_eq_spk_band) + band, 0));

                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                // Nulled so the next call tries to create it again.
                equalizer = null;
            }


            try {
                if (bassBoost == null) bassBoost = new BassBoost(1, mediaPlayer.getAudioSessionId());
                bassBoost.setStrength(bassBoostStrength);

            } catch (RuntimeException e) {
                e.printStackTrace();
                bassBoost = null;
            }
            try {

                if (virtualizer == null) {
                    virtualizer = new Virtualizer(1, mediaPlayer.getAudioSessionId());
                }
                virtualizer.setStrength(virtualizerStrength);


            } catch (RuntimeException e) {
                e.printStackTrace();
                virtualizer = null;
            }


            mediaPlayer.setAuxEffectSendLevel(1.0f);
            if (dspEnabled) {
                //enable only valid effect which are `non null objects`


                if (bassBoost != null) {
                    // While DSP is on, bass boost is enabled only when a headset is connected.
                    if (isHeadsetConnected()) bassBoost.setEnabled(true);
                    else bassBoost.setEnabled(false);
                }
                if (virtualizer != null) virtualizer.setEnabled(true);
                if (equalizer != null) equalizer.setEnabled(true);


            } else {

                if (bassBoost != null) bassBoost.setEnabled(false);
                if (virtualizer != null) virtualizer.setEnabled(false);
                if (equalizer != null) equalizer.setEnabled(false);
            }


        }


    }

    private boolean isHeadsetConnected() {
        // Counts either a Bluetooth A2DP route or a wired headset as a headset.
        return audioManager.isBluetoothA2dpOn() || audioManager.isWiredHeadsetOn();
    }

    /**
     * Other methods rely on this column order: 1 title, 2 album_id, 4 type, 5 def_startpoint. The
     * lookup matches the raw currentUri string.
     */
    private Cursor queryAudioRecord() {

        String[] columns = new String[]{"path", "title", "album_id", "artist", "type", "def_startpoint"};


        return sqLiteDatabase.query("Audios", columns, "path = ? ", new String[]{currentUri.toString()}, null, null, null);

    }

    private Cursor queryPlaylist() {
        //Returns the list the current video belongs to, ordered by the sort preference.

        if (sqLiteDatabase == null) return null;
        Cursor valuesCursor = null, mediaCursor;
        // The current video's row supplies the folder (column 7) for folder mode. Without that
        // row, no list is built.
        mediaCursor = queryVideoById(getVideoIdByPath(currentUri.toString()));
        if (mediaCursor == null) return null;

        String sort_pref = preferences.getString(getString(R.string._prefs_key_vdo_sortBy), "date");
        String sort_stmt;
        if (sort_pref.equals("date"))
            sort_stmt = " DESC;";//gets newest in first
        else if (sort_pref.equals("title"))
            sort_stmt = " COLLATE NOCASE ASC";
        else sort_stmt = " ASC;";//gets oldest  at first

        // The sort preference is used as the column name. Example: "date" gives " ORDER BY date
        // DESC;", so the newest comes first.
        String orderBy = " ORDER BY " + sort_pref + sort_stmt;
        int repeatMode = getRepeatMode();
        try {

            if (repeatMode == 3) orderBy = " order by random();";
            if (mediaCursor.getCount() != 0) {
                mediaCursor.moveToFirst();
                // The list mirrors the UI's list mode: same folder, queued items, visible local
                // items, visible streams, hidden items, or title search. Visibility 0 is treated
                // as shown; search may also include 1 when hidden items are searchable.
                if (AMPlayerUI.listMode.equals(getString(R.string._folder))) {
                    valuesCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE bucketpath = ? AND visibility = ? " + orderBy, new String[]{mediaCursor.getString(7), "0"});
                } else if (AMPlayerUI.listMode.equals(getString(R.string._queue))) {

                    valuesCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE inQ = ? " + orderBy, new String[]{"1"});

                } else if (AMPlayerUI.listMode.equals(getString(R.string._home))) {
                    valuesCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE isStream = ? AND visibility = ? " + orderBy, new String[]{"0", "0"});

                } else if (AMPlayerUI.listMode.equals(getString(R.string._stream))) {
                    valuesCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE isStream = ? AND visibility = ? " + orderBy, new String[]{"1", "0"});
                } else if (AMPlayerUI.listMode.equals(getString(R.string._hidden))) {
                    valuesCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE visibility = ?" + orderBy, new String[]{"1"});
                } else if (AMPlayerUI.listMode.equals(getString(R.string._search))) {
                    boolean searchHiddenOK = preferences.getBoolean(getString(R.string._prefs_key_searchableHidden), false);
                    if (searchHiddenOK) {
                        valuesCursor = sqLiteDatabase.query("Videos", null, "title LIKE ? AND visibility != ? ", new String[]{"%" + AMPlayerUI.searchQuery + "%",
                                "2"}, null, null, sort_pref + sort_stmt);
                    } else {
                        valuesCursor = sqLiteDatabase.query("Videos", null, "title LIKE ? AND visibility = ? ", new String[]{"%" + AMPlayerUI.searchQuery + "%",
                                "0"}, null, null, sort_pref + sort_stmt);
                    }
                }
                // The cursor is positioned on its first row. The caller must close it, while the
                // lookup cursor is closed here.
                if (valuesCursor != null && valuesCursor.getCount() > 0) valuesCursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaCursor.close();
        return valuesCursor;
    }

    /**
     * Returns queue rows as media_index, path and title, ordered by media_index.
     */
    private Cursor queryQueue() {
        if (sqLiteDatabase == null) {
            return null;
        }
        return sqLiteDatabase.query("Queue", new String[]{"media_index", "path", "title"}, null, null, null, null, "media_index");
    }

    private int getRepeatMode() {
        // Music and video keep separate repeat preferences, both defaulting to 0.
        return preferences.getInt(getString(isAudioMode ? R.string._prefs_key_repeat_music : R.string._prefs_key_repeat), 0);
    }

    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input. startPlayback then won't count a visible UI as
        // permission to play.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Sends a local broadcast inside the app, with the event name in the event-type extra.
     */
    private void broadcastEvent(String value) {
        Intent intent = new Intent(getString(R.string._broadcasterName));
        intent.putExtra(getString(R.string._eventType), value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Audio items seek to their default start point. Video items add a subtitle file, choose a
     * start position, then select the stored audio and subtitle tracks. Streams and unprepared
     * players are skipped.
     */
    private void restorePlaybackState() {


        int videoId = 0;
        if (!isPrepared) return;
        if (mediaPlayer == null) return;
        if (isStreaming) return;
        if (isAudioMode) {

            Cursor cursor = queryAudioRecord();
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                int pos = cursor.getInt(5);
                try {
                    mediaPlayer.seekTo(pos);
                } catch (IllegalStateException e) {
                    e.printStackTrace();

                }
            }
            if (cursor != null) cursor.close();
        } else {

            videoId = getVideoIdByPath(currentUri.toString());
            Cursor cursor;
            cursor = queryVideoById(videoId);

            if (cursor == null) return;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();

                //subtitle
                String srtPath = cursor.getString(14);
                // A path of "0" means no external subtitle file. An existing file is added as a
                // SubRip timed-text source.
                if (!srtPath.equals("0")) {

                    File file = new File(srtPath);
                    if (file.exists()) {

                        try {
                            mediaPlayer.addTimedTextSource(srtPath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                //end of subtitle
                int defStartPoint = cursor.getInt(24);
                int storedPosition = cursor.getInt(6);
                //seek till...
                if (preferences.getBoolean(getString(R.string._prefs_key_first_bg_play), false) && !AMPlayerUI.isInForeground) {

                    mediaPlayer.seekTo(storedPosition);
                    preferences.edit().putBoolean(getString(R.string._prefs_key_first_bg_play), false).apply();
                } else if (storedPosition < (defStartPoint)) {
                    //saved position lies before the default start point
                    mediaPlayer.seekTo(defStartPoint);

                } else {
                    //resume automatically
                    if (preferences.getString(getString(R.string._prefs_key_autoResume), "2").equals("1") && AMPlayerUI.isInForeground) {
                        mediaPlayer.seekTo(storedPosition);
                    }
                    //will ask resume for from this position
                    else if (preferences.getString(getString(R.string._prefs_key_autoResume), "2").equals("2") && AMPlayerUI.isInForeground
                            && storedPosition > 5000 && mediaPlayer.getDuration() - storedPosition > 5000) {
                        if (pendingResumeUri.equals(currentUri.toString())) {
                            mediaPlayer.seekTo(storedPosition);
                            pendingResumeUri = "";
                        } else broadcastResumePoint(storedPosition, defStartPoint);


                    }
                }
                //set audio stream
                try {

                    // Column 12 is the stored audio-track index, selected only when the item has
                    // more than one audio track.
                    int id = getVideoColumnInt(12);
                    ArrayList<Integer> trackIndexList = getTrackIndicesOfType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, mediaPlayer.getTrackInfo());
                    if (id != -1 && trackIndexList.size() > 1) {
                        mediaPlayer.selectTrack(id);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //set subtitle stream
                try {
                    // The index is selected only if it is one of the player's timed-text tracks,
                    // and the UI is told a subtitle is on.
                    int id = getVideoColumnInt(13);//subtitle at position 13.
                    ArrayList<Integer> trackIndexList = getTrackIndicesOfType(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, mediaPlayer.getTrackInfo());
                    if (id != -1 && trackIndexList.contains(id)) {
                        mediaPlayer.selectTrack(id);
                        AMPlayerUI.subtitleSelected = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            cursor.close();


        }
    }

    /**
     * Skipped when a foreground notification already exists, the user paused, or the UI is
     * visible. Each button sends a broadcast with its own action, which headsetReceiver handles
     * while it is registered.
     */
    public void startForegroundNotification() {
        if (isForegroundActive || pausedByUser || AMPlayerUI.isInForeground) return;

        remoteViews = new RemoteViews(getPackageName(), R.layout.notification_layout);
        Intent playIntent = new Intent("com.teltetro.audoman.notification.TOGGLE");
        PendingIntent btnPendingRegister = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.noti_play, btnPendingRegister);
        playIntent.setAction("com.teltetro.audoman.notification.FF");
        PendingIntent onfastforward = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.noti_ff, onfastforward);
        playIntent.setAction("com.teltetro.audoman.notification.REW");
        PendingIntent onrewind = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.noti_rew, onrewind);
        playIntent.setAction("com.teltetro.audoman.notification.CLOSE");
        PendingIntent onclose = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.noti_close, onclose);

        createNotification();

        Intent intent = new Intent(this, AMPlayerUI.class);
        intent.setData(currentUri);
        intent.putExtra(getString(R.string._mode), AMPlayerUI.listMode);
        notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // The notification id 1 here matches the id the updaters use with notify.
        startForeground(1, notification);
        isForegroundActive = true;
        startNotificationTask(false);
    }

    /**
     * The first run comes after 10 ms, then one every second. Every five seconds it checks the
     * sleep timer and refreshes the notification time. A player found playing while pausedByUser
     * is reloaded, and otherwise its position is sampled.
     */
    private void scheduleProgressUpdates() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                long now = System.currentTimeMillis();

                if (now - lastProgressCheck > 5000) {
                    checkSleepTimer();//For checking sleep mode
                    updateNotificationTime();//To update notification time
                    lastProgressCheck = System.currentTimeMillis();

                }
                if (mediaPlayer != null && mediaPlayer.isPlaying() && pausedByUser) reloadMedia();
                else if (mediaPlayer != null && mediaPlayer.isPlaying())
                    savedPosition = mediaPlayer.getCurrentPosition();

                handler.postDelayed(progressRunnable, 1000);
            }
        };
        handler.postDelayed(progressRunnable, 10);
    }

    /**
     * Writes position 0, audio and subtitle tracks -1 and no subtitle file for the current video,
     * in the background. The next play then starts plain.
     */
    private void resetVideoRecord() {

        if (sqLiteDatabase == null && isAudioMode)
            return;
        isPrepared = false;
        ContentValues values = new ContentValues();
        //saves audio tracks as -1 and subtitle as -1 as disabled.
        int position = 0, audiotrack_id = -1, subtitle_id = -1;
        values.put("position", position);
        values.put("audio_track", audiotrack_id);
        values.put("subtitle_track", subtitle_id);
        values.put("srt_path", 0);
        String path = resolveMediaPath(currentUri.toString());
        savedPosition = 0;
        try {
            new DatabaseTask(this, "Videos", values, "path =?;", new String[]{path}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String resolveMediaPath(String pathAsId) {
        String value = pathAsId;
        if (value.startsWith("file://")) {
            value = value.replace("file://", "");
        }
        String mediaId = Uri.parse(value).getLastPathSegment();
        Cursor vCursor = null;
        try {
            if (value.toLowerCase().startsWith(getString(R.string._content))) {
                vCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE media_id =?;", new String[]{mediaId});
                if (vCursor != null && vCursor.getCount() != 0) {
                    vCursor.moveToFirst();

                    value = vCursor.getString(1);
                }

            } else {
                vCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE path LIKE ?;", new String[]{"%" + value + "%"});
                if (vCursor != null && vCursor.getCount() != 0) {
                    vCursor.moveToFirst();

                    value = vCursor.getString(1);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vCursor != null) vCursor.close();
        return value;
    }

    /**
     * Returns column 0 of the row whose path equals the resolved path, or 0 when there is no
     * database or no row.
     */
    private int getVideoIdByPath(String pathAsId) {
        int value = 0;//means no record
        if (sqLiteDatabase == null)
            return value;
        Cursor vCursor = null;
        String path = resolveMediaPath(pathAsId);
        try {
            vCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE path = ?;", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vCursor == null) return value;
        if (vCursor.getCount() != 0) {
            vCursor.moveToFirst();
            value = vCursor.getInt(0);

        }
        vCursor.close();
        return value;
    }

    /**
     * May return an empty cursor or null. Callers check the count and close it.
     */
    private Cursor queryVideoById(int videoId) {
        if (sqLiteDatabase == null) return null;
        Cursor vCursor = null;
        String id = String.valueOf(videoId);
        try {
            vCursor = sqLiteDatabase.rawQuery("SELECT * FROM Videos WHERE id = ?;", new String[]{id});

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (vCursor != null && vCursor.getCount() == 0) vCursor.moveToFirst();
        return vCursor;

    }

    //This method selects from db and return it as int
    private int getVideoColumnInt(int columnIndex) {
        int value;
        // Returns -1 when there is no database or no row for the current item.
        Cursor cursor = queryVideoById(getVideoIdByPath(currentUri.toString()));
        if (cursor == null) return -1;
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            value = cursor.getInt(columnIndex);

        } else value = -1;
        cursor.close();
        return value;
    }

    /**
     * With reset true, 0 is written instead of the sampled value. Example: a sample of 42000
     * writes "42000", or "0" with reset. A sample of 2000 writes nothing, leaving the earlier
     * stored value.
     */
    private void savePosition(boolean reset) {
        //Positions of audio tracks and positions under 3.5 seconds are not saved.
        if (isAudioMode) return;
        if (savedPosition < 3500) return;
        if (reset) savedPosition = 0;
        String position = String.valueOf(savedPosition);

        executeUpdate("UPDATE Videos SET position = ? WHERE path = ?;", new String[]{position, resolveMediaPath(currentUri.toString())});

    }

    /**
     * Runs the update in the background, so the caller doesn't wait for it.
     */
    private void executeUpdate(String sqlStatement, String[] whereArgs) {
        new DatabaseTask(this, sqlStatement, whereArgs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns an empty string when there is no database or the path doesn't match exactly one row.
     */
    private String getThumbnailPath(String uri) {
        String value = "";
        if (sqLiteDatabase == null) return value;
        Cursor cursor = sqLiteDatabase.query("Videos", new String[]{"thumbnail"}, "path = ? ", new String[]{uri}, null, null, null);
        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            value = cursor.getString(0);
        }
        if (cursor != null) cursor.close();

        return value;
    }

    //A method return track indexes if specified type in array
    private ArrayList<Integer> getTrackIndicesOfType(int trackType, MediaPlayer.TrackInfo[] info) {

        // Indices are positions in the getTrackInfo array, the numbering selectTrack expects.
        // Example: video, audio, audio, timed text with the audio type gives [1, 2].
        ArrayList<Integer> trackIndexList = new ArrayList<Integer>();
        for (int i = 0; i < info.length; ++i) {
            MediaPlayer.TrackInfo trackInfo = info[i];

            if (trackInfo.getTrackType() == trackType) trackIndexList.add(i);

        }
        return trackIndexList;
    }

    /**
     * Adds a Videos row marked as a stream with zero sizes and no thumbnail or tracks. The title
     * comes from the last path segment without its extension, or from the whole URI. The insert
     * runs on the calling thread.
     */
    private void insertStreamRecord() {

        if (sqLiteDatabase == null) return;
        if (isAudioMode) return;

        String fileName = currentUri.getLastPathSegment();
        if (fileName == null) fileName = currentUri.toString();
        //strip the extension
        int toRemove = fileName.lastIndexOf(".");
        // The extension is removed only when the last dot is past index 2. Example: "live.m3u8"
        // (dot at 4) becomes "live", while "a.b" keeps its name.
        fileName = toRemove > 2 ? fileName.replace(fileName.substring(toRemove), "") : fileName;
        ContentValues values = new ContentValues();
        values.put("path", currentUri.toString());
        values.put("title", fileName);
        values.put("date", System.currentTimeMillis());
        values.put("thumbnail", "0");
        values.put("audio_track", -1);
        values.put("subtitle_track", -1);
        values.put("srt_path", "0");
        values.put("isStream", 1);
        values.put("duration", 0);
        values.put("size", 0);
        values.put("position", 0);
        values.put("bucketpath", "");
        values.put("width", 0);
        values.put("height", 0);
        values.put("play_count", 0);
        values.put("last_played", System.currentTimeMillis());
        values.put("visibility", 0);
        try {
            sqLiteDatabase.insert("Videos", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android O a low-importance channel is created, which the platform requires before
     * notifying. Both paths build an ongoing notification around remoteViews and show it publicly
     * on the lock screen.
     */
    private void createNotification() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("com.teltetro.audoman", "DX_Player_Service", importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(mChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.teltetro.audoman");

            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_notification_logo);
            builder.setContent(remoteViews);
            builder.setWhen(System.currentTimeMillis());
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notification = builder.build();

        } else
            notification = new Notification.Builder(this).setContent(remoteViews).setSmallIcon(R.drawable.ic_notification_logo).setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT).build();

        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;//making notification not dismissible.
        notification.visibility = Notification.VISIBILITY_PUBLIC;


    }

    /**
     * Shows the message in the app's custom toast layout.
     */
    private void showToast(String message) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, new LinearLayout(this), false);
        TextView text = layout.findViewById(R.id.toast_txt);
        text.setText(message);
        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Updates the UI and session, tells the UI to close and drops foreground before releasing,
     * since releaseResources ends with stopSelf.
     */
    private void shutdown() {
        notifyMediaChanged();
        broadcastEvent(getString(R.string._coreEventKillUI));
        stopForeground(true);
        isForegroundActive = false;
        releaseResources();

    }

    /**
     * Formats as mm:ss, with hh: added from one hour on. Padding brings each part to at least two
     * digits. Example: 3725000 ms is 3725 s, giving "01:02:05", and 65000 ms gives "01:05".
     */
    private String formatTime(int millis) {

        String output = "", sMins, sHour, sSec;
        long seconds = millis / 1000;
        sSec = Integer.toString((int) (seconds % 60));
        sMins = Integer.toString((int) ((seconds % 3600) / 60));
        sHour = Integer.toString((int) (seconds / 3600));
        int length = 2;
        for (int i = 0; i < length; i++) {
            if (sSec.length() < 2) sSec = "0" + sSec;
            if (sMins.length() < 2) sMins = "0" + sMins;
            if (sHour.length() < 2) sHour = "0" + sHour;

        }
        output = sMins + ":" + sSec;
        if (seconds / 3600 == 0) return output;
        else output = sHour + ":" + output;
        return output;
    }
}
