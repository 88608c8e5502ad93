package com.ixravio.iris.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceIDListenerService;

// Extends InstanceIDListenerService to get notified of token refresh events
public class IrisInstanceIDService extends InstanceIDListenerService {
    @Override
    // Drops the stored token and starts IrisGcmIDHandler to fetch and register a new one
    public void onTokenRefresh() {
        SharedPreferences storedPreferences = this.getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor storedEditor = storedPreferences.edit();
        // Without a stored token, IrisGcmIDHandler fetches a fresh one instead of re-sending the
        // old one.
        storedEditor.remove("gcm_token");
        storedEditor.apply();

            Intent refreshIntent = new Intent(this, IrisGcmIDHandler.class);
            startService(refreshIntent);
    }
}
