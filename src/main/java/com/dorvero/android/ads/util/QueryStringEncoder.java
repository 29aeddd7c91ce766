package com.dorvero.android.ads.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class QueryStringEncoder {

    /**
     * Joins the pairs as key=value with "&", each side URL-encoded in the given charset. Null
     * values are sent as empty strings.
     */
    public static String encode(HashMap<String, String> params, String charset) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), charset));
        }
        return query.toString();
    }
}
