/*
 * Base activity for the app's WebView screens. onCreate sets a secure window, opens both
 * preference stores and applies an optional splash background. Subclasses then call initWebView
 * and initSwipeLayout and store the results in mWebView and mSwipeLayout, because the save,
 * restore, refresh, back and activity-result handlers all read those fields. A file upload starts
 * in onShowFileChooser, which keeps the page's callback and launches a chooser with
 * INPUT_FILE_REQUEST_CODE, and ends in onActivityResult, which answers that callback once. Page
 * scripts reach the app through the interface registered as "Android".
 */
package com.ixravio.iris.web_view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.settings.SettingsMainActivity;
import com.ixravio.iris.utils.IrisCustomDialogue;
import com.ixravio.iris.utils.IrisFileUtil;
import com.ixravio.iris.utils.IrisIntentUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Implements OnRefreshListener so that initSwipeLayout can register the activity itself and
 * pull-to-refresh lands in onRefresh.
 */
public class IrisBaseAppCompatActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request codes let onActivityResult tell a file-chooser result from an organization-picker
     * result.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    public static final int ORG_PICK_REQUEST_CODE = 2;
    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    protected String TAG = getClass().getSimpleName();
    /**
     * The private "iris_preferences" store holds never_autofill_alert and username_cookie, while
     * the default store holds the user-facing autofill setting; grabUsername reads and writes
     * both.
     */
    protected SharedPreferences mStoredPreferences;
    protected SharedPreferences mUserPreferences;
    /**
     * initWebView only returns the view, so a subclass must assign this field before any handler
     * that calls mWebView runs.
     */
    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    /**
     * The page's pending file-chooser callback, or null when none is waiting; it is set to null
     * again after each answer.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Path of the last photo file created for the camera, with a "file:" prefix, so
     * onActivityResult can parse it as a URI when the camera returns no intent.
     */
    protected String mCameraPhotoPath;
    protected SwipeRefreshLayout mSwipeLayout;
    protected IrisCustomDialogue mCustomSpinner;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE marks the window content as secure, which blocks screenshots and display on
        // non-secure screens.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        mCustomSpinner = new IrisCustomDialogue(this);
        mStoredPreferences = getSharedPreferences("iris_preferences", Context.MODE_PRIVATE);
        mUserPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // If we have custom branding installed, set the background to it.
        final Context context = getApplicationContext();
        // getIdentifier returns 0 when the package has no drawable named splash_screen, and in
        // that case the default background is kept.
        final int splashId = context.getResources().getIdentifier("splash_screen", "drawable", context.getPackageName());
        if (splashId != 0) {
            getWindow().setBackgroundDrawableResource(splashId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item takes the superclass's answer.
        boolean toReturn = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsMainActivity.class);
                startActivity(settingsIntent);
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back-forward state in the bundle.
        mWebView.saveState(outState);
    }

    @Override
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved WebView state is restored only while the application's logger reports a
        // logged-in user; otherwise the WebView keeps no restored history.
        if (((IrisApplication)getApplication()).irisLogger.isUserLoggedIn) {
            mWebView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
        // Called with file upload link.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            // results stays null for a cancelled pick or when no URI can be recovered, and null is
            // passed on to the page.
            Uri[] results = null;
            if (resultCode != Activity.RESULT_OK) {
                // A cancelled pick is answered with null, so the page's file input stops waiting.
            } else if (intent == null) {
                // If there is no result back from the selector, user took a new photo.
                if (mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }

            } else {
                // User selected an existing file from the file picker, image, pdf etc.
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The page waits until its callback gets a value. Clearing the field afterwards means
            // a later chooser starts fresh, and a repeated result is ignored.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
        // Called with org picker link.
        if (resultCode == Activity.RESULT_OK && requestCode == ORG_PICK_REQUEST_CODE) {
            // The picker is expected to return the chosen URL in the "org_url" extra. History is
            // cleared before loading, so back navigation cannot return to pages loaded before the
            // organization switch.
            String orgUrl = intent.getStringExtra("org_url");
            mCustomSpinner.show();
            mWebView.clearHistory();
            // The organization's URL is loaded with IrisURL's portal headers.
            mWebView.loadUrl(orgUrl, IrisURL.getPortalHeaders());
        } else {
            // Hand every other result to the default handling
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected WebView initWebView(int webViewId, int progressBarId) {
        WebView webView = findViewById(webViewId);
        mProgressBar = findViewById(progressBarId);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Pages call displayToast and grabUsername through the name "Android".
        webView.addJavascriptInterface(new IrisBaseJavascriptAppInterface(this), "Android");
        webView.setWebChromeClient(new IrisBaseWebChromeClient());
        webView.setDownloadListener(new IrisDownloadListener(this));
        // mProgressBar is set here, so the chrome client's progress updates need this method to
        // have run first.
        return webView;
    }

    public SwipeRefreshLayout initSwipeLayout (int swipeRefreshId) {
        SwipeRefreshLayout layout = findViewById(swipeRefreshId);
        layout.setOnRefreshListener(this);
        // The refresh spinner cycles through these four colors.
        layout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        return layout;
    }
    @Override
    public void onRefresh () {
        // The spinner is stopped after a fixed 5000 ms, whether or not the reload has finished.
        mWebView.reload();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run () {
                mSwipeLayout.setRefreshing(false);
            }
        }, 5000);
    }

    @Override
    public void onBackPressed () {
        // A copy of the history is taken so that entries can be read by index while the loop
        // probes offsets.
        WebBackForwardList backForwardList = mWebView.copyBackForwardList();
        // Offset from the current entry; it starts one step back and moves further back each pass.
        int numOfPagesBack = -1;
        boolean didGoBack = false;
        // canGoBackOrForward keeps the offset inside the history. For example, with the current
        // index at 4 and entry 3 holding a login_callback URL, offset -1 is rejected and offset -2
        // reaches entry 2, which the WebView then goes back to.
        while (mWebView.canGoBackOrForward(numOfPagesBack) && !didGoBack) {
            WebHistoryItem historyItem = backForwardList.getItemAtIndex(backForwardList.
                    getCurrentIndex() + numOfPagesBack);
            String url = historyItem.getUrl();

            if (urlIsLoadable(url)) {
                mWebView.goBackOrForward(numOfPagesBack);
                didGoBack = true;
            }
            --numOfPagesBack;
        }
        if (!didGoBack) {
            // Runs when no earlier entry is loadable, including when there is no history at all.
            handleNoBackNavigation();
        }
    }

    protected void handleNoBackNavigation () {
        // By default leaving the first page sends the user to the phone's home screen; subclasses
        // can override this.
        IrisIntentUtil.goToPhoneHomeScreen(this);
    }

    protected boolean urlIsLoadable (String url) {
        // A plain substring test matches anywhere in the URL, query string included, so any URL
        // containing "oauth" is skipped on back navigation.
        if (url.contains("login_callback") || url.contains("select-org") || url.contains("/saml")
                || url.contains("oauth")) {
            return false;
        }
        return true;
    }

    /**
     * These three methods pass straight through to mCustomSpinner, the same dialogue shown before
     * an organization URL loads.
     */
    public void showSpinner() {
        mCustomSpinner.show();
    }

    public void hideSpinner() {
        mCustomSpinner.hide();
    }

    public boolean isSpinnerShowing() {
        return mCustomSpinner.isShowing();
    }

    public class IrisBaseWebChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int progress) {
            // The bar is made visible only from INVISIBLE; a bar set to GONE by other code stays
            // hidden.
            if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.INVISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(progress);
            // At 100 the page is done, so the bar is hidden until the next load reports less than
            // 100.
            if (progress == 100) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An older pending callback gets null first, so that page request does not wait
            // forever once the new callback replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only when some app can handle image capture.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = IrisFileUtil.createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    Log.e(TAG, "Unable to create Image File", ex);
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix lets onActivityResult turn the path back into a file URI
                    // with Uri.parse.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // If no photo file could be created, the camera option is dropped and the
                    // chooser offers only content selection.
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            String[] mimetypes = {"image/*","text/*","application/*","audio/*","video/*"};
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

            // Multiple different add photo/file options
            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.FILE_CHOOSER));
            // The camera intent, when present, appears as an extra choice next to the content
            // picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // On select image call onActivityResult method of activity
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
            // Returning true tells the WebView that the chooser is handled and the callback will
            // be answered.
            return true;
        }
    }

    public class IrisBaseJavascriptAppInterface {

        private Context mContext;

        /**
         * initWebView passes the activity here, so the dialogs in grabUsername have an activity
         * context to show in.
         */
        IrisBaseJavascriptAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void displayToast (String str) {
            Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void grabUsername (final String username) {
            final SharedPreferences.Editor storedEditor = mStoredPreferences.edit();
            final SharedPreferences.Editor userEditor = mUserPreferences.edit();

            // An empty username is ignored, and nothing is prompted or stored.
            if (!"".equals(username)) {
                // The prompt appears while never_autofill_alert is unset or false. YES stores the
                // lowercased name and turns autofill on. NOT_NOW keeps the flag false, so the
                // prompt returns on the next login. NEVER sets the flag without turning autofill
                // on, so later calls fall to the branch below, which requires the autofill
                // setting.
                if (!mStoredPreferences.getBoolean("never_autofill_alert", false)) {
                    new AlertDialog.Builder(mContext).setTitle(R.string.SAVE_USERNAME_PROMPT)
                            .setMessage(R.string.TOGGLE_USERNAME_AUTOFILL)
                            // Set the initial autofill value to true here, since they've asked for it.
                            .setPositiveButton (R.string.YES,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick (DialogInterface dialog, int which) {
                                            storedEditor.putBoolean("never_autofill_alert", true);
                                            storedEditor.putString("username_cookie", username.toLowerCase(Locale.getDefault()));
                                            storedEditor.apply();
                                            userEditor.putBoolean(mContext.getString(R.string.pref_enable_username_autofill_key), true);
                                            userEditor.apply();
                                        }
                                    })
                            .setNeutralButton(R.string.NOT_NOW,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            storedEditor.putBoolean("never_autofill_alert", false);
                                            storedEditor.apply();
                                        }
                                    })
                            .setNegativeButton(R.string.NEVER,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            storedEditor.putBoolean("never_autofill_alert", true);
                                            storedEditor.apply();
                                        }
                                    })
                            .show();
                } else if (mUserPreferences.getBoolean(getString(R.string.pref_enable_username_autofill_key), false)) {
                    String storedUsername = mStoredPreferences.getString("username_cookie", "");
                    // With no stored name yet, the first name seen is saved without asking.
                    if ("".equals(storedUsername)) {
                        storedEditor.putString("username_cookie", username.toLowerCase(Locale.getDefault()));
                        storedEditor.apply();
                    } else if (!username.toLowerCase(Locale.getDefault()).equals(storedUsername)) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(R.string.UPDATE_SAVED_USERNAME)
                                .setPositiveButton (R.string.YES,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick (DialogInterface dialog, int which) {
                                                storedEditor.putString("username_cookie",
                                                        username.toLowerCase(Locale.getDefault()));
                                                storedEditor.apply();
                                            }
                                        })
                                .setNeutralButton(R.string.NOT_NOW, null)
                                .show();
                    }
                }
            }
        }
    }
}
