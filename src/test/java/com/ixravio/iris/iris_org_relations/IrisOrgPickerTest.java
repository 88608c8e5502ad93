/*
 * Tests the organization picker against a local PortalServer loaded with its default data, with
 * the portal screen built before each test. The token put on the shared IrisUserSession decides
 * what the server answers with: one org, several, none, or a refusal. pick starts the picker and
 * waits for its devices request. Tests then check the rows, the taps, the result intent, and how
 * the portal screen loads the chosen org. The session singleton carries the token and the org list
 * between the two activities.
 */
package com.ixravio.iris.iris_org_relations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.host.Launcher;
import com.ixravio.iris.IrisUserSession;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.web_view.IrisPortalWebViewActivity;
import com.ixravio.portal.PortalServer;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IrisOrgPickerTest {

    private PortalServer portal;
    private IrisPortalWebViewActivity portalScreen;

    @Before
    public void startPortal() throws Exception {
        // The default data holds the accounts that the tokens below refer to.
        portal = new PortalServer(0, Paths.get(PortalServer.DEFAULT_DATA));
        Launcher.useServer(portal);
        portalScreen = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Opens the picker for the user with the token, as the portal screen does, once the orgs are in. */
    private IrisOrgPickerActivity pick(String token) throws Exception {
        // The token is set before the picker is built, and it decides which organizations the
        // server returns.
        IrisUserSession.getInstance().setAuthToken(token);
        IrisOrgPickerActivity picker = Robolectric.buildActivity(IrisOrgPickerActivity.class).setup().get();
        // Waits until the server has answered a request whose line begins with this text.
        Launcher.runUntilAnswered(portal, "GET /devices/");
        return picker;
    }

    @Test
    public void selectOrgPageSavesTokenAndStartsThePickerWhoseSingleOrgThePortalLoads() throws Exception {
        WebView webView = portalScreen.findViewById(R.id.webView);
        String callback = IrisURL.getLoginCallbackURLString();
        // The select-org handling uses the login callback URL stored in preferences and the
        // cookies set for that URL, so both are put in place first.
        portalScreen.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE).edit().putString("login_callback", callback).commit();
        CookieManager.getInstance().setCookie(callback, "IxravioDeviceAuthToken=token-ben");
        CookieManager.getInstance().setCookie(callback, "_portal_session=s1");

        // Loading the select-org path is intercepted: the token cookie is copied into the session,
        // the spinner is shown, and the picker is started for a result.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, IrisURL.getURLString() + "select-org");

        assertEquals("token-ben", IrisUserSession.getInstance().getAuthToken());
        assertTrue(portalScreen.isSpinnerShowing());
        Intent pickerIntent = shadowOf(portalScreen).getNextStartedActivityForResult().intent;
        assertEquals(IrisOrgPickerActivity.class.getName(), pickerIntent.getComponent().getClassName());

        IrisOrgPickerActivity picker = pick("token-ben");
        // The device id stored in the app's preferences is part of the org-relations path.
        String deviceId = portalScreen.getSharedPreferences("iris_preferences", 0).getString("device_id", "");
        assertTrue(portal.requests().contains("GET /devices/" + deviceId + "/org-relations 200"));
        // With a single org, the picker returns it at once as RESULT_OK with org_url and finishes,
        // without a tap.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("https://lakeside.health-portal.example/home", result.getStringExtra("org_url"));

        // Handing the result back makes the portal screen load org_url in the WebView with the
        // portal headers.
        shadowOf(portalScreen).receiveResult(pickerIntent, Activity.RESULT_OK, result);
        assertEquals("https://lakeside.health-portal.example/home", shadowOf(webView).getLastLoadedUrl());
        assertEquals(IrisURL.getPortalHeaders(), shadowOf(webView).getLastAdditionalHttpHeaders());
    }

    @Test
    public void noOrgsShowsTheNoConnectionsMessage() throws Exception {
        IrisOrgPickerActivity picker = pick("token-cy");

        // With no orgs, the title switches to the no-connections heading and the message is shown.
        assertEquals(picker.getString(R.string.ORGS_NO_CONNECTIONS_HEADING), ((TextView) picker.findViewById(R.id.orgPickerTitle)).getText().toString());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.noConnectionsMessage).getVisibility());
    }

    @Test
    public void aRefusedRequestStillRevealsTheScreen() throws Exception {
        IrisOrgPickerActivity picker = pick("token-unknown");

        // When the server refuses the token, the content is still made visible and the
        // no-connections message is shown.
        assertEquals(View.VISIBLE, picker.findViewById(android.R.id.content).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.noConnectionsMessage).getVisibility());
    }

    @Test
    public void severalOrgsAreListedAndATapOpensStoreBrowserOrHome() throws Exception {
        IrisOrgPickerActivity picker = pick("token-ann");
        ListView list = picker.findViewById(R.id.listView);
        // One footer view sits below the org rows.
        assertEquals(1, list.getFooterViewsCount());

        View lakeside = list.getAdapter().getView(0, null, list);
        // The patient names are joined with ", ".
        assertEquals("Ann Lee, Ben Lee", ((TextView) lakeside.findViewById(R.id.patientNames)).getText().toString());
        assertEquals(View.VISIBLE, lakeside.findViewById(R.id.chevron).getVisibility());
        View northgate = list.getAdapter().getView(1, null, list);
        // An inactive org gets a grey name and no chevron, and the third org, which needs a
        // download, shows the download label.
        assertEquals(Color.LTGRAY, ((TextView) northgate.findViewById(R.id.orgName)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, northgate.findViewById(R.id.chevron).getVisibility());
        View harbor = list.getAdapter().getView(2, null, list);
        assertEquals(View.VISIBLE, harbor.findViewById(R.id.downloadTextView).getVisibility());

        // A tap on the download org opens its store page by package id, and a tap on the inactive
        // org opens its URL. A tap on the active org returns its org_url and finishes the picker.
        list.performItemClick(harbor, 2, 2);
        assertEquals("market://details?id=com.example.harbor", shadowOf(picker).getNextStartedActivity().getDataString());
        list.performItemClick(northgate, 1, 1);
        assertEquals("https://northgate.example", shadowOf(picker).getNextStartedActivity().getDataString());
        list.performItemClick(lakeside, 0, 0);
        assertEquals("https://lakeside.health-portal.example/home", shadowOf(picker).getResultIntent().getStringExtra("org_url"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aRecycledInactiveRowShowsAnActiveOrgPlainWithItsChevron() throws Exception {
        ListView list = pick("token-ann").findViewById(R.id.listView);
        View northgate = list.getAdapter().getView(1, null, list);

        // The row passed in for reuse was bound to an inactive org, so rebinding it to an active
        // org must reset the colour to black and show the chevron again.
        View lakeside = list.getAdapter().getView(0, northgate, list);
        assertEquals(Color.BLACK, ((TextView) lakeside.findViewById(R.id.orgName)).getCurrentTextColor());
        assertEquals(View.VISIBLE, lakeside.findViewById(R.id.chevron).getVisibility());
    }

    @Test
    public void backGoesToTheHomeScreen() throws Exception {
        IrisOrgPickerActivity picker = pick("token-ann");
        // Back leaves the app for the phone's home screen, and the launch is recorded on the
        // application rather than on the picker.
        picker.onBackPressed();

        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aMalformedOrgEndsTheListKeepingThoseBefore() throws Exception {
        // Empties the session's org list, so only what parseOrgs adds is counted.
        IrisUserSession.getInstance().clearUserOrgs();
        String org = "{\"site_name\": \"A\", \"org_url\": \"a.example\", \"patients\": [], \"play_store_id\": \"\", \"active\": true";
        // Of the three entries, the first is complete, the second lacks "download", and the third
        // is complete again. Parsing stops at the second, so only the first is kept even though a
        // valid entry follows.
        new IrisOrgRelationsRetriever(portalScreen, "token-ann").parseOrgs(new JSONObject(
                "{\"organizations\": [" + org + ", \"download\": false}, " + org + "}, " + org + ", \"download\": true}]}"));

        assertEquals(1, IrisUserSession.getInstance().getUserOrgs().size());
        assertEquals("a.example", ((IrisOrganization) IrisUserSession.getInstance().getUserOrgs().get(0)).getOrgUrl());
    }
}
