package com.ixravio.iris.iris_org_relations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixravio.iris.IrisUserSession;
import com.ixravio.iris.R;
import com.ixravio.iris.utils.IrisCustomDialogue;
import com.ixravio.iris.utils.IrisIntentUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Loads the user's orgs, then either returns one home URL to the caller through setResult or lets
 * the user choose. It observes the retriever, which notifies it once the orgs are stored in the
 * session.
 */
public class IrisOrgPickerActivity extends AppCompatActivity implements Observer {
    // Variables
    protected Context mContext;
    protected ListView mOrgListView;
    protected IrisOrgRelationsRetriever mOrgRelationsRetriever;
    protected IrisCustomDialogue mCustomSpinner;
    public static String GOOGLE_PLAY_URL = "market://details?id=";

    /**
     * Creates a requester for the users orgs as well
     * as building the listview that holds the orgs
     * that the user has access to
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prevent screen capture
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // The spinner is shown before the layout is set and stays up until loadOrgPicker or
        // launchSingleConnection hides it.
        mCustomSpinner = new IrisCustomDialogue(this);
        mCustomSpinner.show();
        setContentView(R.layout.activity_org_picker);
        mContext = getApplicationContext();
        // Clear organizations if they exist
        IrisUserSession.getInstance().clearUserOrgs();
        // Create organization relations helper
        mOrgRelationsRetriever = new IrisOrgRelationsRetriever(mContext, IrisUserSession.getInstance().getAuthToken());
        // Orgs are cleared before the request because parseOrgs appends to the session list.
        // Without the clear, a repeat visit would list every org twice.
        mOrgRelationsRetriever.addObserver(this);
        // Perform the request
        mOrgRelationsRetriever.retrieveOrgRelations();

        // Content stays invisible until loadOrgPicker picks a view, so the empty layout never
        // flashes. The response, or an error, reveals it.
        this.findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
    }

    /**
     * does not transition when app goes away
     */
    @Override
    public void onPause() {
        super.onPause();
        // Zero animation resources turn off the transition for this pause.
        overridePendingTransition(0, 0);
    }

    /**
     * Method called when observer activates
     *
     * @param observable
     * @param data
     */
    @Override
    public void update(Observable observable, Object data) {
        // Called from the retriever's notifyObservers on the main thread after the response or
        // an error; after an error no orgs are stored.
        loadOrgPicker();
    }

    /**
     * Decides if user has only one connection, many connections,
     * or no connections & loads the appropriate view.
     */
    public void loadOrgPicker() {
        mOrgListView = findViewById(R.id.listView);
        // Retrieve orgs
        ArrayList<IrisOrganization> orgs = IrisUserSession.getInstance().getUserOrgs();

        // A single org is returned directly whenever it needs no download, whatever its active
        // flag. A single org that needs a download still gets the picker, so its disclaimer and
        // Play Store link are shown.
        if (orgs.size() == 1 && !orgs.get(0).getRequireAppDownload()) {
            //The user has one connection available, launch that connection
            launchSingleConnection(orgs.get(0));
        } else if (orgs.size() == 0) {
            // The user does not have any connections
            showNoConnections();
        } else {
            // User has multiple connections or one that requires a download, launch org picker
            showOrgPicker(orgs);
        }
        mCustomSpinner.hide();
    }

    /**
     * If the user has a connection that requires an app download
     * build the footer to the org list that explains this
     *
     * @param orgs - user organizations
     */
    protected void buildFooter(ArrayList<IrisOrganization> orgs) {
        // The footer is added if any org needs a download.
        Boolean addFooterDisclaimer = false;
        for (IrisOrganization org : orgs) {
            if (org.getRequireAppDownload()) {
                addFooterDisclaimer = true;
            }
        }
        if (addFooterDisclaimer) {
            TextView footerView = new TextView(mContext);
            footerView.setText(getString(R.string.ORGS_FOOTER_DISCLAIMER));
            footerView.setTextColor(Color.BLACK);
            footerView.setTextSize(18);
            footerView.setPaddingRelative(15, 15, 15, 15);
            // The footer is not selectable, so tapping it fires no item click. It is added before
            // setAdapter in showOrgPicker, because older platform versions throw when a footer is
            // added after the adapter.
            mOrgListView.addFooterView(footerView, null, false);
        }
    }

    /**
     * Opens up a single connection to the iris home screen
     *
     * @param org - user organization with one connection
     */
    protected void launchSingleConnection(IrisOrganization org) {
        // Pass parameters
        Intent data = new Intent();
        // The caller reads the result under the "org_url" key; see buildHomeUrl for its form.
        data.putExtra("org_url", buildHomeUrl(org.getOrgUrl()));
        setResult(Activity.RESULT_OK, data);
        mCustomSpinner.dismiss();
        // Go to the home view
        finish();
    }

    /**
     * Displays a view if the user has no connections
     */
    protected void showNoConnections() {
        // Update the title that holds a message
        final TextView title = findViewById(R.id.orgPickerTitle);
        title.setText(getString(R.string.ORGS_NO_CONNECTIONS_HEADING));
        // Show the "no connections" message
        findViewById(R.id.noConnectionsMessage).setVisibility(View.VISIBLE);
        // Make the view visible again
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
    }

    /**
     * Opens up the list of organizations for the user to select from
     *
     * @param orgs - list of user orgs
     */
    protected void showOrgPicker(final ArrayList<IrisOrganization> orgs) {
        // Reveal the view
        findViewById(android.R.id.content).setVisibility(View.VISIBLE);
        // Build footer view if needed
        buildFooter(orgs);
        // Set orgs in adapter
        mOrgListView.setAdapter(new IrisOrgsAdapter(mContext, orgs));
        // Handle pressing on an organization
        mOrgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Click event here
                ArrayList<IrisOrganization> orgs = IrisUserSession.getInstance().getUserOrgs();
                // position indexes the orgs list directly because the list has no header and the
                // footer is not clickable. The session list must keep the order given to the
                // adapter.
                handleItemClicked(position, orgs);
            }
        });
    }

    /**
     * Handles clicking on a certain connection
     * <p/>
     * If the org requires an app download, open the Play Store;
     * if its mobile app is not active, open the org's site in
     * the phone's browser; otherwise return the org's home URL
     *
     * @param position - position in the listview
     * @param orgs     - user organization
     */
    protected void handleItemClicked(int position, ArrayList<IrisOrganization> orgs) {
        // Determine which org was clicked
        final IrisOrganization org = orgs.get(position);
        // Handle cases for actions upon pressing an item
        if (org.getRequireAppDownload()) {
            // If it requires an app download, take them to the Play Store
            Intent openPlaystoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL + org.getPlayStoreId()));
            startActivity(openPlaystoreIntent);
        } else if (!org.getActiveMobileApp()) {
            // Orgs without an active mobile app open in the browser. Org URLs are expected without
            // a scheme, so https is prefixed here as in buildHomeUrl.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + org.getOrgUrl()));
            startActivity(browserIntent);
        } else {
            // Pass parameters
            Intent data = new Intent();
            data.putExtra("org_url", buildHomeUrl(org.getOrgUrl()));
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    /**
     * Given the org's URL add on "/home" endpoint for launching
     * the iris home view
     *
     * @param url - origin URL to organization
     * @return - URL
     */
    protected String buildHomeUrl(String url) {
        return "https://" + url + "/home";
    }

    /**
     * Handles the details for returning to the phone's
     * home screen
     */
    @Override
    public void onBackPressed() {
        // Back leaves to the home screen instead of finishing, so the caller never receives a
        // result from a back press.
        IrisIntentUtil.goToPhoneHomeScreen(mContext);
    }
}
