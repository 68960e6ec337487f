/*
 * Runs the app under Robolectric on media read from a text file and prints what the screens show,
 * asserting nothing. Each line becomes a video or a song through the TestSupport helpers.
 * AudioHome is then built, and every activity it starts is followed in turn; Initializer is
 * granted the storage permission and waited for until it finishes. Finally the test visits each
 * page of the home pager, printing its title and the two texts of each row on screen, and then
 * whether the player bar is shown.
 */
package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltetro.audoman.activities_and_services.AudioHome;
import com.teltetro.audoman.activities_and_services.Initializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric as a user would, on the media listed in the file named by
 * -Dmedia (one entry a line: kind, title, artist, album, genre, duration in ms), and prints what the
 * home screen shows. Not part of the test run: mvn test -Dtest=Launcher -Dmedia=examples/media.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("media", "examples/media.txt")))) {
            // The limit -1 keeps trailing empty fields, so a line with an empty genre still has
            // six parts; shorter lines, such as blank ones, are skipped.
            String[] f = line.split(",", -1);
            if (f.length < 6) continue;
            // Videos use only the title and duration, so f[2] to f[4] are ignored for them. For
            // example, "song, Blue, Ann, Sea, Pop, 1000" adds a one-second song.
            if (f[0].trim().equals("video")) addVideo(f[1].trim(), Integer.parseInt(f[5].trim()));
            else addSong(f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(), Integer.parseInt(f[5].trim()));
        }
        Activity activity = Robolectric.buildActivity(AudioHome.class).setup().get();
        // Follows the screens the app opens; the first run goes through Initializer.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) continue; // the system's permission dialog
            System.out.println("opened: " + next.getComponent().getShortClassName());
            // Each screen is built from the intent that started it, so its extras arrive as the
            // app sent them.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            if (activity instanceof Initializer) {
                shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Calls the result handler with request code 100 and a granted result, as the
                // system would after the user agrees.
                activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
                final Activity initializer = activity;
                // Initializer works in the background, so the loop waits for it to finish before
                // taking the next started activity.
                waitFor(() -> initializer.isFinishing());
            } else settle();
        }
        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.screen_title)).getText()
                + "   page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            settle();
            System.out.println("[" + ((TextView) activity.findViewById(R.id.screen_title)).getText() + "]");
            // FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the
            // position, which is how the page fragment is found here.
            View view = ((AudioHome) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
            // A group page is itself a ListView, while the songs page keeps its list under
            // R.id.list.
            ListView list = view instanceof ListView ? (ListView) view : (ListView) view.findViewById(R.id.list);
            // Only rows laid out on screen are children, so a long page prints just its first
            // screenful.
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                System.out.println("  " + ((TextView) row.getChildAt(0)).getText() + " — " + ((TextView) row.getChildAt(1)).getText());
            }
        }
        System.out.println("player bar: " + (activity.findViewById(R.id.remote).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
