/*
 * Sends ACRA crash reports to the server's logging endpoint as a JSON POST, but only while the
 * public isUserLoggedIn flag is true. The constructor points ACRA's global configuration at the
 * IrisURL headers and the logging URI. send then reuses that configuration's timeouts, retry count
 * and headers, adds the WebView cookie for the base URL, and wraps the report in a one-element
 * "_json" array before posting it.
 */
package com.ixravio.iris.logging;

import android.content.Context;
import android.webkit.CookieManager;

import com.ixravio.iris.iris_requests.IrisURL;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.collector.CrashReportData;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.HttpRequest;
import org.acra.util.JSONReportBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrisLogger implements ReportSender {
    /**
     * Starts out false, so each report is refused with an exception until some caller sets it.
     */
    public boolean isUserLoggedIn;

    public IrisLogger() {
        ACRAConfiguration acraConfig = ACRA.getConfig();
        acraConfig.setHttpHeaders(IrisURL.getHeaders());
        // The form URI is read once, as a string, so a base URL that changes later through
        // setURLString does not update this setting; send builds its own URL on each call instead.
        acraConfig.setFormUri(IrisURL.getLoggingURLString());
    }

    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException {
        if (isUserLoggedIn) {
            try {
                // Rebuilt from the current base on every send, and null if that base cannot be
                // parsed.
                URL reportUrl = IrisURL.getURLWithPath(IrisURL.LOGGING_ENDPOINT);
                HttpRequest request = new HttpRequest();
                /* ACRA SETUP CONFIGURATION */
                ACRAConfiguration acraConfig = ACRA.getConfig();
                request.setConnectionTimeOut(acraConfig.connectionTimeout());
                request.setSocketTimeOut(acraConfig.socketTimeout());
                request.setMaxNrRetries(acraConfig.maxNumberOfRequestRetries());

                //Adding the authentication cookie, taken from the WebView's cookie store, into a copy of the
                //request headers, since ACRA holds the very map that IrisURL.getHeaders() returns
                Map<String, String> acraHeaderMap = new HashMap<>(acraConfig.getHttpHeaders());
                // Cookies are looked up for the bare base URL rather than the full logging path.
                acraHeaderMap.put("Cookie", CookieManager.getInstance().getCookie(IrisURL.getURLString()));
                request.setHeaders(acraHeaderMap);

                /* END OF ACRA SETUP CONFIGURATION */

                //Create JSON payload to send for logging to server, with the report wrapped in _json
                JSONArray crashReportJson = new JSONArray().put(report.toJSON());
                JSONObject requestPayloadJson = new JSONObject().put("_json", crashReportJson);
                String requestPayloadString = requestPayloadJson.toString();

                //Only send crash logs, not manually requested reports
                if (!requestPayloadString.contains("Report requested by developer")) {
                    // The filter is a plain substring test on the serialized payload, so any
                    // report whose text contains the developer-request marker anywhere is dropped
                    // without an exception.
                    request.send(context, reportUrl, HttpSender.Method.POST, requestPayloadString, HttpSender.Type.JSON);
                }
            } catch (IOException exception) {
                // Network, report-building and JSON failures are all rethrown as
                // ReportSenderException with the same message, keeping the original exception as
                // the cause.
                throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType()
                        + " report via Http POST", exception);
            } catch (JSONReportBuilder.JSONReportException ex) {
                throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType()
                        + " report via Http POST", ex);
            } catch (JSONException ex) {
                throw new ReportSenderException("Error while sending " + ACRA.getConfig().reportType()
                        + " report via Http POST", ex);
            }
        } else {
            // A logged-out user is reported to ACRA as a send failure, unlike the developer-report
            // filter above, which skips the report silently.
            throw new ReportSenderException("User is not logged in");
        }
    }
}
