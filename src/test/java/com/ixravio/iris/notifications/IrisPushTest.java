/*
 * Robolectric tests for push registration and display. They run the token registration
 * IntentService against a local portal, and they check that a locale-change broadcast and a token
 * refresh each start that service. They also feed GCM RECEIVE broadcasts through the listener
 * service and inspect the notifications shown. Setup seeds the "iris_preferences" store with a
 * device id and an auth token, and that seeded id "device-1" is the one the registration test
 * waits for in the gcm-tokens path.
 */
package com.ixravio.iris.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixravio.host.Launcher;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.web_view.IrisPortalWebViewActivity;
import com.ixravio.portal.PortalServer;

import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IrisPushTest {

    private PortalServer portal;
    private Application app;
    private SharedPreferences stored;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(0, Paths.get(PortalServer.DEFAULT_DATA));
        IrisURL.setURLString(portal.url());
        app = RuntimeEnvironment.getApplication();
        // The test seeds and reads this preferences file by name, so the name must match the file
        // the services use.
        stored = app.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
        // commit() writes before returning, so the service started later in each test sees both
        // values.
        stored.edit().putString("device_id", "device-1").putString("iris_auth_token_cookie", "token-ann").commit();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Runs the registration service as Android runs an IntentService and returns what the server stored. */
    private JSONObject register() throws Exception {
        // Clearing earlier requests lets the wait below match only the POST from this call, which
        // matters for the second register() in a test.
        portal.requests().clear();
        // onHandleIntent is called directly on the created service, so the work runs on the test
        // thread instead of an IntentService worker.
        Robolectric.buildIntentService(IrisGcmIDHandler.class).create().get().onHandleIntent(new Intent());
        Launcher.runUntilAnswered(portal, "POST /devices/device-1/gcm-tokens 200");
        // Returns the body the portal stored for device-1, parsed as JSON.
        return new JSONObject(portal.gcmTokens().get("device-1"));
    }

    @Test
    public void tokenIsFetchedStoredPostedAndPostedAgain() throws Exception {
        JSONObject first = register();
        String token = stored.getString("gcm_token", null);
        // The token saved locally under "gcm_token" is the same value posted as registration_id.
        assertEquals(token, first.getString("registration_id"));
        // The locale goes out as an array whose first entry is the default language code.
        assertEquals(java.util.Locale.getDefault().getLanguage(), first.getJSONArray("locale").getString(0));

        // A second registration posts the stored token again, not a different one.
        assertEquals(token, register().getString("registration_id"));
    }

    @Test
    public void localeChangeAndTokenRefreshStartRegistration() {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // started service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IrisGcmIDHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Seeds an old token so the refresh can be seen to remove it.
        stored.edit().putString("gcm_token", "old").commit();
        Robolectric.buildService(IrisInstanceIDService.class).create().startCommand(0, 1);
        // The refresh drops the stored token and starts the registration service again.
        assertFalse(stored.contains("gcm_token"));
        assertEquals(IrisGcmIDHandler.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageShowsNotificationOpeningThePortalWithItsExtras() {
        for (String title : new String[] {"New message", "New result"}) {
            // The broadcast carries the GCM receive action, the app's package, and the title, body
            // and msg-url fields the listener turns into a notification.
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("from", "sender").putExtra("title", title).putExtra("body", "Open to read").putExtra("msg-url", "https://portal.example/m/1");
            app.sendBroadcast(message);
            shadowOf(Looper.getMainLooper()).idle();
            // The receiver passes the message on by starting a service, and that started intent is
            // then run through IrisGcmListenerService.
            Intent delivered = shadowOf(app).getNextStartedService();
            Robolectric.buildService(IrisGcmListenerService.class, delivered).create().startCommand(0, 1);
        }

        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Two messages must leave two notifications; if both used the same notification id, the
        // second would replace the first and the count would be 1.
        assertEquals(2, shown.size());
        Notification first = shown.get(0);
        assertEquals("New message", shadowOf(first).getContentTitle().toString());
        assertEquals("Open to read", shadowOf(first).getContentText().toString());
        assertNotEquals(shadowOf(first).getContentTitle(), shadowOf(shown.get(1)).getContentTitle());
        // The notification's content intent is unwrapped to check the activity it opens and the
        // extras copied from the message.
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(IrisPortalWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://portal.example/m/1", open.getStringExtra("msg-url"));
        assertEquals("New message", open.getStringExtra("title"));
    }
}
