/*
 * Launches the portal screen as the phone's launcher would and checks its first load: the login
 * URL with a device id that is saved in "iris_preferences", sent with IrisURL.getHeaders(). A
 * second launch from a notification must reuse that id and add the message's address as next_url.
 */
package com.ixravio.iris.web_view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_requests.IrisURL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IrisPortalStartTest {

    @Test
    public void launcherLoadsLoginPageWithStoredDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof IrisApplication);
        // getLaunchIntentForPackage returns null when the package has no launcher activity, which
        // the next assertion catches.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);

        IrisPortalWebViewActivity activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class, launch).setup().get();

        // The id is read only after setup, so the first launch must have created and stored it.
        String deviceId = app.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE).getString("device_id", null);
        assertNotNull(deviceId);
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertEquals(IrisURL.getURLString() + "login?device_id=" + deviceId, webView.getLastLoadedUrl());
        assertEquals(IrisURL.getHeaders(), webView.getLastAdditionalHttpHeaders());

        // Opened again from a notification: the same device id, and the message's page after login.
        Intent fromNotification = new Intent(app, IrisPortalWebViewActivity.class).putExtra("msg-url", "https://portal.example/messages/7");
        // Both activities share the application's preferences, which is what lets the id be
        // compared across launches.
        activity = Robolectric.buildActivity(IrisPortalWebViewActivity.class, fromNotification).setup().get();

        assertEquals(deviceId, app.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE).getString("device_id", null));
        assertEquals(IrisURL.getURLString() + "login?device_id=" + deviceId + "&next_url=https://portal.example/messages/7",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
