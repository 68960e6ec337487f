/*
 * Video player screen on the shared player layout. onCreate shows the surface, wires the controls
 * with the video repeat key and listens for core events. It then sends PLAY unless the same video
 * already plays in video mode. The surface callbacks and updateControls attach the player to the
 * surface whenever both exist. Pausing saves the position and may hand playback to the background,
 * and core events close the screen, ask to resume, report errors or refresh the controls.
 */
package com.teltetro.audoman.activities_and_services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltetro.audoman.R;

/**
 * The video player screen. Opened with a video URI and a list mode (the _mode extra, home when
 * none is given), it puts AMPlayerCore in video mode on that URI and shows the video.
 */
public class AMPlayerUI extends Activity implements SurfaceHolder.Callback {

    /**
     * Static, so they are kept beyond this activity; isInForeground follows onResume and onPause.
     */
    public static boolean isInForeground, subtitleSelected;
    public static String listMode = "home", mediaTitle = "", mediaPath = "", searchQuery = "";

    private ImageButton playButton;
    private TextView titleText;
    private SurfaceHolder surfaceHolder;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The layout is shared with MusicUI: the cover is hidden and the video surface shown.
        findViewById(R.id.cover_small).setVisibility(View.GONE);
        SurfaceView surface = findViewById(R.id.surface);
        surface.setVisibility(View.VISIBLE);
        surface.getHolder().addCallback(this);
        titleText = findViewById(R.id.track_title);
        // A separate repeat key from MusicUI's, so video and music keep their own repeat modes.
        playButton = MusicUI.wireControls(this, R.string._prefs_key_repeat);
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter(getString(R.string._broadcasterName)));

        Uri uri = getIntent().getData();
        String mode = getIntent().getStringExtra(getString(R.string._mode));
        // No _mode extra means the home list.
        listMode = mode == null ? getString(R.string._home) : mode;
        // The notification opens this screen on the video that already plays: it is not started again.
        if (AMPlayerCore.mediaPlayer == null || AMPlayerCore.isAudioMode || !uri.equals(AMPlayerCore.currentUri)) {
            AMPlayerCore.isAudioMode = false;
            AMPlayerCore.pausedByUser = false;
            AMPlayerCore.currentUri = uri;
            mediaPath = uri.toString();
            // For example a URI ending in /Movies/clip.mp4 gives the title clip.mp4.
            mediaTitle = uri.getLastPathSegment();
            MusicUI.sendAction(this, "PLAY");
            String scheme = uri.getScheme();
            // Any scheme other than file or content, such as http, counts as a stream and gets the
            // Wi-Fi lock.
            if (scheme != null && !scheme.equals("file") && !scheme.equals(getString(R.string._content))) MusicUI.sendAction(this, "LOCK_WIFI");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
        updateControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        // Sent on every pause, so the position is stored even if the screen never comes back.
        MusicUI.sendAction(this, "SAVE_POSITION");
        // With background play on, the video goes on without the screen from where it was.
        if (prefs.getBoolean(getString(R.string._prefs_key_bg_play), false) && AMPlayerCore.mediaPlayer != null
                && AMPlayerCore.mediaPlayer.isPlaying()) {
            // Records that background play has been used.
            prefs.edit().putBoolean(getString(R.string._prefs_key_first_bg_play), true).apply();
            MusicUI.sendAction(this, "BG_PLAY");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Attaches the player if it already exists; otherwise updateControls does it on a later
        // event.
        updateControls();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // Detaches the player, so it is not left drawing into the surface just destroyed.
        if (AMPlayerCore.mediaPlayer != null) AMPlayerCore.mediaPlayer.setDisplay(null);
    }

    private void updateControls() {
        boolean playing = AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying();
        playButton.setImageResource(playing ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_white_24dp);
        titleText.setText(mediaTitle);
        // Whichever arrives last, the surface or the player, makes this call connect them.
        if (surfaceHolder != null && AMPlayerCore.mediaPlayer != null) AMPlayerCore.mediaPlayer.setDisplay(surfaceHolder);
    }

    private void askForResume(int position) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.resume_prompt, DateUtils.formatElapsedTime(position / 1000)))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prepared again, AMPlayerCore seeks to the saved position without asking.
                        AMPlayerCore.pendingResumeUri = AMPlayerCore.currentUri.toString();
                        MusicUI.sendAction(AMPlayerUI.this, "PLAY");
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra(getString(R.string._eventType));
            // Any event not matched here, such as a media change, only refreshes the controls.
            if (getString(R.string._coreEventKillUI).equals(event)) finish();
            else if (getString(R.string._coreEventPlayerAskForResume).equals(event))
                askForResume(intent.getIntExtra(getString(R.string._resumePoint), 0));
            else if (getString(R.string._coreEventPlayerError).equals(event))
                Toast.makeText(AMPlayerUI.this, R.string.player_error, Toast.LENGTH_SHORT).show();
            else updateControls();
        }
    };
}
