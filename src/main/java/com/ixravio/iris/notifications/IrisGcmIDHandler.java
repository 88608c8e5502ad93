package com.ixravio.iris.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the GCM token when needed and registers it with the server.
 */
public class IrisGcmIDHandler extends IntentService {
    protected static String TAG = IrisGcmIDHandler.class.getSimpleName();
    protected SharedPreferences storedPreferences;

    public IrisGcmIDHandler() {
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The same file name is used by the refresh service and the request, so all of them see
        // one stored token.
        storedPreferences = this.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);

        //the token is kept in preferences, so it is only fetched when missing
        if(!storedPreferences.contains("gcm_token")){
            getGCMToken();
        }else{
            try{
                // Re-sends the stored token so the server gets the current language, e.g. after a
                // locale change.
                JSONObject params = getGCMTokenRequestParameters(storedPreferences.getString("gcm_token", ""));

                //Construct, and send out request to post new GCM token
                IrisGcmNotificationRequest gcmRequest = new IrisGcmNotificationRequest(storedPreferences.getString("gcm_token", ""), params, this);
                gcmRequest.executeRequest();
            }catch(Exception e){
                Log.e(TAG, e.toString());
            }
        }
    }

        protected void getGCMToken(){
            try {
                synchronized (IrisGcmIDHandler.class.getSimpleName()) {
                    InstanceID instanceID = InstanceID.getInstance(this);
                    // Blocking network call; allowed here because onHandleIntent runs on the
                    // IntentService worker thread.
                    String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");

                    // A null token leaves preferences unchanged, so the next intent tries to fetch
                    // again.
                    if (token != null) {
                        //store token into shared pref to be reused on metadata change by reciever
                        SharedPreferences.Editor editor = storedPreferences.edit();
                        editor.putString("gcm_token", token);
                        editor.apply();

                        JSONObject params = getGCMTokenRequestParameters(token);

                        //Construct, and send out request to post new GCM token
                        IrisGcmNotificationRequest gcmRequest = new IrisGcmNotificationRequest(token, params, this);
                        gcmRequest.executeRequest();
                    }

                }
            }catch(Exception e){
                Log.e("GET TOKEN FAILURE", e.toString());
            }

        }

        /**
         * Example body: {"registration_id": token, "locale": ["en"]}, with the language taken from
         * the default locale at call time.
         */
        protected JSONObject getGCMTokenRequestParameters(String token) throws JSONException{
            JSONObject params = new JSONObject();
            params.put("registration_id", token);

            JSONArray preferredLanguages = new JSONArray();
            preferredLanguages.put(Locale.getDefault().getLanguage());

            params.put("locale", preferredLanguages);

            return params;
        }


}
