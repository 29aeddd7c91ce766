package com.ixdenor.analytics.mobile.rel;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import java.util.Map;

/**
 * Creates the trackers. Start the library with {@link MoatAnalytics#start} first.
 */
@UiThread
public final class TrackerFactory {

    private TrackerFactory() {
    }

    /**
     * A tracker for an HTML ad shown in the given web view.
     */
    public static WebAdTracker createWebAdTracker(WebView webView) {
        // Nothing runs until startTracking. The web view is then held only weakly.
        return new WebAdTrackerImpl(webView);
    }

    /**
     * A tracker for a native ad's view; adIds name the ad for the report.
     */
    public static NativeDisplayTracker createNativeDisplayTracker(View adView, Map<String, String> adIds) {
        // The map is read on every describe, so later changes to it are sent.
        return new NativeDisplayTrackerImpl(adView, adIds);
    }

    /**
     * A tracker for a video ad whose player reports its own events.
     */
    public static ReactiveVideoTracker createReactiveVideoTracker() {
        // There is no view yet. trackVideoAd supplies it and starts tracking.
        return new ReactiveVideoTrackerImpl();
    }
}
