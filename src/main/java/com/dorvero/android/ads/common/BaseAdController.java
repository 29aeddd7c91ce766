package com.dorvero.android.ads.common;

import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.network.response.ResponseHeaders;

import java.util.Map;

/**
 * Base of the controllers that hold one ad response (HTML, native, VAST): the body, the response
 * headers and the listener that hears when the ad is loaded.
 */
public abstract class BaseAdController {

    protected AdLoadListener adLoadListener;
    protected String response;
    protected VastResponse adObject;
    /**
     * Set only through setResponseHeaders; cleared again by cleanUp.
     */
    private ResponseHeaders adConfig;

    /**
     * The response headers, with their typed getters; null until headers are set.
     */
    public ResponseHeaders getAdConfig() {
        return adConfig;
    }

    public void setResponseHeaders(Map<String, String> headers) {
        // Null headers clear the config instead of wrapping an empty map, so callers of
        // getAdConfig must check for null.
        adConfig = headers == null ? null : new ResponseHeaders(headers);
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setAdObject(VastResponse adObject) {
        this.adObject = adObject;
    }

    /**
     * Drops the response, the parsed ad and the listener.
     */
    public void cleanUp() {
        response = null;
        adObject = null;
        // The headers go as well, so getAdConfig returns null after cleanUp.
        adConfig = null;
        adLoadListener = null;
    }

    /**
     * Hears the outcome of loading an ad: the parsed ad (a String body, a VastResponse, or null for
     * a mediated ad) or, for HTML, the markup ready to show (null when there is none).
     */
    public interface AdLoadListener {
        void onAdLoaded(Object response);

        void onResponse(String response);
    }

    /**
     * Hears the end of parsing a VAST response; the ad is null when parsing failed.
     */
    public interface BaseAdListener {
        void onParseComplete(VastResponse vastAdResponse, Map<String, String> requestMap);
    }

    public interface ControllerCallback {
        /**
         * Carries only the outcome; callers get no ad or error detail.
         */
        void onCallBack(boolean sucess);
    }

    public interface ViewabilityListener {
        void attachWebView();

        void onPageLoaded();

        void onWebViewInteraction();
    }
}
