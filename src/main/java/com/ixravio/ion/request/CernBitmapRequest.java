package com.ixravio.ion.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Request type that decodes the response body into a Bitmap, delivered through the
 * {@link com.ixravio.ion.request.CernResponse CernResponse} wrapper class.
 * Decoding is serialized across all instances, and an out-of-memory error while decoding
 * is reported as a {@link com.android.volley.ParseError ParseError}.
 */
public class CernBitmapRequest extends CernRequest<Bitmap> {

    /**
     * Static, so one lock covers every instance. At most one decode runs at a time, which bounds
     * decode memory to one bitmap across parallel responses.
     */
    private static final Object synchDecodeLock = new Object();

    private static final String TAG = CernBitmapRequest.class.getSimpleName();

    /**
     * Null when built by the two constructors without options. decodeByteArray then uses default
     * decoding.
     */
    private BitmapFactory.Options bitmapOptions;

    /**
     * Constructor specifying the method, url, provided listeners,
     * request body and specific Bitmap options.
     * <p/>
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the image from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param errorListener     error listener, or null to ignore errors
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param context           the android context
     * @param bitmapOptions     specific BitmapFactory Options to be used when
     *                          decoding this Bitmap
     * @see com.android.volley.Request
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> responseListener, Response.ErrorListener errorListener, byte[] body, Context context, BitmapFactory.Options bitmapOptions) {
        super(method, url, responseListener, errorListener, body, context);
        this.bitmapOptions = bitmapOptions;
    }

    /**
     * Convenience constructor specifying the method, url, provided listener,
     * request body and specific Bitmap options.
     * <p/>
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the image from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param context           the android context
     * @param bitmapOptions     specific BitmapFactory Options to be used when
     *                          decoding this Bitmap
     * @see com.android.volley.Request
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> responseListener, byte[] body, Context context, BitmapFactory.Options bitmapOptions) {
        // No error-listener parameter here. The matching super constructor takes only the
        // CernResponseListener.
        super(method, url, responseListener, body, context);
        this.bitmapOptions = bitmapOptions;
    }

    /**
     * Constructor specifying the method, url, provided listeners, and
     * request body.
     * <p/>
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the image from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param errorListener     error listener, or null to ignore errors
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> responseListener, Response.ErrorListener errorListener, byte[] body, Context context) {
        super(method, url, responseListener, errorListener, body, context);
    }

    /**
     * Convenience constructor specifying the method, url, provided listener,
     * and request body.
     * <p/>
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the image from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> responseListener, byte[] body, Context context) {
        super(method, url, responseListener, body, context);
    }

    @Override
    protected Bitmap parseResponseBody(NetworkResponse response) throws VolleyError {
        Bitmap bitmap = null;

        // A null or empty body skips decoding and returns null. Undecodable bytes also give null,
        // since decodeByteArray returns null rather than throwing for them.
        if (response.data != null && response.data.length > 0) {
            synchronized (synchDecodeLock) {
                try {
                    bitmap = BitmapFactory.decodeByteArray(response.data, 0, response.data.length, bitmapOptions);
                } catch (OutOfMemoryError e) {
                    throw new ParseError(e);
                }
            }
        }

        return bitmap;
    }

    /**
     * Returns the same instance passed to the constructor, or null. It is read again whenever
     * parseResponseBody runs, so changes to it affect that decode.
     */
    public BitmapFactory.Options getOptions() {
        return this.bitmapOptions;
    }

}
