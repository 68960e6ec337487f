/*
 * Application object that holds the artwork of the current media as a bitmap and paints it into
 * the cover and background views of whichever screen registered them. Loaders replace the bitmap
 * from album art or a file path. refreshArtwork hands the painting to the main thread, and
 * onScreenPaused drops the views so no paint reaches a hidden screen. It also sends the app's
 * local broadcast events and logs analytics calls.
 */
package com.teltetro.audoman;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Keeps the artwork of the current media: album art by album id or a video thumbnail by path, and
 * shows it in the two image views of the screen in front.
 */
public class MyApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before the application is created.
     */
    private static MyApplication instance;
    /**
     * volatile because loaders may write it on one thread while showArtwork reads it on the main
     * thread.
     */
    private volatile Bitmap artwork;
    private ImageView coverView, backgroundView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Bitmap getArtwork() {
        return artwork;
    }

    public void releaseThumbnail() {
        artwork = null;
    }

    public void loadThumbnail(String path) {
        artwork = BitmapFactory.decodeFile(path);
    }

    public void loadAlbumArt(long albumId) {
        // Cleared first, so a missing or unreadable album shows the default art, not the last
        // song's.
        artwork = null;
        Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        // try-with-resources closes the descriptor after decoding, on success or failure.
        try (ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(artUri, "r")) {
            if (descriptor != null) artwork = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
        } catch (Exception e) {
            Log.d("MyApplication", "No album art for album " + albumId);
        }
    }

    // Shows the current artwork on the screen in front; it may be called from a background thread.
    public void refreshArtwork(boolean isVideo, final boolean animate) {
        // Views may only be touched on the main thread, so the work is posted to its looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showArtwork(animate);
            }
        });
    }

    public void loadArtwork(Context context, ImageView cover, ImageView background) {
        // Held until onScreenPaused, so later refreshes paint into this screen.
        coverView = cover;
        backgroundView = background;
        // Paints at once, so a resumed screen shows the current artwork without waiting for a
        // refresh.
        showArtwork(false);
    }

    public void onScreenPaused() {
        coverView = null;
        backgroundView = null;
    }

    private void showArtwork(boolean animate) {
        // With no screen registered, a refresh does nothing; the next loadArtwork paints the
        // bitmap then.
        if (coverView == null) return;
        if (artwork != null) {
            coverView.setImageBitmap(artwork);
            if (backgroundView != null) backgroundView.setImageBitmap(artwork);
        } else {
            // No artwork: the default art on the cover and an empty background.
            coverView.setImageResource(R.drawable.default_art);
            if (backgroundView != null) backgroundView.setImageDrawable(null);
        }
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            // A 400 ms fade from transparent to opaque on the cover only.
            fadeIn.setDuration(400);
            coverView.startAnimation(fadeIn);
        }
    }

    // Tells the app's screens of an event, as AMPlayerCore's own events are sent.
    public void broadcastEvent(int event) {
        // The action and the event value come from string resources, so receivers compare against
        // the same getString results.
        Intent intent = new Intent(getString(R.string._broadcasterName));
        intent.putExtra(getString(R.string._eventType), getString(event));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendAnalyticsEvent(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }

    public void trackEvent(String category, String action, String label) {
        Log.d("Analytics", category + " / " + action + " / " + label);
    }
}
