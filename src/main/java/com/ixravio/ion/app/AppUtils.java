package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Contains utilities for obtaining various information about an app.
 *
 */
public class AppUtils {

    /**
     * Shared by getAppVersionString and getVersionCode; lastPackageName records which package it
     * was fetched for.
     */
    private static PackageInfo packageInfo = null;
    private static String lastPackageName = null;
    static String appName = null;
    private static final String TAG = AppUtils.class.getSimpleName();

    private AppUtils() {
    }

    /**
     * Return the app name, as found in the AndroidManifest. The value is cached after the first call.
     *
     * @return {@code String} for the app name as found in the AndroidManifest
     * and extracted from the app's context
     */
    public static synchronized String getAppName(Context context) {

        if (appName != null) {
            return appName;
        }
        // Set before the lookup so even a missing label is cached. With no label both branches
        // leave "", and every later call returns "" whatever context is passed.
        appName = "";

        int stringId = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the label is a literal rather than a string resource, so fall back to
        // nonLocalizedLabel.
        if (stringId > 0) {
            appName = context.getString(stringId);
        } else {
            CharSequence nonLocalizedLabel = context.getApplicationInfo().nonLocalizedLabel;
            if (nonLocalizedLabel != null) {
                appName = nonLocalizedLabel.toString();
            }
        }

        return appName;
    }

    /**
     * Misspelled alias of {@link #getAppVersionString(android.content.Context)}.
     */
    public static String getAppVerisionString(Context context) {
        return getAppVersionString(context);
    }

    /**
     * Return the version string for the app.
     *
     * @return {@code String} for the app version
     * as found in the AndroidManifest and extracted from the app's context
     */
    public static String getAppVersionString(Context context) {
        cachePackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return null;
    }

    /**
     * Returns the versionCode being currently used by the app as found in the AndroidManifest.
     * @param context App context
     * @return The versionCode being used by the app, or -1 if it could not be obtained
     */
    public static int getVersionCode(Context context) {
        cachePackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    private static void cachePackageInfo(Context context) {
        if (context != null) {
            final String pkgName = context.getPackageName();

            // Fetch when nothing is cached or the package name changed. After a failed lookup
            // packageInfo is null again, so the next call retries.
            if(packageInfo == null || (lastPackageName != null && !lastPackageName.contentEquals(pkgName))) {
                lastPackageName = pkgName;

                try {
                    packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "Error getting package info for" + lastPackageName);
                    packageInfo = null;
                }
            }
        } else {
            // A null context clears the cache, so the version getters return null and -1.
            packageInfo = null;
        }
    }

}
