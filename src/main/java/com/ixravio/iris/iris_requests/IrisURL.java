/*
 * Holds the server base URL and two HTTP header sets as process-wide static state, and builds each
 * endpoint address by appending a path to that base. setURLString normalises the base and replaces
 * it, so URLs built after that call point to the new server, while strings already handed out keep
 * the old one. Both header maps are filled once in the static initialiser. addHeader and
 * addHeaders change only the first map. Both getters return the live maps rather than copies, so
 * other code that changes them changes them for every later caller.
 */
package com.ixravio.iris.iris_requests;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.ixravio.iris.BuildConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class IrisURL {

    private static String TAG = "IrisURL";

    public static String IXRAVIO_APP_ID_HEADER = "Ixravio-App-ID";
    public static String IXRAVIO_APP_NAME_HEADER = "Ixravio-App-Name";
    public static String IXRAVIO_APP_VERSION_HEADER = "Ixravio-App-Version";
    public static String IXRAVIO_APP_VERSION_CODE_HEADER = "Ixravio-App-Version-Code";
    public static String IXRAVIO_DEVICE_MODEL_HEADER = "Ixravio-Device-Model";
    public static String IXRAVIO_DEVICE_OS_HEADER = "Ixravio-Device-OS";

    //Auth endpoints
    public static String IXRAVIO_DEVICE_AUTH_TOKEN_COOKIE = "IxravioDeviceAuthToken";
    /**
     * %1s is a string conversion with a minimum width of one, so device "abc" gives
     * "login?device_id=abc", while an empty ID is padded to a single space.
     */
    public static String LOGIN_ENDPOINT = "login?device_id=%1s";
    public static String LOGIN_CALLBACK_ENDPOINT = "login_callback";

    public static String LOGOUT_ENDPOINT = "logout";
    public static String LOGOUT_CALLBACK_ENDPOINT = "logout_callback";
    public static String APP_VERSION_ENDPOINT = "application/versions";

    //Aeon Endpoints
    public static String LOGGING_ENDPOINT = "aeon-operations/logs";

    //iris base url
    private static String m_url = "https://portal.example/";
    private static String m_offline_url = "https://portal-latest.example/";

    private static Map<String, String> m_headers;

    private static Map<String, String> portalHeaders;


    static {

        // Every request that uses getHeaders sends these entries, including the device make and
        // model joined with no separator and the SDK level as a number string.
        m_headers = new HashMap<>();
        m_headers.put(IXRAVIO_APP_ID_HEADER, "YOUR_APP_ID");
        m_headers.put(IXRAVIO_APP_NAME_HEADER, "My Care");
        m_headers.put(IXRAVIO_APP_VERSION_HEADER, "2.0.1");
        m_headers.put(IXRAVIO_APP_VERSION_CODE_HEADER, String.valueOf(BuildConfig.VERSION_CODE));
        m_headers.put(IXRAVIO_DEVICE_MODEL_HEADER, Build.MANUFACTURER + Build.MODEL);
        m_headers.put(IXRAVIO_DEVICE_OS_HEADER, String.valueOf(Build.VERSION.SDK_INT));


        // Mirrors the map above except for the app version value; the add methods below never
        // touch this map.
        portalHeaders = new HashMap<>();
        portalHeaders.put(IXRAVIO_APP_ID_HEADER, "YOUR_APP_ID");
        portalHeaders.put(IXRAVIO_APP_NAME_HEADER, "My Care");
        portalHeaders.put(IXRAVIO_APP_VERSION_HEADER, "2.1.0");
        portalHeaders.put(IXRAVIO_APP_VERSION_CODE_HEADER, String.valueOf(BuildConfig.VERSION_CODE));
        portalHeaders.put(IXRAVIO_DEVICE_MODEL_HEADER, Build.MANUFACTURER + Build.MODEL);
        portalHeaders.put(IXRAVIO_DEVICE_OS_HEADER, String.valueOf(Build.VERSION.SDK_INT));

    }


    public static void setURLString(String url) {
        if(!url.startsWith("http")) {
            url = "https://" + url;
        }
        if(!url.endsWith("/")) {
            url = url + "/";
        }
        m_url = url;
    }
    public static String getURLString() {
        return m_url;
    }

    public static String getURLStringWithPath(String path) {
        return m_url + path;
    }

    /**
     * Logs the error and returns null when the current base cannot be parsed, so callers must
     * check the result; getURLWithPath below behaves the same way.
     */
    public static URL getURL() {
        URL url = null;
        try {
            url = new URL(m_url);
        } catch (MalformedURLException exception) {
            Log.e(TAG, exception.getMessage());
        }
        return url;
    }

    public static URL getURLWithPath(String path) {
        URL url = null;
        try {
            url = new URL(m_url + path);
        } catch (MalformedURLException exception) {
            Log.e(TAG, exception.getMessage());
        }
        return url;
    }

    public static String getLoginUrl(String deviceID) {
        return m_url + String.format(LOGIN_ENDPOINT, deviceID);
    }

    public static String getLoginUrl(String deviceID, String nextURL) {
        // nextURL is appended exactly as given, as a second query parameter after device_id.
        return m_url + String.format(LOGIN_ENDPOINT, deviceID) + "&next_url=" + nextURL;
    }

    public static String getGcmUrl(SharedPreferences storedPreferences) {
        // When no device_id preference is stored, the empty default produces a path like
        // "devices//gcm-tokens"; getOrgRelationsUrl below does the same.
        return  m_url + "devices/" + storedPreferences.getString("device_id", "") + "/gcm-tokens";
    }

    public static String getOrgRelationsUrl(SharedPreferences storedPreferences) {
        return m_url + "devices/" + storedPreferences.getString("device_id", "") + "/org-relations";
    }

    public static String getLoginCallbackURLString() { return m_url + LOGIN_CALLBACK_ENDPOINT; }

    public static String getLogoutURLString() { return m_url + LOGOUT_ENDPOINT; }
    public static String getLogoutCallbackURLString() { return m_url + LOGOUT_CALLBACK_ENDPOINT; }

    public static String getLoggingURLString() { return m_url + LOGGING_ENDPOINT; }

    /**
     * The version segment is a fixed literal and is not read from either header map.
     */
    public static String getVersioningURLString() { return m_url + APP_VERSION_ENDPOINT + "/2.0.1"; }

    public static Map<String, String> getHeaders() { return m_headers; }

    public static Map<String, String> getPortalHeaders() { return portalHeaders; }

    /**
     * putAll overwrites any existing key, such as the app version, in the shared request headers
     * only.
     */
    public static void addHeaders(Map<String, String> headers) {
        m_headers.putAll(headers);
    }

    public static void addHeader(String key, String value) {
        m_headers.put(key, value);
    }
}
