package com.ixravio.iris.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * A settings screen opened from SettingsMainActivity: it shows the layout its subclass sets and
 * closes with Up.
 */
public abstract class SettingsSecondaryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the layout of this screen.
     */
    protected abstract void setContentView();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
