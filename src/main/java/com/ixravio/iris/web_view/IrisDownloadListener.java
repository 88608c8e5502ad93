package com.ixravio.iris.web_view;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.ixravio.iris.R;
import com.ixravio.iris.calendar.IrisCalendarManager;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This DownloadListener downloads files through the DownloadManager and, once the download
 * is complete, hands calendar files to the calendar manager and opens any other file type
 * with a matching application.
 */
public class IrisDownloadListener implements DownloadListener {

    private Context mContext;
    private DownloadManager mDownloadManager;
    // The downloads enqueued here and not yet handled
    private Set<Long> mDownloadedFileIDs = new HashSet<>();

    public IrisDownloadListener(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                // Only a download of this listener that is not yet handled is opened, once; the
                // broadcast's id says which download completed.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (mDownloadedFileIDs.remove(downloadId)) {
                    Intent openFileIntent;
                    Uri downloadedFileUri = mDownloadManager.getUriForDownloadedFile(downloadId);
                    String downloadedFileMimeType = mDownloadManager.getMimeTypeForDownloadedFile(downloadId);

                    if ("text/calendar".equals(downloadedFileMimeType)) {
                        try {
                            IrisCalendarManager.handleIcsFileCalendarIntent(getLocalUri(downloadId), mContext);
                        } catch (Exception e) {
                            Log.e(mContext.getClass().getSimpleName(),"Could not read calendar event file", e);
                            Toast.makeText(mContext,
                                    R.string.CALENDAR_FILE_OPEN_FAIL,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        openFileIntent = new Intent(Intent.ACTION_VIEW);
                        openFileIntent.setDataAndType(downloadedFileUri, downloadedFileMimeType);
                        // NEW_TASK is set because mContext may not be an Activity. The read grant lets
                        // the viewer open the download provider's content:// URI.
                        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            mContext.startActivity(openFileIntent);
                        } catch (ActivityNotFoundException exception) {
                            Log.e(mContext.getClass().getSimpleName(),"No handler for this type of file", exception);
                            Toast.makeText(mContext,
                                    R.string.NO_APPLICATION_HANDLER_FOUND,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    // One receiver is registered per download, so one goes with each handled download
                    mContext.unregisterReceiver(this);
                }
            }
        };
        // This receives every DOWNLOAD_COMPLETE broadcast, not only the one for this download.
        mContext.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Calendar files download to the app and do not need to be shown. They are handled in Iris.
        if (mimetype.equals("text/calendar")) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setMimeType(mimetype);
        String cookies = CookieManager.getInstance().getCookie(url);
        // Sends the WebView's cookies for this URL so the download request carries the same
        // session as the page.
        request.addRequestHeader("Cookie", cookies);
        request.addRequestHeader("Accept-Language", Locale.getDefault().getLanguage());

        String filename = null;
        // Takes the text between filename=" and the next quote. For example attachment;
        // filename="report.pdf" gives report.pdf. An unquoted filename does not match.
        Pattern pattern = Pattern.compile("(?<=filename=\").*?(?=\")");
        if (contentDisposition != null) {
            Matcher matcherFileName = pattern.matcher(contentDisposition);
            if (matcherFileName.find()) {
                filename = toPlainFileName(matcherFileName.group());
            }
        }
        // Fall back to a generated name when no quoted filename was given
        if (filename == null) {
            filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        }

        // Files go to this app's own external files directory under Downloads.
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, filename);
        request.setTitle(filename);
        mDownloadedFileIDs.add(mDownloadManager.enqueue(request));
    }

    // The parser reads a file path, but the download provider hands out content URIs; the local
    // URI is the file the download was written to.
    private Uri getLocalUri(long downloadId) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            return cursor.moveToFirst() ? Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))) : null;
        } finally {
            cursor.close();
        }
    }

    // Keeps only the last path segment of the given name, or null if nothing usable remains
    private static String toPlainFileName(String name) {
        // Drops any directory parts, so "../x/report.pdf" becomes "report.pdf". An empty name, "."
        // or ".." returns null so that URLUtil.guessFileName is used instead.
        String plainName = new File(name).getName();
        if (plainName.isEmpty() || ".".equals(plainName) || "..".equals(plainName)) {
            return null;
        }
        return plainName;
    }
}
