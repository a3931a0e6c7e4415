/*
 * Binds two switches to boolean keys of the default shared preferences, each showing the stored
 * value and writing back every change.
 */
package com.dranotra.pg.YDownload;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

/**
 * The settings the video screen reads: auto play (default on) and background play (default off).
 */
public class ActivityPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These defaults match the ones ActivityYoutubeItem reads, so an unset key shows the same
        // state the video screen acts on.
        bindSwitch(preferences, R.id.autoPlaySwitch, Constants.SETTINGS_AUTO_PLAY, true);
        bindSwitch(preferences, R.id.backgroundPlaySwitch, Constants.SETTINGS_BACKGROUND_PLAY, false);
    }

    private void bindSwitch(final SharedPreferences preferences, int id, final String key, boolean defaultValue) {
        SwitchCompat settingSwitch = (SwitchCompat) findViewById(id);
        settingSwitch.setChecked(preferences.getBoolean(key, defaultValue));
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the preferences in memory at once and writes them to disk
                // asynchronously, so the toggle doesn't block the UI; the video screen sees the
                // new value the next time it reads the key.
                preferences.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
