package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;

/**
 * Holds a native or mediated ad response (the JSON body or mediation payload and its headers)
 * for the view until it is rendered.
 */
public class AdResponseController extends BaseAdController {

    private final VmaxAdView adView;
    private final boolean nativeAd;

    public AdResponseController(String response, Map<String, String> headers, BaseAdController.AdLoadListener listener,
                                VmaxAdView adView, boolean nativeAd) {
        this.adLoadListener = listener;
        this.adView = adView;
        this.nativeAd = nativeAd;
        setResponse(response);
        setResponseHeaders(headers);
    }

    public String getResponse() {
        return response;
    }

    public VmaxAdView getAdView() {
        return adView;
    }

    /**
     * False for a mediated ad of a network that is not native.
     */
    public boolean isNativeAd() {
        return nativeAd;
    }
}
