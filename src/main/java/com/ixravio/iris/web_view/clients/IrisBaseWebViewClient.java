package com.ixravio.iris.web_view.clients;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.IrisUserSession;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_org_relations.IrisOrgPickerActivity;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.notifications.IrisGcmIDHandler;
import com.ixravio.iris.utils.IrisJavascriptUtil;
import com.ixravio.iris.utils.IrisNetworkUtil;
import com.ixravio.iris.web_view.IrisBaseAppCompatActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

import org.acra.ACRA;

/**
 * This class assists with the interactions and display of the webpage in WebView
 */
public class IrisBaseWebViewClient extends WebViewClient {

    protected String TAG = this.getClass().getSimpleName();

    protected Context mContext;
    protected SwipeRefreshLayout mSwipeLayout;

    protected SharedPreferences mUserPreferences;
    protected SharedPreferences mStoredPreferences;

    protected boolean shouldClearHistory = false;

    private IrisUserSession mUserSession;
    protected IrisApplication mApplication;

    /**
     * Constructor
     *
     * @param irisContext    this the Context the WebViewClient is being used in
     * @param irisSwipeLayout this is the layout that we will allow swiping refreshing for
     * @param applicationContext this is the application context
     */
    public IrisBaseWebViewClient(Context irisContext, SwipeRefreshLayout irisSwipeLayout, IrisApplication applicationContext) {
        mContext = irisContext;
        mSwipeLayout = irisSwipeLayout;
        mUserPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mStoredPreferences = irisContext.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
        mApplication = applicationContext;

        mUserSession = IrisUserSession.getInstance();
        configureDebuggingOptions();
    }

    /**
     * Handle the loading of every URL within the WebView, including iframes.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView irisWebView, String irisUrl) {
        if (irisUrl.startsWith("tel:")) {
            // Use intent for telephone number here
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(irisUrl));
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "Device does not have telephone number intent");
            }
        } else {
            URL irisURL = getURL(irisUrl);

            if (!handleDualLogout(irisWebView, irisURL, irisUrl)
                    && !handleLoadingLogoutCallbackUrl(irisURL)
                    && !handleLoadingLoginCallbackUrl(irisURL, irisUrl)) {
                if (irisURL.getPath().contains("select-org")) {
                    saveAuthToken();
                    ((IrisBaseAppCompatActivity) mContext).showSpinner();
                    Intent orgPickerIntent = new Intent(mContext, IrisOrgPickerActivity.class);
                    orgPickerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    ((IrisBaseAppCompatActivity) mContext).startActivityForResult(orgPickerIntent, IrisBaseAppCompatActivity.ORG_PICK_REQUEST_CODE);
                }
                determineHeadersAndLoadUrl(irisWebView, irisUrl);
            }
        }
        return true;
    }

    /**
     * Function performed before WebView renders the next window
     *
     * @param view              This is the WebView being rendered
     * @param url               This is the url ot be loaded
     * @param background the favicon of the page
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap background) {
        // If there is no network connectivity, display error dialog and prevent the webview from loading
        if (IrisNetworkUtil.getConnectivityStatus(mContext) == IrisNetworkUtil.TYPE_NOT_CONNECTED) {
            view.stopLoading();
            displayNotConnectedDialog(view);
        } else {
            URL irisURL = getURL(url);

            injectGrabUsername(view, irisURL);
            handleGoogleMapUrl(view, irisURL);
        }
    }

    /**
     * Finishes a page load: stops refreshing, clears history after logout, injects
     * JavaScript, saves the auth token and handles the logout callback.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(false);
        }

        //clear the history so that the backPressed button won't bring the user
        //to the login.html after logging out
        if (shouldClearHistory && view.getProgress() >= 100) {
            view.clearHistory();
            shouldClearHistory = false;
        }

        handleFinishedOrgLoadedUrl(view, url);

        URL irisURL = getURL(url);

        injectHideFileUpload(view);
        injectSetUsername(view, irisURL);

        saveAuthToken();

        handleFinishedLogoutCallbackUrl(view, irisURL);
    }

    /**
     * Clears the user session and cookies when the logout callback url is loading
     *
     * @param irisURL This is the URL being loaded
     * @return Boolean, always false so that loading continues
     */
    protected boolean handleLoadingLogoutCallbackUrl(URL irisURL) {
        if (irisURL.getPath().contains(IrisURL.LOGOUT_CALLBACK_ENDPOINT) &&
                irisURL.getHost().equals(IrisURL.getURL().getHost())) {
            mApplication.irisLogger.isUserLoggedIn = false;

            // Clear auth token
            IrisUserSession irisUserSession = IrisUserSession.getInstance();
            irisUserSession.clearUserOrgs();
            irisUserSession.clearAuthToken();
            CookieManager cookieManager = CookieManager.getInstance();
            clearAllCookies(cookieManager);
        }
        return false;
    }

    /**
     * This method will handle the dual logout of providing a soft logout from IRIS
     * and a hard logout from the external server
     *
     * @param view   The WebView content loading again
     * @param irisURL   The URL being loaded by the webview
     * @param irisUrl   String form of the URL being loaded
     * @return This Boolean confirming that it is/isn't an external logout URL
     */
    protected boolean handleDualLogout(WebView view, URL irisURL, String irisUrl) {
        if (irisURL.getPath().contains(IrisURL.LOGOUT_ENDPOINT)
                && !irisURL.getHost().equals(IrisURL.getURL().getHost()) && !isIxravioHealthHost(irisURL.getHost())) {

            CookieManager cookieManager = CookieManager.getInstance();
            AsyncURL asyncURL = new AsyncURL();
            //call the external logout url in the background, then load the IRIS logout URL
            asyncURL.execute(irisUrl, cookieManager.getCookie(irisUrl));
            view.loadUrl(IrisURL.getLogoutURLString(), IrisURL.getHeaders());
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method will handle the loading of IRIS's login callback URL
     *
     * @param irisURL   Webpage being loaded in WebView
     * @param urlString String form of the URL being loaded
     * @return Always false so that loading continues
     */
    protected boolean handleLoadingLoginCallbackUrl(URL irisURL, String urlString) {
        SharedPreferences.Editor edit = mStoredPreferences.edit();

        // Handle the redirect back from the login url that contains the auth token.
        if (irisURL.getHost().equals(IrisURL.getURL().getHost())
                && irisURL.getPath().contains(IrisURL.LOGIN_CALLBACK_ENDPOINT)) {
            //store the urlString
            edit.putString("login_callback", urlString);
            edit.apply();
        }
        return false;
    }

    /**
     * This method hides the Spinner once a page other than the Select Organization Url
     * has finished loading
     *
     * @param view     Webpage being loaded in WebView
     * @param urlString the url of the loaded page
     */
    protected void handleFinishedOrgLoadedUrl(WebView view, String urlString) {
        if (((IrisBaseAppCompatActivity) mContext).isSpinnerShowing() && view.getProgress() >= 100 &&
                !urlString.contains("select-org")) {
            ((IrisBaseAppCompatActivity) mContext).hideSpinner();
        }
    }

    /**
     * This method will load the login page after the logout callback has finished
     *
     * @param view       Webpage being loaded in WebView
     * @param myUriParam the URL that has finished loading
     */
    protected void handleFinishedLogoutCallbackUrl(WebView view, URL myUriParam) {
        // Manually direct the WebView to the login screen after a logout has occurred,
        // ensuring that proper logout actions are taken
        if (myUriParam.getPath().contains(IrisURL.LOGOUT_CALLBACK_ENDPOINT) &&
                myUriParam.getHost().equals(IrisURL.getURL().getHost())) {
            String myUri = IrisURL.getLoginUrl(mStoredPreferences.getString("device_id", null));

            view.loadUrl(myUri, IrisURL.getHeaders());
            shouldClearHistory = true;
        }
    }

    /**
     * Save authentication cookie if the login callback cookie exists.  It is possible that
     * we save an empty, invalid token here until the login completes
     */
    protected void saveAuthToken() {
        if (mStoredPreferences.contains("login_callback") &&
                (!mApplication.irisLogger.isUserLoggedIn)) {
            SharedPreferences.Editor edit = mStoredPreferences.edit();
            String authToken = "";
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(mStoredPreferences.getString("login_callback", ""));

            if (cookies != null) {

                String[] cookiePairs = cookies.split("; ");
                //start the service that handles the GCM id
                Intent i = new Intent(mContext, IrisGcmIDHandler.class);
                mContext.startService(i);
                //putting the key and value of the cookies into the shared prefs
                for (String cookiePair : cookiePairs) {
                    if (cookiePair.contains(IrisURL.IXRAVIO_DEVICE_AUTH_TOKEN_COOKIE)) {
                        //splice off the original title of the cookie
                        authToken = cookiePair.replace(IrisURL.IXRAVIO_DEVICE_AUTH_TOKEN_COOKIE + "=", "");
                        mUserSession.setAuthToken(authToken);
                        edit.putString("iris_auth_token_cookie", authToken);
                        edit.apply();
                    }
                }
            }

            if (!"".equals(authToken)) {

                mApplication.irisLogger.isUserLoggedIn = true;

                ACRA.getErrorReporter().handleException(null);

                //remove from shared preferences
                edit.remove("login_callback");
                edit.apply();
            }
        }
    }

    /*-----------------------------------Helper methods-----------------------------------*/

    /**
     * Inject JavaScript functions into the login page to grab the user's username.
     * This username is delivered to the native side for auto-fill functionality.
     *
     * @param view       Webpage being loaded in WebView
     * @param myUriParam This is the URL being loaded
     */
    protected void injectGrabUsername(WebView view, URL myUriParam) {
        //inject only during onPageStarted, since evaluateJavascript is called too late in
        //onPageFinished (page has already rendered)
        if (isIxravioHealthHost(myUriParam.getHost())
                && myUriParam.getPath().contains("login")) {
            view.evaluateJavascript(IrisJavascriptUtil.getGrabUsernameJs(), null);
        }
    }

    /**
     * Below API level 21 the file uploads feature is not supported, so we hide it
     * and show a message instead
     *
     * @param view This is the Webpage being loaded into the WebView
     */
    protected void injectHideFileUpload(WebView view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String toastMsg = mContext.getResources().getString(R.string.FILE_UPLOADS_UNSUPPORTED);
            view.evaluateJavascript(IrisJavascriptUtil.getHideFileUploadJs(toastMsg), null);
        }
    }

    /**
     * Java script injection to automatically fill out the username on the login page if it is
     * within the correct URL
     *
     * @param view       This is the Webpage being loaded into the WebView
     * @param myUriParam This is the URL being loaded
     */
    protected void injectSetUsername(WebView view, URL myUriParam) {
        //inject the username if the user enables username autofill and if on a login or
        //authenticate page of the health portal
        if (mUserPreferences.getBoolean(mContext.getString(R.string.pref_enable_username_autofill_key), false)
                && myUriParam != null
                && isIxravioHealthHost(myUriParam.getHost())
                && myUriParam.getPath() != null
                && (myUriParam.getPath().contains("authenticate") || myUriParam.getPath().contains("login"))) {
            String username = mStoredPreferences.getString("username_cookie", "");
            view.evaluateJavascript(IrisJavascriptUtil.getSetUsernameJs(username), null);
        }
    }

    /**
     * This method will handle any special patient location requests for Google Maps
     *
     * @param view This is the web page being loaded into the webview
     * @param irisURL This is url that we are examining
     */
    protected void handleGoogleMapUrl(WebView view, URL irisURL) {
        if ("maps.google.com".equals(irisURL.getHost()) && irisURL.getQuery() != null) {
            try {
                String query = URLDecoder.decode(irisURL.getQuery(), "UTF-8");
                Uri gmmIntentUri = Uri.parse("geo:0,0?" + query);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mContext.startActivity(mapIntent);
                view.stopLoading();
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "Unable to format the URL correctly");
            }
        }
    }

    /*
    * This method deletes cookies
    * */
    public void clearAllCookies(CookieManager cookieManager) {
        //clear login callback from storedPrefs upon logout so user can be cleanly forwarded to orgPicker
        if (mStoredPreferences.contains("login_callback")) {
            SharedPreferences.Editor edit = mStoredPreferences.edit();
            edit.remove("login_callback");
            edit.apply();
        }
        //older versions only support the deprecated method
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            cookieManager.removeAllCookie();
        else
            cookieManager.removeAllCookies(null);
    }

    /**
     * Helper method that returns a URL object from a String, safely handles Malformed URL exception
     * and returns the portal's own URL in that case, never an earlier page's
     *
     * @param urlToParse String
     * @return URL created
     */
    protected URL getURL(String urlToParse) {
        URL tempURL;
        try {
            tempURL = new URL(urlToParse);
        } catch (MalformedURLException exception) {
            Log.e(TAG, exception.getMessage());
            //In case of a bad URL exception, such as a scheme the parser rejects, the portal's URL is used
            tempURL = IrisURL.getURL();
        }
        return tempURL;
    }

    /**
     * Displays the dialog for when not connected
     *
     * @param view Webpage being loaded in WebView
     */
    protected void displayNotConnectedDialog(WebView view) {
        IrisNetworkUtil.displayNotConnectedDialogForWebview(mContext, view);
    }

    /**
     * Checks if the host is a health portal domain.
     *
     * @param host URL to be parsed
     * @return true if this is a health portal url, false otherwise
     */
    public boolean isIxravioHealthHost(String host) {
        return isHostInDomain(host, "internal-portal.example") || isHostInDomain(host, "sandbox-portal.example") || isHostInDomain(host, "health-portal.example");
    }

    private static boolean isHostInDomain(String host, String domain) {
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
    }


    /**
     * Enable debugging options
     */
    protected void configureDebuggingOptions() {
        if (mUserPreferences.getBoolean(mContext.getString(R.string.pref_enable_server_override_key), false))
            IrisURL.setURLString(mUserPreferences.getString(mContext.getString(R.string.pref_server_url_key),
                    null));
        else if (mUserPreferences.getBoolean(mContext.getString(R.string.pref_enable_offline_server_key), false))
            IrisURL.setURLString("https://offline-server.example/");
    }

    class AsyncURL extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Cookie", params[1]);
                connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Load the current URL in the proper window. If it is the IRIS host, load the
     * URL with the full headers. If it is an external endpoint, load the URL with
     * the portal headers.
     *
     * @param view This is the WebView being rendered
     * @param url String of the URL being loaded
     */
    public void determineHeadersAndLoadUrl(WebView view, String url) {
        URL irisURL = getURL(url);

        if (!irisURL.getHost().equals(IrisURL.getURL().getHost())) {
            view.loadUrl(url, IrisURL.getPortalHeaders());
        } else {
            view.loadUrl(url, IrisURL.getHeaders());
        }
    }
}
