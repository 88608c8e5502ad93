package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Request type that parses a JSON response with Gson into the given Class type and delivers it
 * through the {@link com.ixravio.ion.request.CernResponse CernResponse} wrapper class.
 * Every request sends an "Accept: application/json" header.
 * <p/>
 */
public class CernJsonRequest<T> extends CernRequest<T> {

    /**
     * A plain Class cannot carry type arguments. A type like List<Foo> therefore parses with its
     * elements as Gson's generic maps rather than Foo.
     */
    private final Class<T> responseTypeClass;
    /**
     * Null unless given to a constructor or setCustomGsonInstance. While null, each parse uses a
     * new default Gson.
     */
    private Gson customGsonInstance;

    /**
     * Intermediate constructor specifying the url, provided listener and
     * Class to parse the JSON response into.
     * This provides the ability to specify a request that defaults to GET request method.
     *
     * @param url               the URL to fetch the JSON from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param responseTypeClass Class for Gson to parse into
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> responseListener, Class<T> responseTypeClass, Context context) {
        // GET with a null body, routed through the CernResponseListener constructor so it still
        // gets the Accept header.
        this(Request.Method.GET, url, responseListener, null, responseTypeClass, context);

    }

    /**
     * Constructor specifying the method, url,
     * provided listener, error listener, Class to parse the JSON response into, and request body.
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the JSON from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param errorListener     error listener, or null to ignore errors
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param responseTypeClass Class for Gson to parse into
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body, Class<T> responseTypeClass, Context context) {
        super(method, url, responseListener, errorListener, body, context);
        // Set after super() because the header map comes from the parent. Every constructor chains
        // to this one or the next, so all requests carry the header.
        this.getHeaders().put("Accept", "application/json");
        this.responseTypeClass = responseTypeClass;
    }

    /**
     * Convenience constructor specifying the method, url,
     * provided listener, Class to parse the JSON response into, and request body.
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the JSON from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param responseTypeClass Class for Gson to parse into
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> responseListener, byte[] body, Class<T> responseTypeClass, Context context) {
        super(method, url, responseListener, body, context);
        this.getHeaders().put("Accept", "application/json");
        this.responseTypeClass = responseTypeClass;
    }

    /**
     * Constructor specifying the method, url,
     * provided listener, error listener, Class to parse the JSON response into, and request body.
     *
     * Includes a specific custom GSON instance.
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the JSON from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param errorListener     error listener, or null to ignore errors
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param responseTypeClass Class for Gson to parse into
     * @param customGsonInstance Custom Gson instance used to create the response
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body, Class<T> responseTypeClass, Gson customGsonInstance, Context context) {
        this(method, url, responseListener, errorListener, body, responseTypeClass, context);
        // Assigned after this(...) returns, which is why the field cannot be final.
        this.customGsonInstance = customGsonInstance;
    }

    /**
     * Convenience constructor specifying the method, url,
     * provided listener, Class to parse the JSON response into, and request body.
     *
     * Includes a specific custom GSON instance.
     *
     * @param method            request method must be one of the specified values in {@link com.android.volley.Request.Method Method}
     * @param url               the URL to fetch the JSON from
     * @param responseListener  listener to receive the {@code CernResponse} response
     * @param body              A {@code byte} array that represents a request body
     *                          attached to the request.
     * @param responseTypeClass Class for Gson to parse into
     * @param customGsonInstance Custom Gson instance used to create the response
     * @param context           the android context
     * @see com.android.volley.Request
     */
    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> responseListener, byte[] body, Class<T> responseTypeClass, Gson customGsonInstance, Context context) {
        this(method, url, responseListener, body, responseTypeClass, context);
        this.customGsonInstance = customGsonInstance;
    }

    @Override
    protected T parseResponseBody(NetworkResponse response) throws VolleyError {
        try {
            // Custom adapters, such as MultiFormatBooleanDeserializer, apply only through a custom
            // instance. The default Gson has none registered.
            Gson gson = customGsonInstance != null ? customGsonInstance : new Gson();
            // The charset comes from the Content-Type header, falling back to Volley's default. An
            // unknown charset name throws UnsupportedEncodingException.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // An empty body parses to null rather than failing.
            return gson.fromJson(json, responseTypeClass);
        } catch (UnsupportedEncodingException e) {
            throw new ParseError(e);
        } catch (JsonSyntaxException  e) {
            // Type mismatches also surface as JsonSyntaxException and become ParseError. Other
            // exceptions from Gson or its adapters propagate unchanged.
            throw new ParseError(e);
        }
    }

    /**
     * Protected so subclasses can swap the Gson after construction. It is read at parse time, so
     * it must be set before the response is parsed.
     */
    protected void setCustomGsonInstance(Gson customGsonInstance) {
        this.customGsonInstance = customGsonInstance;
    }

}
