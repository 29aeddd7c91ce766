package com.dorvero.android.ads.network;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fires tracking URLs (impressions, VAST events, clicks, errors, beacons): one GET each, on the
 * background executor, whose answer is not read.
 */
public class AdLoadListener {

    /**
     * Empty entries are skipped and the rest are trimmed; the list is read before this returns,
     * so the caller may clear it afterwards.
     */
    public void fireTrackingUrls(List<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (url != null && !TextUtils.isEmpty(url.trim())) {
                new NetworkRequest().new RequestTask(0, url.trim(), null, null, null, 0, null).execute();
            }
        }
    }

    // SKELETON members (the SPC request of issue 8)
    public HashMap<String,String> initSpcRequest(Context a0, String a1, int a2, boolean a3, String a4, String a5, String a6, int a7, Map<String,String> a8, String a9, String a10, String a11) { /* SKELETON */ return null; }
}
