package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerCoreTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void playsAQueuedSongAndPostsItsNotification() {
        String path = addSong("Alpha", "Ann", "First", "Rock", 60000);
        scanLibrary();
        new QueueLauncher(app(), "songs", "", path, false).run();
        ServiceController<AMPlayerCore> service = startNextService(null);
        settle();
        assertTrue(AMPlayerCore.mediaPlayer.isPlaying());
        assertEquals(Uri.parse(path), AMPlayerCore.currentUri);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        service.destroy();
    }
}
