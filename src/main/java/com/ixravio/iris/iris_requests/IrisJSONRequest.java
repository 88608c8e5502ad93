/*
 * Turns a raw HTTP response body into a JSONObject for the shared CernJsonRequest pipeline,
 * replacing only the body-parsing step; the constructor passes every argument straight to the
 * superclass.
 */
package com.ixravio.iris.iris_requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IrisJSONRequest extends CernJsonRequest {

    public IrisJSONRequest(String url,
                           CernResponseListener<CernResponse<JSONObject>> responseListener,
                           Class klass,
                           Context context) {
        super(url, responseListener, klass, context);
    }

    @Override
    protected JSONObject parseResponseBody(NetworkResponse response) throws VolleyError {

        try {
            // The bytes are decoded with the charset that Volley's HttpHeaderParser reads from the
            // response headers, so the server's declared encoding is applied before any JSON
            // parsing.
            String jsonString = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            return new JSONObject(jsonString);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset and malformed JSON both come out as Volley's ParseError, so
            // callers handle a single error type for any body they cannot read.
            throw new ParseError(e);
        } catch (JSONException je) {
            throw new ParseError(je);
        }
    }

}
