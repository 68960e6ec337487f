/*
 * Music player screen on the shared player layout. It wires the controls with the music repeat key
 * and announces its start and end through MyApplication's events. Between onResume and onPause it
 * hands its image views to MyApplication for the artwork. Core events close it or refresh the
 * title and play button. wireControls and sendAction are shared with AMPlayerUI, and both send
 * actions to AMPlayerCore as service intents.
 */
package com.teltetro.audoman.activities_and_services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltetro.audoman.MyApplication;
import com.teltetro.audoman.R;

/**
 * The music player screen: the current title and artwork, play/pause, previous, next and the
 * music repeat mode.
 */
public class MusicUI extends Activity {

    private ImageView coverImage, bgImage;
    private ImageButton playButton;
    private TextView trackTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        coverImage = findViewById(R.id.cover_small);
        bgImage = findViewById(R.id.bg_img);
        trackTitle = findViewById(R.id.track_title);
        // The music repeat key, separate from the one AMPlayerUI passes.
        playButton = wireControls(this, R.string._prefs_key_repeat_music);
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter(getString(R.string._broadcasterName)));
        MyApplication.getInstance().broadcastEvent(R.string._broadcastMusicActionStarted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onScreenPaused below, so artwork is painted only while this screen is in
        // front.
        MyApplication.getInstance().loadArtwork(this, coverImage, bgImage);
        updateControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.getInstance().onScreenPaused();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        MyApplication.getInstance().broadcastEvent(R.string._broadcastMusicActionDestroyed);
    }

    private void updateControls() {
        boolean playing = AMPlayerCore.mediaPlayer != null && AMPlayerCore.mediaPlayer.isPlaying();
        playButton.setImageResource(playing ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_white_24dp);
        trackTitle.setText(AMPlayerCore.currentTitle);
        // Selected, as a marquee needs, so a long title can scroll.
        trackTitle.setSelected(true);
    }

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getStringExtra(getString(R.string._eventType));
            // Other events are ignored here.
            if (getString(R.string._coreEventKillUI).equals(event)) finish();
            else if (getString(R.string._coreEventMediaChanged).equals(event)) updateControls();
        }
    };

    /**
     * Wires the player controls of the player layout to AMPlayerCore's actions, and the repeat
     * control to the repeat preference it steps through 0 (stop at the end), 1 (repeat one),
     * 2 (repeat all) and 3 (shuffle). Returns the play button.
     */
    static ImageButton wireControls(final Activity activity, final int repeatKey) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final String[] repeatModes = activity.getResources().getStringArray(R.array.repeat_modes);
        final Button repeatButton = activity.findViewById(R.id.repeat);
        // The stored mode indexes repeat_modes; with nothing stored it shows mode 0.
        repeatButton.setText(repeatModes[prefs.getInt(activity.getString(repeatKey), 0)]);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == repeatButton) {
                    // Steps 0, 1, 2, 3 and back to 0, for example 3 + 1 = 4, and 4 % 4 = 0.
                    int mode = (prefs.getInt(activity.getString(repeatKey), 0) + 1) % 4;
                    prefs.edit().putInt(activity.getString(repeatKey), mode).apply();
                    repeatButton.setText(repeatModes[mode]);
                    // Returns so the repeat button sends no action to the service.
                    return;
                }
                // rew and ff step back and forward; any other button, here play, toggles play and
                // pause.
                String action = v.getId() == R.id.rew ? "PLAYPREVIOUS" : v.getId() == R.id.ff ? "PLAYNEXT" : "TOGGLE";
                sendAction(activity, action);
            }
        };
        repeatButton.setOnClickListener(clickListener);
        activity.findViewById(R.id.rew).setOnClickListener(clickListener);
        activity.findViewById(R.id.ff).setOnClickListener(clickListener);
        ImageButton playButton = activity.findViewById(R.id.play);
        playButton.setOnClickListener(clickListener);
        return playButton;
    }

    static void sendAction(Context context, String action) {
        // The action name is appended to the service's action prefix, for example PLAY gives
        // com.teltetro.audoman.action.PLAY.
        context.startService(new Intent(context, AMPlayerCore.class).setAction("com.teltetro.audoman.action." + action));
    }
}
