package com.dorvero.android.ads.util;

import android.content.Context;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's web user agent, sent with the ad request data and the tracking hits.
 */
public class UserAgentProvider {

    /**
     * Kept for the life of the process once it is non-null.
     */
    private static String userAgent;

    /**
     * The web view's default user agent, read once; the system's http agent when no web view is
     * available.
     */
    public static synchronized String getUserAgent(Context context) {
        // Synchronized so that concurrent first calls read the agent only once.
        if (userAgent == null) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                Utility.showDebugLog("vmax", "Default user agent not available: " + e.getMessage());
                // This property may be null too; the field then stays null and the next call tries
                // again.
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }

    /**
     * The request headers of a tracking hit: the user agent.
     */
    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        String agent = getUserAgent(context);
        // Without an agent, the header is left out.
        if (agent != null) {
            headers.put("User-Agent", agent);
        }
        return headers;
    }
}
