package com.dorvero.android.ads.common.listeners;

/**
 * Page callbacks of a web view watched by ViewabilityTracker.
 */
public interface ViewabilityListener {
    /**
     * The web view began loading a page.
     */
    void onPageStarted();

    /**
     * The page finished loading.
     */
    void onPageLoaded();

    /**
     * The user interacted with the web view.
     */
    void onWebViewInteraction();
}
