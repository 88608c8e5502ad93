package com.ixravio.iris.web_view.clients;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;

import com.ixravio.iris.IrisApplication;
import com.ixravio.iris.iris_requests.IrisURL;
import com.ixravio.iris.web_view.IrisTabWebViewActivity;

import java.net.URL;

/**
 * This class assists with the interactions and display of the webpage in WebView
 */
public class IrisTabWebViewClient extends IrisBaseWebViewClient {

    /**
     * Constructor
     *
     * @param irisContext    this the Context the WebViewClient is being used in
     * @param swipeRefreshLayout  this is the layout that we will allow swiping refreshing for
     * @param applicationContext this is the application context
     */
    public IrisTabWebViewClient(Context irisContext, SwipeRefreshLayout swipeRefreshLayout, IrisApplication applicationContext) {
        super(irisContext, swipeRefreshLayout, applicationContext);
        TAG = this.getClass().getSimpleName();
    }

    /**
     * Change the Title of the tab to match that of the page being displayed
     *
     * @param view   Webpage being loaded in WebView
     * @param url String of the URL being loaded
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        ((IrisTabWebViewActivity) mContext).mActionBar
                .setTitle(view.getTitle());

        super.onPageFinished(view, url);
    }

    /**
     * Handle the loading of the logout callback url for the view in the tab and exit the separate tab
     *
     * @param irisURL This is the URL being loaded
     * @return Returns true if this is a logout callback url
     */
    @Override
    protected boolean handleLoadingLogoutCallbackUrl(URL irisURL) {
        if (irisURL.getPath().contains(IrisURL.LOGOUT_CALLBACK_ENDPOINT) &&
                irisURL.getHost().equals(IrisURL.getURL().getHost())) {
            super.handleLoadingLogoutCallbackUrl(irisURL);

            //close the new tab if the user is logged out
            ((IrisTabWebViewActivity) mContext).finish();
            return true;
        }
        return false;
    }

}
