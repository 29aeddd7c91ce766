package com.ixdenor.analytics.mobile.rel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import java.lang.reflect.Method;

/**
 * The library once it can run: keeps the app's context, collects the advertising id unless told
 * not to, and holds the hidden web view that native display trackers share.
 */
final class MoatAnalyticsImpl extends MoatAnalytics {

    private static final String TAG = "MoatAnalytics";

    /**
     * Written by the ad-id thread and read on others, so volatile.
     */
    private volatile boolean adTrackingLimited = false;
    /**
     * Created on first native use and kept afterwards. Every native tracker shares this view and
     * bridge.
     */
    private WebView nativeTrackingView;
    private WebViewBridge nativeBridge;
    /**
     * The last prepareNativeDisplayTracking wins. NativeDisplayTrackerImpl reads this on every
     * describe.
     */
    String nativeAdUnitId;

    @Override
    public void start(Application application) {
        start(new MoatOptions(), application);
    }

    /**
     * Each call applies its options; a start that fails ends the session: tracking is then off.
     */
    @Override
    public void start(MoatOptions moatOptions, Application application) {
        try {
            // Logging is set first so the steps below log under the new setting.
            Logger.enabled = moatOptions.loggingEnabled;
            // The context must be set before anything builds a tracking web view.
            Environment.init(application);
            if (!moatOptions.disableAdIdCollection) {
                collectAdvertisingId(application);
            }
            // ACTIVE is set only after every step has passed. A throw leaves the state ENDED.
            SessionState.getInstance().state = SessionState.State.ACTIVE;
            Logger.log(Log.DEBUG, TAG, null, "Started");
        } catch (Exception e) {
            MoatException.report(e);
            SessionState.getInstance().state = SessionState.State.ENDED;
        }
    }

    /**
     * Sets up the hidden web view and bridge ahead of the first native display tracker.
     */
    @UiThread
    @Override
    public void prepareNativeDisplayTracking(String adUnitId) {
        nativeAdUnitId = adUnitId;
        try {
            // A failure here is reported. getNativeBridge runs again when a native tracker starts.
            getNativeBridge();
        } catch (Exception e) {
            MoatException.report(e);
        }
    }

    WebViewBridge getNativeBridge() throws MoatException {
        // Created once. Main thread only, as web views require.
        if (nativeBridge == null) {
            nativeTrackingView = newTrackingWebView();
            nativeBridge = new WebViewBridge(nativeTrackingView, WebViewBridge.Mode.NATIVE_DISPLAY);
        }
        return nativeBridge;
    }

    boolean isAdTrackingLimited() {
        return adTrackingLimited;
    }

    /**
     * A web view that is never shown, for the tracking script of views that are not web views.
     */
    @SuppressLint("SetJavaScriptEnabled")
    static WebView newTrackingWebView() {
        WebView webView = new WebView(Environment.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Google Play services is optional: without it no id is collected.
     */
    private void collectAdvertisingId(final Application application) {
        // getAdvertisingIdInfo blocks and refuses the main thread, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reflection avoids a build dependency on Play services. Without it this
                    // throws and only a debug line is logged.
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", android.content.Context.class)
                            .invoke(null, application);
                    Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
                    adTrackingLimited = (Boolean) isLimited.invoke(info);
                    // Limited tracking leaves the id null.
                    Environment.optionalId = adTrackingLimited ? null
                            : (String) info.getClass().getMethod("getId").invoke(info);
                } catch (Exception e) {
                    MoatException.log(e);
                }
            }
        }).start();
    }
}
