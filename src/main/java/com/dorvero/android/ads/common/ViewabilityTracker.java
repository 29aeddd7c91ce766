// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import android.content.Context;
import com.dorvero.android.ads.api.AdDataHolder;
import com.dorvero.android.ads.api.DestroyableWebView;
import com.dorvero.android.ads.api.FullscreenHtmlAdActivity;
import com.dorvero.android.ads.common.listeners.ViewabilityListener;

public class ViewabilityTracker extends android.webkit.WebViewClient {
    public ViewabilityTracker(boolean a0, ViewabilityListener a1, Context a2) { /* SKELETON */ }
    public ViewabilityTracker(boolean a0, com.dorvero.android.ads.common.BaseAdController.ViewabilityListener a1, FullscreenHtmlAdActivity a2) { /* SKELETON */ }
    public void release() { /* SKELETON */ }
    public void setAdData(AdDataHolder a0) { /* SKELETON */ }
    public void setLoading(boolean a0) { /* SKELETON */ }
    public void setTrackingEnabled(boolean a0) { /* SKELETON */ }
    public void track(DestroyableWebView a0) { /* SKELETON */ }
}
