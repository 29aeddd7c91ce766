// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public class MoatAnalyticsImpl extends MoatAnalytics {
    public boolean isAdTrackingLimited() { /* SKELETON */ return false; }
    public void prepareNativeDisplayTracking(String adUnitId) { /* SKELETON */ }
    public void start(android.app.Application application) { /* SKELETON */ }
    public void start(MoatOptions moatOptions, android.app.Application application) { /* SKELETON */ }
}
