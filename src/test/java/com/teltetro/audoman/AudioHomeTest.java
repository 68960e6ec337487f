/*
 * Robolectric tests of the music home screen as a user meets it: the saved page and its title, the
 * menu entries for settings, about, removing ads and the update check, the unlock prompt, shake to
 * skip and the reminder on back. Each test starts from reset and setUpInstall, then opens
 * AudioHome through open(), which runs setup and lets pending work settle. Dialogs are answered
 * through answer(). Started activities and services are read back from the shadows, so each check
 * follows what the screen asked the system to do.
 */
package com.teltetro.audoman;

import static com.teltetro.audoman.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltetro.audoman.activities_and_services.AMPlayerCore;
import com.teltetro.audoman.activities_and_services.About;
import com.teltetro.audoman.activities_and_services.AudioHome;
import com.teltetro.audoman.activities_and_services.SettingsAudio;
import com.teltetro.audoman.billing.BillingHelper;
import com.teltetro.audoman.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AudioHomeTest {

    /**
     * Default shared preferences, written before open() so AudioHome reads them when it is
     * created.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        reset();
        setUpInstall();
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static ActivityController<AudioHome> open() {
        // setup runs create, start and resume, and settle then lets posted work finish before any
        // assertion.
        ActivityController<AudioHome> controller = Robolectric.buildActivity(AudioHome.class).setup();
        settle();
        return controller;
    }

    private static void answer(int button) {
        // Clicks a button on the newest dialog, so it must come after the call that showed that
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    private static String opened(AudioHome home) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next one.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensAtTheSavedPageWithItsTitleAndSixPages() {
        // Page 2 is the artists page in HomePagerAdapter's order, so the title must read artists.
        prefs.edit().putInt(string(R.string._prefs_key_lastPage), 2).apply();
        AudioHome home = open().get();
        assertFalse(home.isFinishing());
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(string(R.string.artists), ((TextView) home.findViewById(R.id.screen_title)).getText().toString());
    }

    @Test
    public void settingsAndAboutOpenFromTheMenu() {
        AudioHome home = open().get();
        chooseMenu(home, R.id.about);
        assertEquals(About.class.getName(), opened(home));
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertTrue(((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().endsWith("Version 1.0"));
        chooseMenu(home, R.id.action_settings);
        assertEquals(SettingsAudio.class.getName(), opened(home));
        SettingsAudio settings = Robolectric.buildActivity(SettingsAudio.class).setup().get();
        ((EditTextPreference) settings.findPreference(string(R.string._prefs_key_password))).setText("4321");
        assertTrue(prefs.getBoolean(string(R.string._prefs_key_hideWarningShown), false));
        // SettingsAudio sends the DSP toggle only while a player exists, so one is made before the
        // box is checked.
        AMPlayerCore.mediaPlayer = new MediaPlayer();
        ((CheckBoxPreference) settings.findPreference(string(R.string._prefs_key_dsp))).setChecked(true);
        assertEquals("com.teltetro.audoman.action.TOGGLE_DSP", shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void theLockAsksForTheCodeOutsideTheUnlockTime() throws Exception {
        prefs.edit().putBoolean(string(R.string._prefs_key_lockAppMusic), true).apply();
        // "0000" is refused and closes the screen, while "1234" is accepted and keeps it open.
        assertTrue(enter(open(), "0000").get().isFinishing());
        ActivityController<AudioHome> controller = enter(open(), "1234");
        assertFalse(controller.get().isFinishing());
        // Coming back right after unlocking shows no prompt.
        controller.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Unlocked six minutes ago: past five minutes (choice 0), inside ten (choice 1).
        field(AudioHome.class, "lastAuthTime").set(controller.get(), System.currentTimeMillis() - 6 * 60 * 1000);
        controller.pause().resume();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Choice "0" makes the six-minute gap count as expired, so resuming asks again, and the
        // negative button closes the screen.
        prefs.edit().putString(string(R.string._prefs_key_stayUnlockedTime), "0").apply();
        controller.pause().resume();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
    }

    private static ActivityController<AudioHome> enter(ActivityController<AudioHome> controller, String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.currentPwd)).setText(code);
        answer(DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    @Test
    public void shakingSkipsToTheNextSongWhileMusicPlays() {
        prefs.edit().putBoolean(string(R.string._prefs_key_shake_detection), true).apply();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        AudioHome home = open().get();
        // A reading of 22 along x while no music plays starts no service.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{22, 0, 0}).build());
        assertNull(shadowOf(app()).getNextStartedService());
        AMPlayerCore.mediaPlayer = new MediaPlayer();
        // A player in the started state counts as playing.
        shadowOf(AMPlayerCore.mediaPlayer).setState(ShadowMediaPlayer.State.STARTED);
        // A resting reading is sent first; after it, the same strong reading as before starts
        // PLAYNEXT.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{22, 0, 0}).build());
        assertEquals("com.teltetro.audoman.action.PLAYNEXT", shadowOf(app()).getNextStartedService().getAction());
        assertFalse(home.isFinishing());
    }

    @Test
    public void removingAdsNeedsAPurchase() {
        AudioHome home = open().get();
        chooseMenu(home, R.id.action_remove_ads);
        // Without a recorded purchase the flow ends as cancelled and ads stay on.
        assertEquals(string(R.string.purchaseCancelled), lastToast());
        assertTrue(prefs.getBoolean(string(R.string._prefs_key_showAds), false));
        // Recording a purchase of the configured item with its payload makes the next attempt
        // thank the user; ads are off after the next open().
        BillingHelper.recordPurchase(new Purchase(new AppConfig().getRemoveAdsSku(), new AppConfig().getPurchasePayload()));
        chooseMenu(home, R.id.action_remove_ads);
        assertEquals(string(R.string.thanksForUpgrade), lastToast());
        open();
        assertFalse(prefs.getBoolean(string(R.string._prefs_key_showAds), true));
    }

    @Test
    public void theReminderComesAfterFiftyLaunchesUntilAnswered() {
        // Starting at 49, the first open's back press still finishes, and the next open's back
        // press brings up the reminder.
        prefs.edit().putInt(string(R.string._prefs_key_launchCount), 49).apply();
        ActivityController<AudioHome> controller = open();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller = open();
        controller.get().onBackPressed();
        // The neutral button sets the count back to 1 and keeps the screen open.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, prefs.getInt(string(R.string._prefs_key_launchCount), 0));
        assertFalse(controller.get().isFinishing());
        // At 60 the reminder shows again. Its positive button starts the purchase, which is
        // cancelled, and marks the reminder as shown, so the next back press exits.
        prefs.edit().putInt(string(R.string._prefs_key_launchCount), 60).apply();
        controller.get().onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.purchaseCancelled), lastToast());
        assertTrue(prefs.getBoolean(string(R.string._prefs_key_adsReminderShown), false));
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // The exit ad never loads here, so none is shown.
        controller.pause().stop().destroy();
        assertFalse(prefs.contains(string(R.string._lastAdShownTime)));
    }

    @Test
    public void theUpdateCheckOpensTheStoreOrSaysThereIsNone() {
        AudioHome home = open().get();
        chooseMenu(home, R.id.update_check);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package id.
        assertTrue(store.getDataString().endsWith("id=com.teltetro.audoman"));
        // With activity checks on, starting an activity that nothing handles fails, so the second
        // check reports that no store was found.
        shadowOf(app()).checkActivities(true);
        chooseMenu(home, R.id.update_check);
        assertEquals(string(R.string.playstore_not_found), lastToast());
    }
}
