package com.dorvero.android.ads.util;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * URL helpers: the query string of a request, the file name of a URL, and the one place that
 * points the SDK's server hosts at another server.
 */
public class UrlUtils {

    /**
     * System property that, when set (e.g. "http://127.0.0.1:8080"), replaces the scheme and host
     * of every http(s) URL the SDK opens. Runs and tests set it to reach the ad-server stand-in.
     */
    public static final String SERVER_PROPERTY = "vmax.server";

    /**
     * Returns the URL with its scheme and host replaced by the vmax.server setting, path and query
     * kept; without the setting, or for a URL that is not http(s), the URL comes back unchanged.
     */
    public static String rewriteHost(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset or empty property, or a null URL, returns the URL as it came.
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        String trimmed = url.trim();
        int schemeEnd = trimmed.indexOf("://");
        // The scheme is matched case-insensitively by prefix, so "HTTPS" is rewritten and "ftp" is
        // not; a URL without "://" comes back unchanged.
        if (schemeEnd < 0 || !trimmed.substring(0, schemeEnd).toLowerCase().startsWith("http")) {
            return url;
        }
        int pathStart = trimmed.indexOf('/', schemeEnd + 3);
        String rest = pathStart < 0 ? "/" : trimmed.substring(pathStart);
        // One trailing slash is dropped, so the server and the path do not join with "//".
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }

    /**
     * Joins the parameters as "key=value&..." with keys and values encoded in the given charset;
     * null values are left out.
     */
    public static String encodeParams(HashMap<String, String> params, String charset) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A pair with a null key or value is skipped.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // '&' goes only between pairs; the pair order follows the HashMap and is not
                // fixed.
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), charset));
            }
        } catch (Exception e) {
            // An unsupported charset logs and returns the pairs encoded so far.
            Utility.showErrorLog("vmax", "Unable to encode params: " + e.getMessage());
        }
        return query.toString();
    }

    /**
     * The part of a URL path after its last '/', e.g. "/img/icon.png" gives "icon.png".
     */
    public static String getFileName(String path) {
        // Without a '/', lastIndexOf gives -1 and the whole path comes back; a null path throws.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
