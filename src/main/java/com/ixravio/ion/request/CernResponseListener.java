package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Listener for a {@link CernRequest} API response with callbacks for success, no content, error, and end.
 * 
 * @param <T>
 *            the response type passed to the callbacks
 */
public interface CernResponseListener<T> {

    /**
     * Handle a successful response to a request.
     * 
     * @param response
     *            the successful response
     */
    void onResponse(T response);

    /**
     * Handle an error response to a request. See
     * {@link com.android.volley.Response.ErrorListener#onErrorResponse(VolleyError)}.
     * 
     * @param error
     *            the error response
     */
    void onErrorResponse(VolleyError error);

    /**
     * Handle a successful response that has no body to a request. This usually means there is a headers part but the body
     * is null or empty.
     * 
     * @param response
     *            the successful response without content
     */
    void onNoContent(T response);

    /**
     * Handle the end of a request, whether a success (calling {@link CernResponseListener#onResponse(Object)} or
     * {@link CernResponseListener#onNoContent(Object)}) or error.
     */
    void onRequestFinished();
}
