/*
 * Wraps one Volley JSON request that registers a GCM token with the server under the stored device
 * ID; Volley sends it as a POST because params is passed as the body. The constructor reads the
 * device ID and auth value from the shared "iris_preferences" file, copies the IrisURL headers and
 * builds the request. executeRequest then queues it, and either listener logs the outcome and
 * stops the queue.
 */
package com.ixravio.iris.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ixravio.iris.iris_requests.IrisURL;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IrisGcmNotificationRequest {
    private static String TAG = IrisGcmNotificationRequest.class.getSimpleName();

    protected RequestQueue queue;
    protected Context context;
    protected JsonObjectRequest gcmRequest;

    public IrisGcmNotificationRequest(String token, JSONObject params, Context requestContext){
        context = requestContext;

        // Each instance creates its own Volley request queue, stopped once its request is answered.
        queue = Volley.newRequestQueue(context);
        SharedPreferences storedPreferences = context.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);

        String url = IrisURL.getGcmUrl(storedPreferences);

        final Map<String, String> headers = new HashMap<>();
        // Copying into a new map keeps the Authorization entry out of the shared IrisURL headers;
        // when no auth value is stored, the header is sent empty.
        headers.putAll(IrisURL.getHeaders());
        headers.put("Authorization", storedPreferences.getString("iris_auth_token_cookie", ""));


        gcmRequest = new JsonObjectRequest(
            url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(TAG, response.toString());
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.e(TAG, e.toString());
                queue.stop();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns the map captured at construction, so header or preference changes made
                // afterwards do not reach this request.
                return headers;
            }
        };
    }

    /**
     * Call this once per instance, because either listener stops the queue after the first answer.
     */
    public void executeRequest() { queue.add(gcmRequest); }

    public JsonObjectRequest getGcmRequest() { return gcmRequest; }
}
