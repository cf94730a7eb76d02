package com.obdenix.blue;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings opened from the device list's menu: the map's "zoom".
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
