/*
 * Sets up crash reporting at process start: ACRA is initialized for this application, then an
 * IrisLogger becomes the report sender, so crash reports with the five annotated fields, posted as
 * JSON, reach it.
 */
package com.ixravio.iris;

import android.app.Application;

import com.ixravio.iris.logging.IrisLogger;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
        customReportContent = { ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                ReportField.BRAND, ReportField.BUILD_CONFIG, ReportField.STACK_TRACE },
        httpMethod = HttpSender.Method.POST,
        reportType = HttpSender.Type.JSON
)
public class IrisApplication extends Application {

    public IrisLogger irisLogger;

    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);

        irisLogger = new IrisLogger();
        // This comes after ACRA.init, because that call sets up the error reporter it uses.
        ACRA.getErrorReporter().setReportSender(irisLogger);

        super.onCreate();
    }

}
