package com.ixravio.iris.iris_app_version;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixravio.iris.R;

public class IrisAppVersionManager {

    private Context mContext;

    /**
     * Constructor that takes a context
     *
     * @param context
     */
    public IrisAppVersionManager(Context context) {
        mContext = context;
    }

    /**
     * Method to return a Context
     *
     * @return mContext
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Calls the IrisAppVersionInfoRetriever to retrieve
     * the version information of the app
     * <p/>
     */
    public void checkApplicationVersion() {
        // Call management component to get the version information
        IrisAppVersionInfoRetriever mVersionInfoRetriever = new IrisAppVersionInfoRetriever(getContext(), this);
        // The retriever reports back through handleVersionInfo asynchronously, so this call
        // returns before any alert is shown.
        mVersionInfoRetriever.retrieveAppVersionInfo();
    }

    /**
     * Takes in IrisAppVersionInfo calls the appropriate alert methods
     * to handle what to do based on the version an user is on
     * <p/>
     */
    public void handleVersionInfo(IrisAppVersionInfo appVersionInfo) {
        // Expired is checked first, so an outdated build past its grace period gets the blocking
        // alert instead of the dismissable one. The latest version shows nothing.
        if (!appVersionInfo.isLatestVersion() && appVersionInfo.isExpired()) {
            presentApplicationExpiredAlert(appVersionInfo.mUpdateURL);
        } else if (!appVersionInfo.isLatestVersion()) {
            // daysExpired both picks the plural form and fills the number into the message. For
            // example, 1 selects the singular text and 5 the plural one.
            presentApplicationNeedsUpdateAlert(appVersionInfo.mDaysUntilExpired, appVersionInfo.mUpdateURL);
        }
    }

    /**
     * Creates a dialog alert that informs the user that their version of
     * Iris is expired & they must download the latest version
     * <p/>
     *
     * @param updateURL - the URL where the latest version can be found
     */
    protected void presentApplicationExpiredAlert(String updateURL) {
        // Create message
        String message = getContext().getResources().getString(R.string.APP_EXPIRED_ALERT_MESSAGE);
        // Present the alert
        presentUpdateAlertWithMessage(message, false, updateURL);
    }

    /**
     * Creates a dialog alert that informs the user that their version of
     * Iris needs to be updated & displays the amount of days
     * before they have to update
     *
     * @param updateURL   - URL where to find the latest version of Iris
     * @param daysExpired - # of days before Iris is deemed expired
     */
    protected void presentApplicationNeedsUpdateAlert(Integer daysExpired, String updateURL) {
        // Create the message for the alert
        String message = getContext().getResources().getQuantityString(R.plurals.NEW_APP_VERSION_AVAILABLE_ALERT_MESSAGE, daysExpired, daysExpired);
        // Present the alert
        presentUpdateAlertWithMessage(message, true, updateURL);
    }

    /**
     * Presents the actual dialog alert related to updating the app
     *
     * @param message  - display message
     * @param cancelable - whether or not the dialog is cancelable
     * @param updateURL - URL where to find the new version of the app
     */
    protected void presentUpdateAlertWithMessage(String message, Boolean cancelable, final String updateURL) {
        // Create the title & buttons for the alert
        String title = getContext().getResources().getString(R.string.APP_UPDATE_ALERT_TITLE);
        String cancelButtonTitle = getContext().getResources().getString(R.string.APP_UPDATE_BUTTON_LATER);
        String updateButtonTitle = getContext().getResources().getString(R.string.APP_UPDATE_BUTTON_UPDATE);

        // The builder and show() need a context that can host a window, such as an Activity, so
        // the manager must be built with one.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        // Set alert for listed items
        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(updateButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens updateURL with whichever installed app handles its scheme.
                        Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                        updateIntent.setData(Uri.parse(updateURL));
                        getContext().startActivity(updateIntent);
                    }
                });
        // Only the dismissable alert gets a Later button. The expired alert offers Update alone
        // and, being non-cancelable, is not closed by Back or an outside tap.
        if (cancelable) {
            // If the alert is dismissable give user option to press 'cancel'
            alertDialogBuilder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        // Create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
}
