package com.ixravio.iris.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.ixravio.iris.R;

public final class IrisNetworkUtil {

    /**
     * The retry check in displayNotConnectedDialogForWebview tests status > TYPE_NOT_CONNECTED, so
     * the connected types have to stay above it.
     */
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;

    /**
     * Get the current status of the application connection
     * @param context the application context used to get the application status
     * @return an int representing if the status is TYPE_WIFI, TYPE_MOBILE or not connected
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network other than WiFi or mobile, such as ethernet, is reported as
        // TYPE_NOT_CONNECTED.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Create a dialog that shows when the web view is loaded while not connected
     * @param context the context (activity) of the modal
     * @param webview the webview that will reload on successful connection
     */
    public static void displayNotConnectedDialogForWebview(final Context context, final WebView webview) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.NOT_CONNTECTED_TITLE);
        String message = resources.getString(R.string.NOT_CONNTECTED_MESSAGE);
        String retryButtonTitle = resources.getString(R.string.RETRY);

        AlertDialog.Builder noConnectionDialogBuilder = new AlertDialog.Builder(context);
        noConnectionDialogBuilder.setTitle(title).setMessage(message).setPositiveButton(retryButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This doesn't matter, it is just a button to create the alert
                // the listener we actually care about is below
                // We are overriding this functionality so we can close this on our own
            }
        });
        final AlertDialog noConnectionDialog = noConnectionDialogBuilder.create();
        // The dialog cannot be dismissed by back or an outside touch, so a retry that finds a
        // connection is the only way out.
        noConnectionDialog.setCancelable(false);
        noConnectionDialog.setCanceledOnTouchOutside(false);
        noConnectionDialog.show();

        // getButton returns null until show() has run, so this must come after it. Replacing the
        // button's click listener stops the dialog from dismissing itself on every tap.
        noConnectionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int status = IrisNetworkUtil.getConnectivityStatus(context);

                // If we have a connection, reload the page and close this modal
                if(status > TYPE_NOT_CONNECTED) {
                    webview.reload();
                    noConnectionDialog.cancel();
                }
            }
        });
    }
}
