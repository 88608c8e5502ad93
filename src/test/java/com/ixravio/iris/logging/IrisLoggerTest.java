/*
 * Robolectric tests for the app's crash-report sender against a local PortalServer. One test
 * raises an exception through ACRA while signed in and reads the posted report back from the
 * portal. The other calls the sender directly to see it refuse while signed out and stay silent
 * for a developer-requested report. Before each test, startPortal starts a fresh portal, points
 * IrisURL at it and sets the device cookie, and stopPortal shuts the portal down afterwards.
 */
package com.ixravio.iris.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import com.ixravio.host.Launcher;
import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.portal.PortalServer;

import java.nio.file.Paths;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IrisLoggerTest {

    private PortalServer portal;
    private IrisApplication app;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(0, Paths.get(PortalServer.DEFAULT_DATA));
        IrisURL.setURLString(portal.url());
        // The cookie is keyed by the same url() value IrisURL now holds, so it is set only after
        // the portal exists.
        CookieManager.getInstance().setCookie(portal.url(), "IxravioDeviceAuthToken=token-ann");
        // The cast only works if the Robolectric application is an IrisApplication, and the tests
        // reach the logger through its irisLogger field.
        app = (IrisApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void crashHandledByAcraIsPostedWhileSignedIn() throws Exception {
        // The sender reads this plain field when it sends, so it must be set before the exception
        // is handled.
        app.irisLogger.isUserLoggedIn = true;
        ACRA.getErrorReporter().handleException(new IllegalStateException("portal crashed"));
        // Blocks until the portal has answered the log POST, so the assertions below read a log
        // the server has already stored.
        Launcher.runUntilAnswered(portal, "POST /aeon-operations/logs");

        assertEquals(1, portal.logs().size());
        // The stored body holds the reports in a "_json" array, whose entries are keyed by
        // ReportField names.
        JSONObject report = new JSONObject(portal.logs().get(0)).getJSONArray("_json").getJSONObject(0);
        assertTrue(report.getString(ReportField.STACK_TRACE.name()).contains("portal crashed"));
    }

    @Test
    public void reportIsRefusedSignedOutAndNeverSentWhenRequestedByTheDeveloper() throws Exception {
        CrashReportData report = new CrashReportData();
        report.put(ReportField.STACK_TRACE, "java.lang.Exception: Report requested by developer");
        app.irisLogger.isUserLoggedIn = false;
        try {
            app.irisLogger.send(app, report);
            // Reaching this line means send returned instead of throwing ReportSenderException
            // while signed out.
            fail("a report was sent while signed out");
        } catch (ReportSenderException expected) {
        }

        app.irisLogger.isUserLoggedIn = true;
        app.irisLogger.send(app, report);
        // Even signed in, this developer-requested report returns without making any request to
        // the portal.
        assertTrue(portal.requests().isEmpty());
    }
}
