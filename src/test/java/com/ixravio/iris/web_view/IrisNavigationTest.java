/*
 * Drives the portal screen's WebView clients by hand under Robolectric and checks where each kind
 * of link or event ends up: an app intent, a load with chosen headers, a tab screen, the org
 * picker, the phone home screen or a reload. Each test gets a newly built portal activity, with
 * its WebView and installed WebViewClient captured in @Before, so no test sees another's state.
 * WebViewHost is registered as a shadow so that going back over pushed history entries works.
 */
package com.ixravio.iris.web_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.iris.R;
import com.ixravio.iris.iris_org_relations.IrisOrgPickerActivity;
import com.ixravio.iris.iris_requests.IrisURL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class IrisNavigationTest {

    private IrisPortalWebViewActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startPortalScreen() {
        // setup() takes the activity through create, start and resume, so the WebView already has
        // its clients installed when they are read back.
        activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void telLinkOpensDialerAndMapsLinkOpensMapsApp() {
        // A tel: link is not loaded in the WebView; the next started activity must be an
        // ACTION_DIAL intent carrying the same URI.
        client.shouldOverrideUrlLoading(webView, "tel:5551234");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // Maps links are caught on page start, not on override; the query "1+Main+St" must arrive
        // decoded as "geo:0,0?q=1 Main St" and pinned to the maps app's package.
        client.onPageStarted(webView, "https://maps.google.com/maps?q=1+Main+St", null);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("geo:0,0?q=1 Main St", map.getDataString());
        assertEquals("com.google.android.apps.maps", map.getPackage());
    }

    @Test
    public void linksLoadWithTheHeadersOfTheirHost() {
        // A link to another host still loads in the WebView, but with the headers from
        // IrisURL.getPortalHeaders().
        client.shouldOverrideUrlLoading(webView, "https://other.example/page");
        assertEquals(IrisURL.getPortalHeaders(), shadowOf(webView).getLastAdditionalHttpHeaders());

        // A link under the app's own base URL loads as given, with IrisURL.getHeaders() instead.
        client.shouldOverrideUrlLoading(webView, IrisURL.getURLString() + "home");
        assertEquals(IrisURL.getURLString() + "home", shadowOf(webView).getLastLoadedUrl());
        assertEquals(IrisURL.getHeaders(), shadowOf(webView).getLastAdditionalHttpHeaders());
    }

    @Test
    public void newWindowOpensTabTitledByItsPageAndClosedByUpBackOrLogout() {
        // The hit test result supplies the anchor URL the new window was asked for; onCreateWindow
        // with isDialog false and isUserGesture true must start the tab screen.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/doc"));
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null);
        Intent tabIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IrisTabWebViewActivity.class.getName(), tabIntent.getComponent().getClassName());

        IrisTabWebViewActivity tab = Robolectric.buildActivity(IrisTabWebViewActivity.class, tabIntent).setup().get();
        WebView tabWebView = tab.findViewById(R.id.tab_webView);
        assertEquals("https://other.example/doc", shadowOf(tabWebView).getLastLoadedUrl());
        // The action bar takes the WebView's title only once the page has finished.
        shadowOf(tabWebView).getWebViewClient().onPageFinished(tabWebView, "https://other.example/doc");
        assertEquals(tabWebView.getTitle(), tab.mActionBar.getTitle());

        tab.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(tab.isFinishing());

        // Each way of closing gets a new tab activity, since one already finishing cannot show
        // that another path also finishes it.
        tab = Robolectric.buildActivity(IrisTabWebViewActivity.class, tabIntent).setup().get();
        tab.onBackPressed();
        assertTrue(tab.isFinishing());

        tab = Robolectric.buildActivity(IrisTabWebViewActivity.class, tabIntent).setup().get();
        tabWebView = tab.findViewById(R.id.tab_webView);
        shadowOf(tabWebView).getWebViewClient().shouldOverrideUrlLoading(tabWebView, IrisURL.getLogoutCallbackURLString());
        assertTrue(tab.isFinishing());
    }

    @Test
    public void aLinkTheUrlParserRejectsIsNotTakenForTheLastPage() {
        // An sms: link is not sent to another app; the WebView itself is told to load it.
        client.shouldOverrideUrlLoading(webView, "sms:5551234");
        assertEquals("sms:5551234", shadowOf(webView).getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, IrisURL.getURLString() + "select-org");
        assertEquals(IrisOrgPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After select-org opened the picker for a result, a rejected link must not start another
        // activity for a result.
        client.shouldOverrideUrlLoading(webView, "sms:5551234");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void backSkipsLoginAndSsoPagesElseGoesHome() {
        String base = IrisURL.getURLString();
        // Entries are pushed oldest first, so "messages" is the current page.
        for (String page : new String[] {base + "home", base + "login_callback", base + "select-org", base + "saml/acs", base + "oauth/cb", base + "messages"}) {
            shadowOf(webView).pushEntryToHistory(page);
        }
        // One press steps back over oauth/cb, saml/acs, select-org and login_callback and lands on
        // home, the newest page that is none of these.
        activity.onBackPressed();
        assertEquals(base + "home", webView.getUrl());

        // Home is the first entry, so there is nothing left to go back to and the user is sent to
        // the phone home screen.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pullToRefreshReloads() {
        activity.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void offlineDialogRetryReloadsOnlyOnceConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline; starting any page then
        // raises the not-connected dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onPageStarted(webView, IrisURL.getURLString() + "home", null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.NOT_CONNTECTED_TITLE), shadowOf(dialog).getTitle().toString());
        // Retry while still offline neither reloads nor dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertTrue(dialog.isShowing());

        // Once a connected Wi-Fi network is reported, the same button reloads once and closes the
        // dialog.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(dialog.isShowing());
    }
}
