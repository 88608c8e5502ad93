/*
 * Drives the version check end to end. Each test writes a version table to a temporary file,
 * starts a local PortalServer on it and launches the portal screen. It then waits until the app
 * has asked about version 2.0.1 and inspects the latest alert dialog. Whether a dialog appears,
 * and which buttons it has, depends on whether a newer version is listed and how many days 2.0.1
 * has left. The last test checks the expiry rule directly on IrisAppVersionInfo.
 */
package com.ixravio.iris.iris_app_version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixravio.host.Launcher;
import com.ixravio.iris.web_view.IrisPortalWebViewActivity;
import com.ixravio.portal.PortalServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IrisAppVersionManagerTest {

    /**
     * This URL is written into the table, and the Update button must open it.
     */
    private static final String UPDATE_URL = "https://updates.example/my-care";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PortalServer portal;
    private IrisPortalWebViewActivity activity;

    @After
    public void stopPortal() {
        if (portal != null) {
            portal.stop();
        }
    }

    /** Starts the app against a server whose table gives 2.0.1 the expiry date and 2.1.0 if asked. */
    private AlertDialog startWith(LocalDate expires, boolean newerVersion) throws Exception {
        // The table has one key=value per line, and the expiry date is written in LocalDate's ISO
        // form.
        Path data = folder.newFile().toPath();
        String table = "update_url=" + UPDATE_URL + "\nversion.2.0.1.expires=" + expires + "\n"
                + (newerVersion ? "version.2.1.0.expires=2099-12-31\n" : "");
        Files.write(data, table.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server choose its port, and Launcher.useServer points the app at it
        // before the activity starts.
        portal = new PortalServer(0, data);
        Launcher.useServer(portal);
        activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
        // Waits until the server has logged this exact request line with status 200, so the check
        // has been answered before the dialog is looked up.
        Launcher.runUntilAnswered(portal, "GET /application/versions/2.0.1 200");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog and a dismissed dialog both count as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void outdatedVersionWithDaysLeftOffersLaterAndUpdate() throws Exception {
        // Five days left with a newer version listed gives a cancellable dialog that names the
        // days left and offers Later and Update.
        AlertDialog dialog = startWith(LocalDate.now().plusDays(5), true);

        assertTrue(shadowOf(dialog).isCancelable());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("5 days"));
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Click handling runs through the main looper, so the looper is idled before the started
        // activity is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(UPDATE_URL, update.getDataString());
    }

    @Test
    public void expiredVersionOffersUpdateAlone() throws Exception {
        // An expired version gives a dialog that cannot be cancelled, with Later hidden, so Update
        // is the only way on.
        AlertDialog dialog = startWith(LocalDate.now().minusDays(1), true);

        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void latestVersionShowsNoDialog() throws Exception {
        // Even with 2.0.1 past its date, no newer version in the table means no dialog.
        assertNull(startWith(LocalDate.now().minusDays(1), false));
    }

    @Test
    public void onlyAnOutdatedVersionWithNoDaysLeftIsExpired() {
        // Zero days left makes the version expired only when the fourth argument is false; with 3
        // days left, or with the fourth argument true, it is not expired.
        assertTrue(new IrisAppVersionInfo("2.0.1", UPDATE_URL, 0, false).isExpired());
        assertFalse(new IrisAppVersionInfo("2.0.1", UPDATE_URL, 3, false).isExpired());
        assertFalse(new IrisAppVersionInfo("2.0.1", UPDATE_URL, 0, true).isExpired());
    }
}
