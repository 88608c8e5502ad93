package com.ixravio.iris.web_view;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;

import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.R;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.web_view.clients.IrisTabWebViewClient;

/**
 * This class assists with the interactions and display of the webpage that is launched
 * in a separate tab
 */
public class IrisTabWebViewActivity extends IrisBaseAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public ActionBar mActionBar;

    /**
     * On create
     *
     * @param savedInstanceState the saved instance state, or null on first launch
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = this.getClass().getSimpleName();

        //get the action bar for the tab
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle("");
        mActionBar.show();

        //set the view for the tab
        setContentView(R.layout.activity_iris_tab_web_view);

        //initialize the webview for this tab
        initTabWebViewComponents();

        //get url for webview intent
        String urlToLoad = getIntent().getStringExtra("URL");

        //load url into webView
        if (urlToLoad != null) {
            mWebView.loadUrl(urlToLoad, IrisURL.getHeaders());
        }
    }

    /**
     * This method will set up the mWebView and its proper respondents.
     */
    protected void initTabWebViewComponents() {
        mSwipeLayout = initSwipeLayout(R.id.tab_swipe_refresh_container);

        //initialize the mWebView
        mWebView = initWebView(R.id.tab_webView, R.id.tab_progress_bar);

        //set up mWebView with the appropriate WebViewClient
        mWebView.setWebViewClient(new IrisTabWebViewClient(this, mSwipeLayout, ((IrisApplication)(getApplication()))));
    }

    /**
     * Closes the tab when there is no back navigation left
     */
    @Override
    protected void handleNoBackNavigation() {
        finish();
    }
}
