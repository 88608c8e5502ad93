package com.ixravio.iris.iris_org_relations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.iris.IrisUserSession;
import com.ixravio.iris.iris_requests.IrisJSONRequest;
import com.ixravio.iris.iris_requests.IrisURL;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's orgs, stores them in IrisUserSession and notifies observers. Observers are
 * notified after a successful response and after an error, which stores no orgs and is passed as
 * the notification's data.
 */
public class IrisOrgRelationsRetriever extends Observable {
    private static final String AUTHORIZATION_HEAD = "Authorization";
    private String TAG = getClass().getSimpleName();

    protected IrisUserSession mUserSession;
    protected RequestQueue mRequestQueue;
    protected Context mContext;
    protected String mAuthToken;

    /**
     * Leaves context, queue, session and token unset. A subclass using it must assign them before
     * retrieveOrgRelations runs.
     */
    protected IrisOrgRelationsRetriever() {
    }

    public IrisOrgRelationsRetriever(Context context, String authToken) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(mContext);
        // Sent verbatim as the Authorization header value.
        mAuthToken = authToken;
        mUserSession = IrisUserSession.getInstance();
    }

    public void retrieveOrgRelations() {
        // The org relations URL is built from values stored in these preferences.
        SharedPreferences storedPreferences = mContext.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
        IrisJSONRequest jsonRequest = new IrisJSONRequest(
                IrisURL.getOrgRelationsUrl(storedPreferences),
                new CernResponseListener<CernResponse<JSONObject>>() {
                    @Override
                    public void onResponse(CernResponse<JSONObject> jsonObjectCernResponse) {
                        // setChanged must precede notifyObservers, otherwise Observable skips the
                        // notification. Observers are notified even if parsing stopped early, so
                        // they read whatever orgs were stored.
                        parseOrgs(jsonObjectCernResponse.data);
                        setChanged();
                        notifyObservers();
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, volleyError.toString());
                        setChanged();
                        notifyObservers(volleyError);
                    }

                    @Override
                    public void onNoContent(CernResponse<JSONObject> jsonObjectCernResponse) {
                        Log.d(TAG, jsonObjectCernResponse.data.toString());
                    }

                    @Override
                    public void onRequestFinished() {
                        // The queue serves this one request, so its threads stop with it
                        mRequestQueue.stop();
                    }
                }, null, mContext);
        // Add the authorization header to the request
        jsonRequest.addHeader(AUTHORIZATION_HEAD, mAuthToken);
        //add request to the queue
        mRequestQueue.add(jsonRequest);
    }

    protected void parseOrgs(JSONObject jsonResponse) {
        try {
            // Parse through organizations from JSONArray
            JSONArray orgsData = jsonResponse.getJSONArray(IrisOrganization.ORGANIZATIONS_KEY);
            // A JSONException from any element ends the loop. Orgs before it stay in the session
            // and the rest are dropped; for example, if the second of three lacks "download", only
            // the first is kept. A missing "organizations" array adds nothing.
            for (int index = 0; index < orgsData.length(); index++) {
                IrisOrganization newOrg = new IrisOrganization(orgsData.getJSONObject(index));
                mUserSession.addUserOrg(newOrg);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
