/*
 * Holds the settings of one ad request as plain mutable fields, filled in through setters and read
 * back through getters by whatever code builds and sends the request. Nothing is checked or
 * derived here: each setter stores its argument as given, and no call order is required. Unset
 * values stay at the Java defaults, so the ints read 0, the booleans false and every object field
 * null. The success and error listeners travel with the other parameters, so the sender can pass
 * the callbacks on together with the URL, headers and timeout.
 */
package com.dorvero.android.ads.network;

import android.content.Context;

import com.dorvero.android.ads.api.VmaxAdView;

import java.util.Map;

public class AdRequestParams {
    /**
     * Every int is stored unchecked, so a 0 may be a real value or one that was never set.
     */
    private int adType, width, height,maxAds,timeout;
    private VmaxAdView.AdspotSize size;
    private String url, placementId, adspotName,format,zone,mediationId,label,version,token,locale;
    /**
     * Each map keeps the caller's reference, not a copy, so later changes the caller makes to it
     * show up through the getters.
     */
    private Map<String, String> extras, trackingParams,headers;
    private AdLoadListener listener;
    /**
     * The success callback is typed for a String body, delivered together with the response
     * headers.
     */
    private NetworkRequest.SuccessListener<String> successListener;
    private NetworkRequest.ErrorListener errorListener;
    private Context context;
    /**
     * Both flags read false until their setters are called.
     */
    private boolean cacheable,enabled;

    public Context getContext() {
        return context;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSize(VmaxAdView.AdspotSize size ) {
        this.size = size;
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public void setErrorListener(NetworkRequest.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setSuccessListener(NetworkRequest.SuccessListener<String> successListener) {
        this.successListener = successListener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public AdLoadListener getListener() {
        return listener;
    }

    /**
     * Stored as given, with no unit conversion or default applied here.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAdType() {
        return adType;
    }

    public void setMaxAds(int maxAds) {
        this.maxAds = maxAds;
    }

    public void setTrackingParams(Map<String, String> trackingParams) {
        this.trackingParams = trackingParams;
    }

    public void setAdspotName(String adspotName) {
        this.adspotName = adspotName;
    }

    public NetworkRequest.SuccessListener<String> getSuccessListener() {
        return successListener;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public NetworkRequest.ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getUrl() {
        return url;
    }

    public void setMediationId(String mediationId) {
        this.mediationId = mediationId;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getAdspotName() {
        return adspotName;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The size object is kept apart from the width and height ints, and neither is derived from or
     * updated with the other.
     */
    public VmaxAdView.AdspotSize getSize() {
        return size;
    }

    public int getMaxAds() {
        return maxAds;
    }

    public String getZone() {
        return zone;
    }

    public String getMediationId() {
        return mediationId;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, String> getTrackingParams() {
        return trackingParams;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getToken() {
        return token;
    }

    public String getVersion() {
        return version;
    }

    public String getLocale() {
        return locale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
