package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * Encapsulates the information provided in the {@link CernRequest} and {@link NetworkResponse}.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification="False positive - these are read and passed to the callback, which is likely declared in a consumer app or library", value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class CernResponse<T> {

    /** Status code provided by the network response **/
    public int statusCode;

    /** The CernRequest used to obtain this response */
    public CernRequest<T> request;

    /** The data in response to the request */
    public T data;

    /** The network response data */
    public NetworkResponse response;

    /** The headers provided in the response */
    public Map<String, String> headers;
}
