package com.teltetro.audoman.activities_and_services;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.teltetro.audoman.R;

/**
 * The music settings: lock and security code, shake to skip, headphones, fade in, previous and
 * audio effects.
 */
public class SettingsAudio extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_audio);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(getString(R.string._prefs_key_password))) {
            // Once the default code is changed, the lock prompt stops showing it.
            prefs.edit().putBoolean(getString(R.string._prefs_key_hideWarningShown), true).apply();
        } else if (key.equals(getString(R.string._prefs_key_dsp)) && AMPlayerCore.mediaPlayer != null) {
            MusicUI.sendAction(this, "TOGGLE_DSP");
        }
    }
}
