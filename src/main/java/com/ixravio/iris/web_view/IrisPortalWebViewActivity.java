package com.ixravio.iris.web_view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_app_version.IrisAppVersionManager;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.web_view.clients.IrisBaseWebViewClient;

import java.util.UUID;

/**
 * This Class assists with the interactions within the Application
 * webview, and display of the webpage.
 */
public class IrisPortalWebViewActivity extends IrisBaseAppCompatActivity {

    /**
     * onCreate
     *
     * @param savedInstanceState the saved instance state, or null on first launch
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = this.getClass().getSimpleName();
        ensureDeviceIdStored();
        setContentView(R.layout.activity_webview);

        mSwipeLayout = initSwipeLayout(R.id.swipe_refresh_container);
        mWebView = initWebView(R.id.webView, R.id.progress_bar);

        //enable multiple windows to support tab like behavior
        mWebView.getSettings().setSupportMultipleWindows(true);

        //prepare a web view that launches in a new tab
        mWebView.setWebChromeClient(new IrisPortalWebChromeClient());

        //prepare the primary web view client
        mWebView.setWebViewClient(new IrisBaseWebViewClient(this, mSwipeLayout, ((IrisApplication)(getApplication()))));
        // The check runs after the web view client has applied the server setting to IrisURL.
        IrisAppVersionManager versionManager = new IrisAppVersionManager(this);
        versionManager.checkApplicationVersion();

        if (savedInstanceState == null)
            launchLoginPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //if the user has been logged out, clear the cookies and return to the login page
        IrisApplication irisApp = ((IrisApplication) getApplication());
        if (!irisApp.irisLogger.isUserLoggedIn) {
            IrisBaseWebViewClient irisWebViewClient = new IrisBaseWebViewClient(this, null, null);
            irisWebViewClient.clearAllCookies(CookieManager.getInstance());
            launchLoginPage();
        }
    }

    /**
     * Launch the login page in the main window with the stored device id.
     */
    public void launchLoginPage() {
        String urlToLoad;
        String urlBypassTemp = getIntent().getStringExtra("msg-url");
        if (urlBypassTemp != null) {
            urlToLoad = IrisURL.getLoginUrl(mStoredPreferences.getString("device_id", null), urlBypassTemp);
        }
        //if no temp URL present, direct to login callback
        else {
            urlToLoad = IrisURL.getLoginUrl(mStoredPreferences.getString("device_id", null));
        }
        mWebView.loadUrl(urlToLoad, IrisURL.getHeaders());
    }

    /*-----------------------------------Helper methods-----------------------------------*/

    /**
     * Provides a unique id for each installation instance of the application.
     * Here, we are storing a random instance id if one has not already been stored
     */
    protected void ensureDeviceIdStored() {
        //make sure that the device ID is not null
        if (mStoredPreferences.getString("device_id", null) == null) {
            String registrationID = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = mStoredPreferences.edit();
            edit.putString("device_id", registrationID);
            edit.apply();
        } else {
            Log.d(TAG, "Existing Device ID: " + mStoredPreferences.getString("device_id", null));
        }
    }

    /**
     * This class allows the Application to handle opening a new tab
     * when a new window is provided
     */
    class IrisPortalWebChromeClient extends IrisBaseWebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView.HitTestResult result = view.getHitTestResult();
            String data = result.getExtra();
            Context ctx = view.getContext();

            Intent intent = new Intent(ctx, IrisTabWebViewActivity.class);
            intent.putExtra("URL", data);
            ctx.startActivity(intent);
            return false;
        }
    }
}
