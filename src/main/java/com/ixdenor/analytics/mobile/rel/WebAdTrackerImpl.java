package com.ixdenor.analytics.mobile.rel;

import android.webkit.WebView;

/**
 * Tracks an HTML ad in its own web view: the bridge runs in that web view and is disposed with
 * the tracker.
 */
final class WebAdTrackerImpl extends Tracker implements WebAdTracker {

    WebAdTrackerImpl(WebView webView) {
        super(webView);
    }

    @Override
    WebViewBridge openBridge() throws MoatException {
        // The bridge runs in the ad's own web view, made afresh on each start without a bridge.
        return new WebViewBridge((WebView) getView(), WebViewBridge.Mode.WEB_AD);
    }
}
