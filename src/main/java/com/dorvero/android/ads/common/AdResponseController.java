package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;

/**
 * Holds a native or mediated ad response (the JSON body or mediation payload and its headers)
 * for the view until it is rendered.
 */
public class AdResponseController extends BaseAdController {

    public AdResponseController(String response, Map<String, String> headers, BaseAdController.AdLoadListener listener,
                                VmaxAdView adView, boolean nativeAd) {
        this.adLoadListener = listener;
        // Null headers leave getAdConfig null; a non-null map is wrapped in ResponseHeaders by the
        // base class.
        setResponse(response);
        setResponseHeaders(headers);
    }
}
