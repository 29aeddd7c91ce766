// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.network.AdLoadListener;
import java.util.Map;

public abstract class BaseAdController {
    public AdLoadListener adLoadListener; // SKELETON
    public void cleanUp() { /* SKELETON */ }
    public AdConfig getAdConfig() { /* SKELETON */ return null; }
    public HeaderWrapper getAdResponse() { /* SKELETON */ return null; }
    public void setAdObject(VastResponse a0) { /* SKELETON */ }
    public void setRequestMap(Map<String,String> a0) { /* SKELETON */ }
    public void setResponse(Object a0) { /* SKELETON */ }
    public void setResponse(String a0) { /* SKELETON */ }
    public void setResponseHeaders(Map<String,String> a0) { /* SKELETON */ }
    public interface AdLoadListener {
        void onAdLoaded(Object response);
        void onResponse(String a0);
    }
    public interface BaseAdListener {
        void onParseComplete(VastResponse vastAdResponse, Map<String,String> requestMap);
        default void onVastParsed(VastResponse a0, Map<String,String> a1) { /* SKELETON */ }
    }
    public interface ControllerCallback {
        void onCallBack(boolean sucess);
    }
    public interface ViewabilityListener {
        void attachWebView();
        void onPageLoaded();
        void onWebViewInteraction();
    }
}
