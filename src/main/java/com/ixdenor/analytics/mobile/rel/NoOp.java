package com.ixdenor.analytics.mobile.rel;

import android.app.Application;

/**
 * Stand-ins that do nothing, used when the library's real parts cannot be built.
 */
final class NoOp {

    private NoOp() {
    }

    /**
     * Ignores every call: the session stays IDLE and no web view is made.
     */
    static final class MoatAnalytics extends com.ixdenor.analytics.mobile.rel.MoatAnalytics {

        @Override
        public void start(Application application) {
        }

        @Override
        public void start(MoatOptions moatOptions, Application application) {
        }

        @Override
        public void prepareNativeDisplayTracking(String adUnitId) {
        }
    }
}
