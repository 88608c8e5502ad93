/*
 * Robolectric tests for the settings screens and how the portal activity reacts to them. They open
 * settings from the portal activity's menu, tick preferences, and then set up a portal activity to
 * see which server URL IrisURL ends up with. They also open the last two entries of the settings
 * list and check each screen's text and its Up handling. Ticked preferences are written to the
 * default SharedPreferences, so a later portal activity in the same test reads every earlier
 * change.
 */
package com.ixravio.iris.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixravio.iris.R;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.web_view.IrisPortalWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void menuOpensSettingsWhosePreferencesTheAppReads() {
        // setup() takes the activity through create, start and resume, so its menu handling works
        // as on a visible screen.
        IrisPortalWebViewActivity portal = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
        portal.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent open = shadowOf(portal).getNextStartedActivity();
        assertEquals(SettingsMainActivity.class.getName(), open.getComponent().getClassName());

        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class, open).setup().get();
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_enable_username_autofill_key))).setChecked(true);
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_enable_offline_server_key))).setChecked(true);
        // Ticking a CheckBoxPreference writes its key to the default preferences, which is what
        // the portal activity reads.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(settings.getString(R.string.pref_enable_username_autofill_key), false));

        // A new portal activity reads the preferences on setup; with the offline server ticked and
        // no override, IrisURL points at the offline server.
        Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup();
        assertEquals("https://offline-server.example/", IrisURL.getURLString());

        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_enable_server_override_key))).setChecked(true);
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_server_url_key))).setText("test-server.example");
        Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup();
        // The typed host gets the https scheme and a trailing slash, and the override wins
        // although the offline server is still ticked.
        assertEquals("https://test-server.example/", IrisURL.getURLString());
    }

    @Test
    public void tickingAnotherServerWithoutTypingKeepsTheAppsOwnServer() {
        ActivityController<IrisPortalWebViewActivity> portal = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup();
        portal.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Pausing and stopping lets restart, start and resume later replay a return from settings.
        portal.pause().stop();
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class, shadowOf(portal.get()).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_enable_server_override_key))).setChecked(true);
        // The override is ticked, but no server URL has been typed.
        settings.finish();

        portal.restart().start().resume();
        WebView webView = portal.get().findViewById(R.id.webView);
        // With an empty override, the web view still loads the app's own login page, which carries
        // a device_id query.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://portal.example/login?device_id="));
    }

    @Test
    public void acknowledgementsAndLicenceOpenFromSettingsShowTheirTextAndCloseWithUp() {
        SettingsMainActivity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        ListView entries = settings.getListView();
        int[] texts = {R.string.settings_acknowledgements_text, R.string.settings_license_agreement_text};
        // Acknowledgements and licence are taken as the last two list entries; with 7 entries, for
        // example, positions 5 and 6 are clicked.
        for (int i = 0; i < 2; i++) {
            int position = entries.getCount() - 2 + i;
            entries.performItemClick(null, position, position);
            Intent open = shadowOf(settings).getNextStartedActivity();

            // Both screens extend SettingsSecondaryActivity, so one variable can hold either
            // class.
            Class<? extends SettingsSecondaryActivity> screenClass = i == 0 ? SettingsAcknowledgementsActivity.class : SettingsLicenseAgreementActivity.class;
            assertEquals(screenClass.getName(), open.getComponent().getClassName());
            SettingsSecondaryActivity screen = Robolectric.buildActivity(screenClass, open).setup().get();
            // The screen's content is a ScrollView whose first child is the TextView holding the
            // page text.
            ScrollView page = (ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(screen.getString(texts[i]), ((TextView) page.getChildAt(0)).getText().toString());
            // The Up item, android.R.id.home, must finish the screen.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(screen.isFinishing());
        }
    }
}
