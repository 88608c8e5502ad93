/*
 * Robolectric tests for the file chooser the portal web view opens for uploads. openChooser
 * registers a stub media provider, builds the activity and calls the web chrome client's
 * onShowFileChooser with a callback that records each answer in answers. Each test then feeds a
 * result to the chooser intent and checks what reached the page: a picked URI, null on cancel, or
 * the camera's output file when the result has no data. Results are delivered twice in two tests
 * to check the page is answered only once.
 */
package com.ixravio.iris.web_view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.ixravio.iris.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IrisFileUploadTest {

    /** The media provider's part in handing the camera a file: it scans the file and names it. */
    public static class MediaHost extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Each time the app answers the page, the callback adds its Uri[] or null, so the list size
     * counts the answers.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private IrisPortalWebViewActivity activity;

    /** Opens the page's file chooser and returns the chooser the app started. */
    private Intent openChooser() {
        // The stub provider is registered under the media authority before the activity starts.
        Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
        activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Returning true means the app has taken the request; the chooser params are null here.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a GET_CONTENT intent for picking existing files.
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        return chooser;
    }

    @Test
    public void pickedFileReachesThePageOnce() {
        Intent chooser = openChooser();

        Uri picked = Uri.parse("content://media/external/file/12");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The same result arrives again, and it must not reach the page a second time.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {picked}, answers.get(0));
    }

    @Test
    public void cancelledPickAnswersThePageOnceWithNull() {
        Intent chooser = openChooser();

        // A cancelled pick answers the page with null, and the second cancel is ignored.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void cameraPhotoReachesThePageWhenTheResultHasNoData() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a camera activity makes the app add a capture intent to the chooser's
        // initial intents.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Intent chooser = openChooser();
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extra.length);
        // The capture intent carries EXTRA_OUTPUT, the place where the photo is to be written.
        assertNotNull(((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The camera returns no data intent, so the app has to fall back on the file it handed the
        // camera.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertEquals(1, answers.size());
        Uri photo = answers.get(0)[0];
        // The answer is a file URI pointing at a file that exists.
        assertEquals("file", photo.getScheme());
        assertTrue(new File(photo.getPath()).exists());
    }
}
