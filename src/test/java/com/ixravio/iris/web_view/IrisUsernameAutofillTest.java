/*
 * Exercises the username save and autofill flow that the login page starts through the "Android"
 * JavaScript interface. grabUsername may raise a save or update prompt; the saved name and the
 * prompt flags are kept in "iris_preferences", while the autofill switch lives in the default
 * preferences under pref_enable_username_autofill_key. With the switch on, a finished login page
 * is sent the script that fills the saved name in.
 */
package com.ixravio.iris.web_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.ixravio.iris.R;
import com.ixravio.iris.utils.IrisJavascriptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IrisUsernameAutofillTest {

    private IrisPortalWebViewActivity activity;
    private WebView webView;
    private IrisBaseAppCompatActivity.IrisBaseJavascriptAppInterface page;
    private SharedPreferences stored;
    private SharedPreferences settings;
    private String autofillKey;

    @Before
    public void startPortalScreen() {
        activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The interface is looked up under the name the page uses, so tests call it as the page
        // would.
        page = (IrisBaseAppCompatActivity.IrisBaseJavascriptAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        stored = activity.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
        settings = PreferenceManager.getDefaultSharedPreferences(activity);
        autofillKey = activity.getString(R.string.pref_enable_username_autofill_key);
    }

    /** The login page hands over the username; returns the dialog it raised, if any. */
    private AlertDialog grab(String username) {
        // Resetting first means a null result shows that this call raised no dialog.
        ShadowAlertDialog.reset();
        page.grabUsername(username);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets anything the button posted run before the stored values are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savePromptYesStoresLowerCaseNameAndTurnsAutofillOn() {
        // An empty username raises no prompt.
        assertNull(grab(""));
        AlertDialog prompt = grab("Ann.Lee");
        assertEquals(activity.getString(R.string.SAVE_USERNAME_PROMPT), shadowOf(prompt).getTitle().toString());

        press(prompt, AlertDialog.BUTTON_POSITIVE);

        // The name is stored lower-cased, "Ann.Lee" becoming "ann.lee", and yes also turns the
        // autofill switch on.
        assertEquals("ann.lee", stored.getString("username_cookie", null));
        assertTrue(settings.getBoolean(autofillKey, false));
    }

    @Test
    public void notNowAsksAgainAndNeverStopsAsking() {
        // The neutral answer saves nothing, so the next grab prompts again.
        press(grab("ann"), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog again = grab("ann");
        assertEquals(activity.getString(R.string.SAVE_USERNAME_PROMPT), shadowOf(again).getTitle().toString());

        // The negative answer stops the prompt: the next grab raises nothing and no name was ever
        // saved.
        press(again, AlertDialog.BUTTON_NEGATIVE);
        assertNull(grab("ann"));
        assertFalse(stored.contains("username_cookie"));
    }

    @Test
    public void withAutofillOnANewNameIsStoredAndADifferentOneAsksToUpdate() {
        // With never_autofill_alert set and autofill on, the first name is saved without a prompt.
        stored.edit().putBoolean("never_autofill_alert", true).commit();
        settings.edit().putBoolean(autofillKey, true).commit();

        assertNull(grab("Ann"));
        assertEquals("ann", stored.getString("username_cookie", null));

        // A different name asks with the UPDATE_SAVED_USERNAME message; yes replaces "ann" with
        // "ben".
        AlertDialog update = grab("Ben");
        assertEquals(activity.getString(R.string.UPDATE_SAVED_USERNAME), shadowOf(update).getMessage().toString());
        press(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("ben", stored.getString("username_cookie", null));
    }

    @Test
    public void savedNameIsFilledIntoTheLoginPageWhenAutofillIsOn() {
        stored.edit().putString("username_cookie", "ann").commit();
        String login = "https://www.health-portal.example/login";

        shadowOf(webView).getWebViewClient().onPageFinished(webView, login);
        // With autofill off, a stored name alone must not lead to the fill script being run.
        assertFalse(IrisJavascriptUtil.getSetUsernameJs("ann").equals(shadowOf(webView).getLastEvaluatedJavascript()));

        settings.edit().putBoolean(autofillKey, true).commit();
        // Turning autofill on is enough: the same finished login page now runs exactly
        // IrisJavascriptUtil.getSetUsernameJs("ann").
        shadowOf(webView).getWebViewClient().onPageFinished(webView, login);
        assertEquals(IrisJavascriptUtil.getSetUsernameJs("ann"), shadowOf(webView).getLastEvaluatedJavascript());
    }
}
