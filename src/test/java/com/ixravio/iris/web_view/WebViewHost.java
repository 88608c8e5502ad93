package com.ixravio.iris.web_view;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The WebView's part that Robolectric's shadow leaves out: moving through its history and a
 * finished page's progress.
 */
@Implements(WebView.class)
public class WebViewHost extends ShadowWebView {

    @Implementation
    protected boolean canGoBackOrForward(int steps) {
        WebBackForwardList history = copyBackForwardList();
        int target = history.getCurrentIndex() + steps;
        return target >= 0 && target < history.getSize();
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }
}
