package com.ixravio.ion.request;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base class for Ixravio network requests used to create {@link CernResponse} with Volley.
 * 
 * @param <T>
 *            converted data type (String, HashMap...)
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {

    private static final String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";

    private static final String HTTP_ACCEPT_HEADER = "Accept";

	public static final String HTTP_CONTENT_TYPE_HEADER = "Content-type";

	public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

	public static final String HTTP_CONTENT_TYPE_JSON = "application/json";

	private static final String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";

	public static final String DEFAULT_ENCODING = "utf-8";

	public static final int HTTP_REQUEST_TIMEOUT_MS = 30000;

    private static final String TAG = CernRequest.class.getSimpleName();
    private static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";
    private static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";
    private static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";
    private static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";
    private static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";
    private static final String IXRAVIO_APP_ID = "Ixravio-App-ID";
    private static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";
    
    private static final String DEVICE_TIMEZONE_HEADER = "device-timezone";
    
    private static final String DEX_FILE_NAME = "classes.dex";
    
	private static final String APP_BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    static String buildDate;

    private final HashMap<String, String> headers;
    private final Context context;
    private CancelHandler cancelHandler;
    private Long networkStartTimeMillis;
    private Long networkEndTimeMillis;
    
    // Set when the request is constructed with a CernResponseListener
    protected CernResponseListener<CernResponse<T>> cernResponseListener = null;

    public CernResponseListener<CernResponse<T>> getCernResponseListener() {
		return cernResponseListener;
	}

	//NOTE: if you anticipate asynchronously updating the priority you will need to synchronize these.
    private Priority priority = Priority.NORMAL;
    
    /**
     * Store the server error message and reason at header 0 and 1 respectively.
     */
    private final String[] serverErrorMessage = { "", "" };

    private String serviceDescription;

	protected Response.ErrorListener errorListener ;
	protected Response.Listener<CernResponse<T>> responseListener;

	private byte[] body;

    /**
     * Constructor. The url and error listener will be passed to the underlying Volley request.
     * 
     * @param method
     *            the HTTP method - post, get
     * @param url
     *            the URL of the request
     * @param responseListener
     *            the response listener
     * @param errorListener
     *            the error listener
     * @param body
     *            the request body
     * @param context
     *            the application context
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="EI_EXPOSE_REP2", justification="We decided we prefer exposing this over the inefficiencies of cloning the body.")
    public CernRequest(final int method, final String url, final Response.Listener<CernResponse<T>> responseListener,
            final Response.ErrorListener errorListener, final byte[] body, final Context context) {
        // Volley receives this error listener, but deliverError is overridden to use the field, so
        // setErrorListener changes who receives errors.
        super(method, url, errorListener);
        this.errorListener = errorListener;
        this.responseListener = responseListener;
        this.body = body;
        this.context = context;
        // This must follow the context assignment, because commonHeaders reads this.context to
        // build the app, build and user agent headers.
        this.headers = commonHeaders();
        // The request is tried once: 30 s timeout and zero retries. With no retries, the backoff
        // multiplier of 1.0 never takes effect.
        setRetryPolicy(new DefaultRetryPolicy(HTTP_REQUEST_TIMEOUT_MS, 0, 1.0F));
    }

    /**
     * If given, the cancel handler will be called before any attempt to cancel to make sure that it can be cancelled.
     * 
     * @param cancelHandler
     *            the cancel handler
     */
    public void setCancelHandler(final CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    /**
     * Constructor that routes the response, no content, error and finish callbacks to a single listener.
     * 
     * @param method
     *            the HTTP method - post, get
     * @param url
     *            the URL of the request
     * @param listener
     *            the response listener
     * @param body
     *            the request body
     * @param context
     *            the application context
     */
    public CernRequest(final int method, final String url, final CernResponseListener<CernResponse<T>> listener,
            final byte[] body, final Context context) {
        // A response with no network response, null data or zero-length data goes to onNoContent
        // instead of onResponse. onRequestFinished follows both the success and the error
        // callback, so it runs once per delivery.
        this(method, url, new Response.Listener<CernResponse<T>>() {
            @Override
            public void onResponse(final CernResponse<T> response) {

                if (response.response == null || 
                    response.response.data == null ||
                     response.response.data.length <= 0) {
                    listener.onNoContent(response);
                } else {
                    listener.onResponse(response);
                }
                listener.onRequestFinished();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                listener.onErrorResponse(error);
                listener.onRequestFinished();
            }
        }, body, context);
        // The wrapper listeners capture the parameter, not this field, so setting it after
        // this(...) only affects getCernResponseListener.
        this.cernResponseListener = listener;
    }

    /**
     * @return the service description
     */
    public String getDescription() {
        return this.serviceDescription;
    }

    /**
     * @return the Context
     */
    public Context getContext() {
        return this.context;
    }
    
    /**
     * Sets the service description.
     * 
     * @param serviceDescription
     *            the service description
     */
    public void setDescription(final String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    /**
	 * Deliver the built timestamp in a string.
	 * 
	 * @param context
	 *            the application context
	 * @return the build time in string
	 */
	public static final synchronized String getBuildDate(final Context context) {
		// The build date is cached in a static for the process. It is set to "" before the lookup,
		// so after a failure every later call returns "" without retrying. Without a context there
		// is nothing to look up, so the cache is left for the next call and null is returned.
		// Synchronized, so a concurrent first call waits for the lookup instead of reading "".
		if (CernRequest.buildDate == null && context != null) {
			CernRequest.buildDate = "";
			ZipFile zf = null;
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
				if (ai == null || ai.sourceDir == null) {
					Logger.w(TAG, "ApplicationInfo not configured like an Android OS, returning empty build date.");
					return CernRequest.buildDate;
				}
				// The build date is taken from the modification time of the classes.dex entry
				// inside the installed package file at sourceDir.
				zf = new ZipFile(ai.sourceDir);
				ZipEntry ze = zf.getEntry(CernRequest.DEX_FILE_NAME);
				long time = ze.getTime();
				// The output is local time with a numeric zone offset, for example ending in
				// "T14:05:09-0500".
				SimpleDateFormat simpleDate = new SimpleDateFormat(APP_BUILD_DATE_FORMAT, Locale.US);
				buildDate = simpleDate.format(time);
			} catch (IOException | PackageManager.NameNotFoundException e) {
				Logger.w(TAG, "Couldn't determine build date.", e);
			} finally {
				if (zf != null) {
					try {
						zf.close();
					} catch (IOException e) {
						Logger.w(TAG, "Error closing zip file:", e);
					}
				}
			}
		}
		return buildDate;
	}

    /**
     * @see com.android.volley.Request#getPriority()
     */
    @Override
    public Priority getPriority() {
        return this.priority;
    }

    /**
     * This sets the priority used for the underlying Volley Request.
     */
    public void setPriority(final Priority priority) {
        this.priority = priority;
    }

    /**
     * Get a list of server error message and the reason. If not available or not specified, the default value is an
     * array of two empty strings.
     * 
     * @return a message
     */
    public String[] getServerErrorMessage() {
        // This returns a copy, so callers cannot change the stored message and reason.
        return this.serverErrorMessage.clone();
    }

    /**
     * Update the message values so the first value is the server error message and the second is the reason phrase.
     * 
     * @param value
     *            the value to set the message to
     * @param reason
     *            the value to set the reason to
     */
    public void setServerErrorMessage(final String value, final String reason) {
        this.serverErrorMessage[0] = value;
        this.serverErrorMessage[1] = reason;
    }

    /**
     * Add a header.
     * 
     * @param headerName
     *            the header name
     * @param headerValue
     *            the header value
     */
    public void addHeader(final String headerName, final String headerValue) {
        if (headerName == null) {
            throw new IllegalArgumentException("headerName was null");
        }
        if (headerValue == null) {
            throw new IllegalArgumentException("headerValue was null");
        }
        this.headers.put(headerName, headerValue);
    }

    /**
     * @return the network start time, in milliseconds, or null if not yet known
     */
    public Long getNetworkStartTimeMillis() {
        return this.networkStartTimeMillis;
    }

    /**
     * @return the network end time, in milliseconds, or null if not yet known
     */
    public Long getNetworkEndTimeMillis() {
        return this.networkEndTimeMillis;
    }

    @Override
    public void addMarker(final String tag) {
        super.addMarker(tag);
        // These are Volley's own marker names. The times come from elapsedRealtime, so they are
        // monotonic and unaffected by wall-clock changes. A null tag is ignored.
        if (tag != null && tag.equals("network-queue-take")) {
            this.networkStartTimeMillis = SystemClock.elapsedRealtime();
            Logger.d(TAG, "Setting network start time " + this.networkStartTimeMillis);
        } else if (tag != null && tag.equals("network-http-complete")) {
            this.networkEndTimeMillis = SystemClock.elapsedRealtime();
            Logger.d(TAG, "Setting network end time " + this.networkEndTimeMillis);
        }
    }

    /**
     * @return the api response time, in milliseconds, or null if it is not known yet
     */
    public Long getServerResponseTimeMillis() {
        Long result = null;
        if (this.networkStartTimeMillis != null && this.networkEndTimeMillis != null) {
            // Example: start 1000 and end 1250 give 250 ms. The result stays null until both
            // markers have been seen.
            result = this.networkEndTimeMillis - this.networkStartTimeMillis;
        }
        return result;
    }

    @Override
    public void deliverResponse(final CernResponse<T> response) {
        // With no listener set, the response is dropped silently.
        if (this.responseListener != null) {
            this.responseListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(final VolleyError error) {
        if (this.errorListener != null) {
            this.errorListener.onErrorResponse(error);
        }
    }

    /**
     * @return the response listener
     */
    public Response.Listener<CernResponse<T>> getResponseListener() {
        return this.responseListener;
    }

    /**
     * Update the response listener.
     * 
     * @param responseListener
     *            the response listener
     */
    public void setResponseListener(final Response.Listener<CernResponse<T>> responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * @return the error listener
     */
    public Response.ErrorListener getErrorListener() {
        return this.errorListener;
    }

    /**
     * Update the error listener.
     * 
     * @param errorListener
     *            the error listener
     */
    public void setErrorListener(final Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * @see com.android.volley.Request#getBody()
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="EI_EXPOSE_REP", justification="We decided we prefer exposing this over the inefficiencies of cloning the body.")
    @Override
    public byte[] getBody() {
        return this.body;
    }

    /**
     * @return the headers for this request
     */
    @Override
    public Map<String, String> getHeaders() {
        // This returns the live map, so headers added with addHeader before Volley reads them are
        // sent. Callers can also modify it directly.
        return this.headers;
    }

    /**
     * This has been overridden to hook up the cancel with any active requests.
     */
    @Override
    public void cancel() {
        // The cancel handler can veto: Volley's cancel runs only when there is no handler or the
        // handler returns true.
        if (this.cancelHandler == null || this.cancelHandler.cancel(this)) {
            super.cancel();
        }
    }
    
    private HashMap<String, String> commonHeaders() {
		// Built once per request instance: each request gets its own random correlation ID, and
		// locale and time zone are read at construction.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
		headers.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
		// Example: SDK level 23 gives "Android 23".
		headers.put(IXRAVIO_DEVICE_OS,String.format(Locale.US, "Android %d", Build.VERSION.SDK_INT));
		headers.put(IXRAVIO_DEVICE_MODEL, Build.MODEL);
		headers.put(IXRAVIO_CORRELATION_ID,UUID.randomUUID().toString());
		headers.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(this.context));
		headers.put(IXRAVIO_APP_BUILD,getBuildDate(this.context));
		// The value is a zone ID such as "America/Chicago", not an offset.
		TimeZone defaultTimeZone = Calendar.getInstance().getTimeZone();
		headers.put(DEVICE_TIMEZONE_HEADER, defaultTimeZone.getID());
		// Only these three entries are guarded by the context check.
		if (this.context != null) {
			// This is sent as a literal header named "http.useragent".
			headers.put("http.useragent", getUserAgent());
			headers.put(IXRAVIO_APP_ID,  context.getPackageName());
			headers.put(IXRAVIO_APP_NAME, AppUtils.getAppName(context));
		}
		return headers;
	}

	/**
	 * Get the accept language string that is sent out in the request.
	 *
	 * @return accept language
	 */
	private String getAcceptLanguage() {
		Locale deviceLocale = Locale.getDefault();
		String deviceLanguage = deviceLocale.getLanguage();
		String deviceCountry = deviceLocale.getCountry();
		return deviceLanguage + '-' + deviceCountry + ", " + deviceLanguage + ";q=0.8, */*;q=0.7";
	}

	/**
	 * Get the user agent string that is sent out in the request.
	 *
	 * @return agent
	 */
	private String getUserAgent() {
		int versionCode = AppUtils.getVersionCode(this.context);
		String agentPackage = this.context.getPackageName();
		// Example: version code 42 gives "<package name>/42".
		return agentPackage + '/' + versionCode;
	}
    
    @Override
    protected Response<CernResponse<T>> parseNetworkResponse(final NetworkResponse response) {
        CernResponse<T> cernResponse = new CernResponse<T>();
        cernResponse.request = this;
        cernResponse.response = response;
        if (response != null) {
            cernResponse.statusCode = response.statusCode;
            cernResponse.headers = response.headers;
            if (response.headers != null) {
                // For cacheable GETs, Cache-Control is removed before parseCacheHeaders, so server
                // directives such as no-cache do not shape the cache entry. The same map is
                // referenced by cernResponse.headers, so listeners never see this header.
                if (shouldCache() && getMethod() == Method.GET) {
                    response.headers.remove("Cache-Control");
               }
            }
        }
        try {
            // This runs even when response is null, so subclasses must handle that case. A thrown
            // VolleyError becomes an error response; other exceptions propagate to Volley.
            cernResponse.data = parseResponseBody(response);
        } catch (VolleyError ve) {
            return Response.error(ve);
        }
        return Response.success(cernResponse,HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Converts the raw body into T. Throw a VolleyError to report a parse failure through the
     * error listener.
     */
    protected abstract T parseResponseBody(NetworkResponse response) throws VolleyError;
}
