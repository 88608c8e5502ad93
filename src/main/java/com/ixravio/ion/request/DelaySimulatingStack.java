package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;

/**
 * A HttpStack that will delay the actual network requests by the amount of time declared with the
 * {@link #setNetworkDelay(int)} method.
 */
public class DelaySimulatingStack extends HurlStack {
    /**
     * Zero or a negative value means no delay.
     */
    private int debugNetworkDelay = 0;

    public void setNetworkDelay(int millis) {
        this.debugNetworkDelay = millis;
    }

    public DelaySimulatingStack(UrlRewriter urlRewriter, SSLSocketFactory sslFactory) {
        super(urlRewriter, sslFactory);
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException,
            AuthFailureError {
        // The sleep runs on Volley's network thread before the request is sent. An interrupt ends
        // the delay early and the request still proceeds; the interrupt is kept, so a stopped
        // queue's dispatcher quits afterwards.
        if (debugNetworkDelay > 0) {
            try {
                Thread.sleep(debugNetworkDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return super.performRequest(request, additionalHeaders);
    }
}
