package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Request a String via HTTP.
 */
public class CernStringRequest extends CernRequest<String> {

	/**
	 * Make a request to get a String with the associated response and error listeners.
	 * 
	 * @param method
	 *            the method to use for the request
	 * @param url
	 *            the URL used
	 * @param responseListener
	 *            the response listener
	 * @param errorListener
	 *            the error listener
	 * @param body
	 *            the body
	 * @param context
	 *            the application context
	 */
	public CernStringRequest(final int method, final String url, final Response.Listener<CernResponse<String>> responseListener,
			final Response.ErrorListener errorListener, final byte[] body, final Context context) {
		super(method, url, responseListener, errorListener, body, context);
	}
	
	/**
	 * Make a request to get a String with the associated response and error listener classes.
	 * 
	 * @param method
	 *            the method to use for the request
	 * @param url
	 *            the URL used
	 * @param responseListener
	 *            the response and error listener
	 * @param body
	 *            the body
	 * @param context
	 *            the application context
	 */
	public CernStringRequest(final int method, final String url,
			CernResponseListener<CernResponse<String>> responseListener,
			byte[] body, final Context context) {
		super(method, url, responseListener, body, context);

	}

	/**
	 * Make a request to get a String with the associated response and error listeners.
	 * 
	 * @param url
	 *            the URL used
	 * @param responseListener
	 *            the response listener
	 * @param errorListener
	 *            the error listener
	 * @param context
	 *            the application context
	 */
	public CernStringRequest(final String url, final Response.Listener<CernResponse<String>> responseListener,
			final Response.ErrorListener errorListener, final Context context) {
		// GET with no body.
		this(Method.GET, url, responseListener, errorListener, null, context);
	}

	/**
	 * Make a request to get a String with the associated response and error listeners.
	 * 
	 * @param url
	 *            the URL used
	 * @param listener
	 *            the response and error listeners
	 * @param context
	 *            the application context
	 */
	public CernStringRequest(final String url, final CernResponseListener<CernResponse<String>> listener, final Context context) {
		// GET with no body. All four callbacks go through the single listener.
		this(Method.GET, url, listener, null, context);
	}
	

	@Override
	protected String parseResponseBody(final NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header. Volley's parseCharset falls back to
			// ISO-8859-1 when no charset is given, so the default-charset branch only covers a
			// named charset the platform does not support.
			return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// fall back to the default charset for an unsupported encoding
			return new String(response.data, Charset.defaultCharset());
		}
	}
}
