package com.ixravio.iris.utils;

import android.content.Context;
import android.content.Intent;

public final class IrisIntentUtil {

    /**
     * Sends the user to the phone's home screen, leaving the app in the background.
     *
     * @param context any context; the intent starts a new task, so it need not be an Activity
     */
    public static void goToPhoneHomeScreen(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(homeIntent);
    }
}
