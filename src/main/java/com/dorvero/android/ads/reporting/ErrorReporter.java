/*
 * Turns an error log into a beacon URL by adding each of its parameters as a query parameter, logs
 * the parameters, and fires a GET with no listeners. getInstance lazily creates one shared
 * instance under a lock. logError is another name for report.
 */
package com.dorvero.android.ads.reporting;

import android.content.Context;
import android.net.Uri;

import com.dorvero.android.ads.exception.AdErrorLog;
import com.dorvero.android.ads.network.NetworkRequest;
import com.dorvero.android.ads.util.Utility;

import java.util.Map;

/**
 * Reports the SDK's error logs: each one is written to the log and sent to the ad server as an
 * error beacon. A failed beacon is not retried.
 */
public class ErrorReporter {
    private static final String ERROR_BEACON_URL = "https://adserver.example/beacon/error.gif";

    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(Context context, AdErrorLog errorLog) {
        try {
            Uri.Builder builder = Uri.parse(ERROR_BEACON_URL).buildUpon();
            for (Map.Entry<String, String> entry : errorLog.toParams().entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            String url = builder.build().toString();
            Utility.showErrorLog("vmax", "Ad error: " + errorLog.toParams());
            // No listeners are given, so the beacon's answer is ignored.
            new NetworkRequest().new RequestTask(0, url, null, null, null, 0, context).execute();
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "Error while reporting ad error: " + e);
        }
    }

    public void logError(Context context, AdErrorLog errorLog) {
        report(context, errorLog);
    }
}
