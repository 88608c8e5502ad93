/*
 * Stand-in for the Android host: under Robolectric it starts the app the way a phone's launcher
 * would, against the portal server stand-in on 127.0.0.1, and prints what the screen shows.
 * It turns on the app's own server setting, as the Settings screen would, launches the
 * manifest's MAIN/LAUNCHER activity and runs the loopers until the version check is answered.
 *
 * Run: mvn -q test -Dtest=Launcher [-Dportal.data=<data file>]
 */
package com.ixravio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;

import com.ixravio.iris.R;
import com.ixravio.portal.PortalServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        PortalServer portal = new PortalServer(0, Paths.get(System.getProperty("portal.data", PortalServer.DEFAULT_DATA)));
        try {
            useServer(portal);
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            runUntilAnswered(portal, "GET /application/versions/");

            System.out.println("screen: " + activity.getClass().getSimpleName());
            System.out.println("web view loaded: " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog title: " + shadowOf(dialog).getTitle());
                System.out.println("dialog message: " + shadowOf(dialog).getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getVisibility() == Button.VISIBLE) {
                        System.out.println("dialog button: " + button.getText());
                    }
                }
            } else {
                System.out.println("dialog: none");
            }
        } finally {
            portal.stop();
        }
    }

    /** Turns on the app's server setting with the stand-in's URL, as the Settings screen would. */
    public static void useServer(PortalServer portal) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enable_server_override_key), true)
                .putString(app.getString(R.string.pref_server_url_key), portal.url())
                .commit();
    }

    /**
     * Runs the main looper until the server has answered a request whose line starts with the
     * given text, and a little longer, so that the app's network thread delivers the answer.
     */
    public static void runUntilAnswered(PortalServer portal, String request) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        long settled = Long.MAX_VALUE;
        while (System.currentTimeMillis() < Math.min(deadline, settled)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (settled == Long.MAX_VALUE && answered(portal, request)) {
                settled = System.currentTimeMillis() + 300;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean answered(PortalServer portal, String request) {
        synchronized (portal.requests()) {
            for (String line : portal.requests()) {
                if (line.startsWith(request)) {
                    return true;
                }
            }
        }
        return false;
    }
}
