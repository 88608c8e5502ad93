/*
 * Runs the portal screen's sign-in and sign-out against a local PortalServer, with the app's
 * server setting pointed at it through Launcher.useServer. Tests hand callback URLs to the
 * WebViewClient, set cookies as the portal would, and check the session singleton, the
 * "iris_preferences" file, the logger's signed-in flag and the cookie store. The server is started
 * before the activity is built and stopped after each test.
 */
package com.ixravio.iris.web_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.host.Launcher;
import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.IrisUserSession;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_org_relations.IrisOrganization;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.notifications.IrisGcmIDHandler;
import com.ixravio.portal.PortalServer;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewHost.class)
public class IrisSignInTest {

    private PortalServer portal;
    private ActivityController<IrisPortalWebViewActivity> controller;
    private WebView webView;
    private WebViewClient client;
    private IrisApplication app;
    private SharedPreferences stored;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(0, Paths.get(PortalServer.DEFAULT_DATA));
        // The server setting must be written before the activity is built, since setup() makes its
        // first page load.
        Launcher.useServer(portal);
        controller = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup();
        webView = controller.get().findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
        app = (IrisApplication) controller.get().getApplication();
        stored = app.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * Rebuilt from the stored device id, so it matches whatever id the activity saved on start.
     */
    private String loginUrl() {
        return IrisURL.getLoginUrl(stored.getString("device_id", null));
    }

    /** Reaches the login callback, then finishes it with the given cookies set, as the portal does. */
    private void signIn(String callback, String... cookies) {
        // The callback must be intercepted, returning true, and remembered under "login_callback"
        // before its page finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, callback));
        assertEquals(callback, stored.getString("login_callback", null));

        // Cookies are set after interception and before onPageFinished, so they are present by the
        // time the finished page is handled.
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(callback, cookie);
        }
        client.onPageFinished(webView, callback);
    }

    @Test
    public void loginCallbackSavesTokenAndStartsPushRegistration() {
        // The token comes from the IxravioDeviceAuthToken cookie, here "token-ann", and lands in
        // the session and in "iris_auth_token_cookie"; the remembered callback is then removed and
        // the push registration service started.
        signIn(portal.url() + "login_callback?code=1", "IxravioDeviceAuthToken=token-ann", "_portal_session=s1");

        assertEquals("token-ann", IrisUserSession.getInstance().getAuthToken());
        assertEquals("token-ann", stored.getString("iris_auth_token_cookie", null));
        assertTrue(app.irisLogger.isUserLoggedIn);
        assertFalse(stored.contains("login_callback"));
        assertEquals(IrisGcmIDHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loginCallbackWithTheTokenCookieAloneSignsIn() {
        // No portal session cookie is set here; the token cookie alone must be enough to count as
        // signed in.
        signIn(portal.url() + "login_callback?code=1", "IxravioDeviceAuthToken=token-ann");

        assertEquals("token-ann", stored.getString("iris_auth_token_cookie", null));
        assertTrue(app.irisLogger.isUserLoggedIn);
    }

    @Test
    public void logoutCallbackClearsSessionAndReturnsToLogin() {
        // Sets the flag, a token, one organization and a token cookie so that each can be seen
        // cleared.
        app.irisLogger.isUserLoggedIn = true;
        IrisUserSession.getInstance().setAuthToken("token-ann");
        IrisUserSession.getInstance().addUserOrg(new IrisOrganization("Lakeside", "lakeside.example", "", null, true, false));
        CookieManager.getInstance().setCookie(portal.url(), "IxravioDeviceAuthToken=token-ann");

        String logoutCallback = IrisURL.getLogoutCallbackURLString();
        // Clearing already happens on interception: the token becomes an empty string, the
        // organizations empty and the server's cookie gone.
        client.shouldOverrideUrlLoading(webView, logoutCallback);
        assertFalse(app.irisLogger.isUserLoggedIn);
        assertEquals("", IrisUserSession.getInstance().getAuthToken());
        assertTrue(IrisUserSession.getInstance().getUserOrgs().isEmpty());
        assertNull(CookieManager.getInstance().getCookie(portal.url()));

        // The login page is loaded again only when the logout callback finishes.
        client.onPageFinished(webView, logoutCallback);
        assertEquals(loginUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loginPageAfterSigningInAndOutCarriesNoCookie() throws Exception {
        signIn(portal.url() + "login_callback?code=1", "IxravioDeviceAuthToken=token-ann", "_portal_session=s1");
        // The sign-in's developer report is handed to ACRA's sender thread.
        for (Thread sender : Thread.getAllStackTraces().keySet()) {
            if (sender.getClass().getSimpleName().equals("SendWorker")) {
                sender.join();
            }
        }

        String logoutCallback = IrisURL.getLogoutCallbackURLString();
        client.shouldOverrideUrlLoading(webView, logoutCallback);
        client.onPageFinished(webView, logoutCallback);
        assertEquals(loginUrl(), shadowOf(webView).getLastLoadedUrl());
        // The login page loaded after sign-out must carry no Cookie header.
        assertFalse(shadowOf(webView).getLastAdditionalHttpHeaders().containsKey("Cookie"));
    }

    @Test
    public void logoutOnOutsideHostAlsoLogsOutOfPortal() throws Exception {
        // The same server reached as localhost counts as an outside host; its /sso/logout link
        // makes the WebView load the app's own logout URL.
        client.shouldOverrideUrlLoading(webView, "http://localhost:" + portal.port() + "/sso/logout");

        assertEquals(IrisURL.getLogoutURLString(), shadowOf(webView).getLastLoadedUrl());
        // The 404 in the server's log line shows the request reached it, even though the server
        // has no such page.
        Launcher.runUntilAnswered(portal, "GET /sso/logout");
        assertTrue(portal.requests().contains("GET /sso/logout 404"));
    }

    @Test
    public void resumeWhileSignedOutReturnsToLogin() {
        webView.loadUrl("https://www.health-portal.example/home");
        app.irisLogger.isUserLoggedIn = false;

        // Pausing and resuming while the flag is false must send the WebView back to the login
        // page, whatever page was showing.
        controller.pause().resume();

        assertEquals(loginUrl(), shadowOf(webView).getLastLoadedUrl());
    }
}
