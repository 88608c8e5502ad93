/*
 * Settings screen that shows the acknowledgements layout through the setContentView hook
 * overridden from SettingsSecondaryActivity.
 */
package com.ixravio.iris.settings;

import com.ixravio.iris.R;

public class SettingsAcknowledgementsActivity extends SettingsSecondaryActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_settings_acknowledgements);
    }
}
