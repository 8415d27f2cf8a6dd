/*
 * Shows the preferences from the preferences XML and, while on screen, watches the default shared
 * preferences so that a changed refresh interval reschedules the refresh alarm at once.
 */
package com.lanvono.view.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.lanvono.R;
import com.lanvono.receiver.BootReceiver;
import com.lanvono.utility.SharedPreferencesManager;

/**
 * Edits the background refresh and notification settings read by SharedPreferencesManager.
 *
 */
public class SettingsActivity extends SherlockPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so changes are handled only while
        // the screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * A new refresh interval schedules the refresh alarm as a reboot does.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SharedPreferencesManager.KEY_REFRESH_INTERVAL.equals(key)) {
            // BootReceiver's onReceive is called directly with this activity as context and a null
            // intent, so its onReceive has to work without an intent.
            new BootReceiver().onReceive(this, null);
        }
    }
}
