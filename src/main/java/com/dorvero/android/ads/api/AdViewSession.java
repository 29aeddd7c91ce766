package com.dorvero.android.ads.api;

/**
 * AdViewSession is the singleton that holds the current VmaxAdView, its bridge and its web view.
 */
public class AdViewSession {
    /**
     * A single process-wide session. release() clears it so the next getInstance() starts empty.
     */
    private static AdViewSession instance;
    private VmaxAdView adView;
    private AdDataHolder adBridge;
    private DestroyableWebView webView;
    private com.dorvero.android.ads.common.ViewabilityTracker callback;

    private AdViewSession() {
    }

    public synchronized static AdViewSession getInstance() {
        if (instance == null){
            instance = new AdViewSession();
            return instance;
        } else {
            return instance;
        }
    }

    public void init(final VmaxAdView adView, final AdDataHolder bridge, DestroyableWebView vw, com.dorvero.android.ads.common.ViewabilityTracker listener) {
        this.adView = adView;
        this.adBridge = bridge;
        this.webView = vw;
        this.callback = listener;
    }

    public VmaxAdView getAdView() {
        return this.adView;
    }

    public AdDataHolder getAdBridge() {
        return this.adBridge;
    }

    public DestroyableWebView getWebView() {
        return this.webView;
    }

    /**
     * Requires init with a non-null web view first. The bridge and callback are not cleared here,
     * but dropping the instance discards them.
     */
    public void release(){
        webView.setOnTouchListener(null);
        webView.destroy();
        adView = null;
        instance = null;
    }

    /**
     * Drops the session as release() does, also when no web view was set; VmaxSdk.release calls it.
     */
    public synchronized static void clearInstance() {
        if (instance != null && instance.webView != null) {
            instance.release();
        }
        instance = null;
    }
}
