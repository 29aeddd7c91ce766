// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.ixdenor.analytics.mobile.rel;


public class NoOp {
    public static class MoatAnalytics extends com.ixdenor.analytics.mobile.rel.MoatAnalytics {
        public void prepareNativeDisplayTracking(String adUnitId) { /* SKELETON */ }
        public void start(android.app.Application application) { /* SKELETON */ }
        public void start(MoatOptions moatOptions, android.app.Application application) { /* SKELETON */ }
    }
}
