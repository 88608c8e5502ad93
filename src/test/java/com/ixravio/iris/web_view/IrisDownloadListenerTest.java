/*
 * Robolectric tests for the download listener installed on the portal web view. Starting a
 * download enqueues a DownloadManager request. A DOWNLOAD_COMPLETE broadcast for that request then
 * either turns a calendar file into a calendar insert screen or opens a viewer for other types.
 * Setup builds the portal activity and takes its listener and the download service. download()
 * starts a download and returns the enqueued request. complete() writes the file where the request
 * points, marks it successful and broadcasts completion, and the DownloadHost shadow answers the
 * mime-type lookup from the request.
 */
package com.ixravio.iris.web_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.ixravio.iris.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Config installs DownloadHost over the default DownloadManager shadow for every test in the
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrisDownloadListenerTest.DownloadHost.class)
public class IrisDownloadListenerTest {

    /** The download provider's part that Robolectric's shadow leaves out: a download's type. */
    @Implements(DownloadManager.class)
    public static class DownloadHost extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Returns the mime type the request was enqueued with, so the completion handler sees
            // the type the page declared.
            return ((ShadowRequest) Shadow.extract(getRequest(id))).getMimeType().toString();
        }
    }

    /**
     * LOCATION holds an escaped comma, and DESCRIPTION is folded onto a continuation line starting
     * with whitespace; unfolding removes the line break and one space, giving "Bring your card".
     */
    private static final String ICS = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nDTSTART:20270105T143000Z\nDURATION:PT30M\n"
            + "SUMMARY:Checkup\nLOCATION:Room 4\\, Floor 2\nDESCRIPTION:Bring your\n  card\nCLASS:PUBLIC\nEND:VEVENT\nEND:VCALENDAR\n";

    private IrisPortalWebViewActivity activity;
    private DownloadListener listener;
    private DownloadManager downloads;

    @Before
    public void startPortalScreen() {
        activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
        listener = shadowOf((WebView) activity.findViewById(R.id.webView)).getDownloadListener();
        downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Starts a download and returns its request as the download manager holds it. */
    private ShadowDownloadManager.ShadowRequest download(String url, String disposition, String mimeType) {
        // The user agent and content length 10 are arbitrary values the tests do not check.
        listener.onDownloadStart(url, "agent", disposition, mimeType, 10);
        ShadowDownloadManager manager = Shadow.extract(downloads);
        // Looks the request up with count - 1, which these tests treat as the one just enqueued.
        return Shadow.extract(manager.getRequest(manager.getRequestCount() - 1));
    }

    /** Delivers DOWNLOAD_COMPLETE for the download with the id, as the host does. */
    private void broadcastCompleted(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper, so idling it lets the completion be handled before
        // any assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Writes the file, marks the download successful and says it is complete. */
    private File complete(ShadowDownloadManager.ShadowRequest request, String content) throws Exception {
        // The file goes where the listener told the download manager to save it, as a real
        // download would.
        File file = new File(request.getDestination().getPath());
        // The destination's folders may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The status is set before the broadcast, so the download reads as successful when the
        // completion is handled.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        broadcastCompleted(request.getId());
        return file;
    }

    @Test
    public void requestCarriesCookiesLanguageAndSafeFileName() {
        CookieManager.getInstance().setCookie("https://files.example/r/1", "session=abc");
        // The disposition names a path with "../" parts, and the title keeps only the final name
        // "report.pdf".
        ShadowDownloadManager.ShadowRequest request = download("https://files.example/r/1", "attachment; filename=\"../../etc/report.pdf\"", "application/pdf");

        // The cookie stored for the URL and the default language both become request headers.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Accept-Language", Locale.getDefault().getLanguage())));
        assertEquals("report.pdf", request.getTitle().toString());
        assertTrue(request.getVisibleInDownloadsUi());

        // An unquoted filename in the disposition is read as well.
        request = download("https://files.example/files/summary.pdf", "attachment; filename=summary.pdf", "application/pdf");
        assertEquals("summary.pdf", request.getTitle().toString());
    }

    @Test
    public void completedCalendarFileOpensFilledInsertScreen() throws Exception {
        ShadowDownloadManager.ShadowRequest request = download("https://portal.example/visit.ics", "attachment; filename=\"visit.ics\"", "text/calendar");
        // Calendar downloads are kept out of the downloads UI.
        assertFalse(request.getVisibleInDownloadsUi());

        File file = complete(request, ICS);

        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Checkup", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Room 4, Floor 2", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring your card", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        long begin = Instant.parse("2027-01-05T14:30:00Z").toEpochMilli();
        assertEquals(begin, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The end time is the start plus the 30 minutes from DURATION.
        assertEquals(begin + 30 * 60 * 1000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals(0, insert.getIntExtra(CalendarContract.Events.ACCESS_LEVEL, -1));
        // The calendar file is deleted once it has been read.
        assertFalse(file.exists());
    }

    @Test
    public void otherCompletedFileOpensItsViewer() throws Exception {
        complete(download("https://portal.example/r.pdf", null, "application/pdf"), "%PDF");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer is granted read access to the file's URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void eachCompletionOpensItsOwnDownloadOnceAndThenLetsItsReceiverGo() throws Exception {
        ShadowDownloadManager.ShadowRequest report = download("https://portal.example/r.pdf", null, "application/pdf");
        ShadowDownloadManager.ShadowRequest scan = download("https://portal.example/s.png", null, "image/png");
        // A completion for an id this activity never started opens nothing.
        broadcastCompleted(99);
        assertNull(shadowOf(activity).getNextStartedActivity());

        complete(report, "%PDF");
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        complete(scan, "PNG");
        assertEquals("image/png", shadowOf(activity).getNextStartedActivity().getType());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once both downloads have been handled, no receiver for DOWNLOAD_COMPLETE is left
        // registered.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void unreadableCalendarFileAndFileWithoutViewerShowToasts() throws Exception {
        // This calendar has no event or start time, so reading it fails and a toast is shown
        // instead.
        complete(download("https://portal.example/bad.ics", null, "text/calendar"), "BEGIN:VCALENDAR\nSUMMARY:No description\n");
        assertEquals(activity.getString(R.string.CALENDAR_FILE_OPEN_FAIL), ShadowToast.getTextOfLatestToast());

        // checkActivities(true) makes startActivity throw when no activity matches, which is what
        // makes the missing-viewer path reachable.
        shadowOf(activity.getApplication()).checkActivities(true);
        complete(download("https://portal.example/x.zzz", null, "application/x-unknown"), "??");
        assertEquals(activity.getString(R.string.NO_APPLICATION_HANDLER_FOUND), ShadowToast.getTextOfLatestToast());
    }
}
