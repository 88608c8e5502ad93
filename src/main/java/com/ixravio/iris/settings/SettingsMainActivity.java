package com.ixravio.iris.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.ixravio.iris.R;

/**
 * The Settings screen: the preferences the app reads, kept in the default shared preferences,
 * and the entries that open the acknowledgements and the licence agreement.
 */
public class SettingsMainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
