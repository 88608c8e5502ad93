package com.ixravio.iris.iris_app_version;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.iris.iris_requests.IrisJSONRequest;
import com.ixravio.iris.iris_requests.IrisURL;

import org.json.JSONObject;

/**
 * Fetches version information and hands it to IrisAppVersionManager. Nothing is returned to the
 * caller.
 */
public class IrisAppVersionInfoRetriever {
    private String TAG = getClass().getSimpleName();

    private RequestQueue mRequestQueue;
    private Context mContext;
    private IrisAppVersionManager mManager;

    /**
     * Constructor that takes a context &
     * IrisAppVersionManager
     *
     * @param context
     * @param manager
     */
    IrisAppVersionInfoRetriever(Context context, IrisAppVersionManager manager) {
        mContext = context;
        mManager = manager;
        // Each retriever owns its own queue, and IrisAppVersionManager builds a new retriever for
        // every check, so every check starts a new queue, which stops once its request finishes.
        mRequestQueue = Volley.newRequestQueue(mContext);
    }

    /**
     * Initializes a JSONObject request to the versioning
     * endpoint & pulls back the version information of the
     * Iris app
     */
    public void retrieveAppVersionInfo() {

        // Initializing the request
        IrisJSONRequest jsonRequest = new IrisJSONRequest(
                IrisURL.getVersioningURLString(),
                new CernResponseListener<CernResponse<JSONObject>>() {
                    @Override
                    public void onResponse(CernResponse<JSONObject> jsonObjectCernResponse) {
                        // Parse response and set version information
                        final JSONObject jsonResponse = jsonObjectCernResponse.data;
                        // The opt getters never throw: a missing key gives an empty string, 0 or
                        // false. A response lacking both days_till_expired and latest_version
                        // therefore reads as an outdated build with 0 days left, which counts as
                        // expired.
                        String version = jsonResponse.optString("version");
                        String updateUrl = jsonResponse.optString("update_url");
                        int daysTillExpired = jsonResponse.optInt("days_till_expired");
                        boolean latestVersion = jsonResponse.optBoolean("latest_version");

                        // Volley delivers responses on the main thread, which handleVersionInfo
                        // needs because it builds and shows a dialog.
                        mManager.handleVersionInfo(new IrisAppVersionInfo(version, updateUrl, daysTillExpired, latestVersion));
                    }
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failures are only logged. No alert is shown and the check is not
                        // retried.
                        Log.e(TAG, volleyError.toString());
                    }
                    @Override
                    public void onNoContent(CernResponse<JSONObject> jsonObjectCernResponse) {
                        Log.d(TAG, jsonObjectCernResponse.data.toString());
                    }
                    @Override
                    public void onRequestFinished() {
                        mRequestQueue.stop();
                    }
                }, null, mContext);

        //Add request to queue
        mRequestQueue.add(jsonRequest);
    }
}
