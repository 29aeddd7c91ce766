/*
 * Lazily creates one shared analytics instance behind an abstract API, which callers get from
 * getInstance and start with an Application, optionally with MoatOptions.
 */
package com.ixdenor.analytics.mobile.rel;

import android.app.Application;

import androidx.annotation.UiThread;

public abstract class MoatAnalytics {
    private static MoatAnalytics instance = null;

    public static synchronized MoatAnalytics getInstance() {
        if (instance == null) {
            try {
                instance = new MoatAnalyticsImpl();
            } catch (Exception e) {
                MoatException.log(e);
                instance = new NoOp.MoatAnalytics();
            }
        }
        return instance;
    }

    public abstract void start(Application application);

    public abstract void start(MoatOptions moatOptions, Application application);

    @UiThread
    public abstract void prepareNativeDisplayTracking(String adUnitId);
}
