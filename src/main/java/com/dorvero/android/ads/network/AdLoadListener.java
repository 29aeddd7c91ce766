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
        // A null list fires nothing.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (url != null && !TextUtils.isEmpty(url.trim())) {
                // One task per URL; with no listeners, nothing hears how the hit went.
                new NetworkRequest().new RequestTask(0, url.trim(), null, null, null, 0, null).execute();
            }
        }
    }

    /**
     * The parameters of an SPC request: those of an ad request, with the package names of the SPC
     * apps (comma-separated) in "spc".
     */
    public HashMap<String, String> initSpcRequest(Context context, String advertisingId, int adType, boolean reportTime,
                                                  String pageCategory, String sectionCategory, String languageOfArticle,
                                                  int orientation, Map<String, String> customData, String subscriberId,
                                                  String packageNames, String userDataJson) {
        // keyword and packageName go in as null, so no "kw" is sent and "bundle" falls back to the
        // SDK's package name.
        HashMap<String, String> params = new AdRequestHandler().buildRequestParams(context, advertisingId, adType, reportTime,
                pageCategory, sectionCategory, languageOfArticle, orientation, null, customData, subscriberId, null, userDataJson);
        // Unlike putIfSet, this puts an empty or null value too.
        params.put("spc", packageNames);
        return params;
    }
}
