package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.ixravio.ion.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Static methods for working with Volley with our middleware: cookie handling, error logging and request queue
 * creation.
 */
public class CernVolley {


    /** Log identifier. */
    private static final String TAG = CernVolley.class.getSimpleName();

    /**
     * Matched by prefix, so every cookie whose name begins with this string is treated as a
     * session cookie.
     */
    private static final String SESSION_COOKIE_NAME_PREFIX = "_ion_server_session";

    /** Cookie manager. */
    static CookieManager cookieManager;

    /**
     * Create the cookie manager if it doesn't exist yet.
     * 
     * @param context
     *            the context
     */
    public static void initCookies(Context context) {


        if (cookieManager == null) {

            // A null policy makes CookieManager accept cookies only from the original server.
            // Installing it as the process-wide default lets HttpURLConnection, and so HurlStack,
            // store and send cookies through it. Only the first call creates it; later contexts
            // are ignored.
            cookieManager = new CookieManager(new PersistentCookieStore(context), null);
            CookieHandler.setDefault(cookieManager);
        }
    }
    
    /**
     * Clear the session cookies.
     * 
     * @param context
     *            the application context
     */
    @Deprecated
    public static void clearCookies(Context context) {
        
        
        if (cookieManager == null) {

            cookieManager = new CookieManager(new PersistentCookieStore(context), null);
            CookieHandler.setDefault(cookieManager);
        } 
        
        CookieStore storedCookies = cookieManager.getCookieStore();
        
        List<URI> uris = storedCookies.getURIs();
        for (URI uri : uris) {
            List<HttpCookie> cookies = storedCookies.get(uri);
            for (HttpCookie cookie : cookies) {
                if (cookie.getName().startsWith(SESSION_COOKIE_NAME_PREFIX)) {
                    storedCookies.remove(uri, cookie);
                }
            }
        }
        // This second pass removes matching cookies that were added without a URI; a null URI only
        // matches those.
        List<HttpCookie> fallbackCookies = storedCookies.getCookies();
        for (HttpCookie cookie : fallbackCookies) {
            if (cookie.getName().startsWith(SESSION_COOKIE_NAME_PREFIX)) {
                storedCookies.remove(null, cookie);
            }
        }
    }

    /**
     * Clear the session cookie, used for when the user logs out or sessions expire.
     * 
     * @param context
     *            the application context
     */
    public static void clearSessionCookie(Context context) {

        if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context), null);
            CookieHandler.setDefault(cookieManager);
        }
        CookieStore storedCookies = cookieManager.getCookieStore();
        

        List<URI> uris = storedCookies.getURIs();
        for (URI uri : uris) {
            List<HttpCookie> cookies = storedCookies.get(uri);
            for (HttpCookie cookie : cookies) {
                if (cookie.getName().startsWith(SESSION_COOKIE_NAME_PREFIX)) {
                    storedCookies.remove(uri, cookie);
                }
            }
        }
        // This second pass removes matching cookies that were added without a URI; a null URI only
        // matches those.
        List<HttpCookie> fallbackCookies = storedCookies.getCookies();
        for (HttpCookie cookie : fallbackCookies) {
            if (cookie.getName().startsWith(SESSION_COOKIE_NAME_PREFIX)) {
                storedCookies.remove(null, cookie);

            }
        }
    }

    /**
     * Log a response error, if the response body is present, it will be added to the log entry.
     * 
     * @param message
     *            the message to log at the beginning
     * @param error
     *            the error response
     */
    public static void logVolleyError(String message, VolleyError error) {
        if (error == null) {
            Logger.w(TAG, message + ". null VolleyError");
        } else if (error.networkResponse == null) {
            Logger.w(TAG, message, error);
        } else {
            String statusLine = "";

            if (error.networkResponse.headers != null) {
                // When the header is absent, statusLine becomes null and is logged as "null".
                statusLine = error.networkResponse.headers.get("StatusLineReason");
            }

            String body = "";
            if (error.networkResponse.data != null) {
                if (error.networkResponse.headers != null) {
                    try {
                        // The body is decoded with the response charset, as in CernStringRequest,
                        // so the log shows the same text a listener would get.
                        body = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    } catch (UnsupportedEncodingException e) {
                        // fall back to the default charset for an unsupported encoding
                        body = new String(error.networkResponse.data, Charset.defaultCharset());
                    }
                } else {
                    body = new String(error.networkResponse.data, Charset.defaultCharset());
                }
            }
            Logger.w(TAG, String.format("%s statusCode: %s%n statusLine: %s%n body: %s%n", message,
                    error.networkResponse.statusCode, statusLine, body), error);
        }
    }

    /**
     * Creates a RequestQueue using the specified SSLSocketFactory and starts it.
     * 
     * @param context
     *            the application context
     * @param socketFactory
     *            the socket factory
     * @return the request queue
     * @throws GeneralSecurityException
     *             if the socket factory fails to be setup properly
     */
    public static RequestQueue newRequestQueue(Context context, SSLSocketFactory socketFactory)
            throws GeneralSecurityException {

        // Init the cookie manager.
        initCookies(context);

        // This is a static, process-wide switch: every HttpURLConnection created afterwards, not
        // only this queue's, returns 3xx responses to Volley instead of following them.
        HttpURLConnection.setFollowRedirects(false);

        // A null UrlRewriter sends URLs unchanged.
        HttpStack stack = new DelaySimulatingStack(null, socketFactory);
        Network network = new BasicNetwork(stack);
        // Each call creates and starts a new queue with its own dispatcher threads and its own
        // in-memory cache.
        RequestQueue queue = new RequestQueue(new MemoryCache(), network);
        queue.start();
        return queue;
    }

}
