package com.dorvero.android.ads.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvero.android.ads.api.AdDataHolder;
import com.dorvero.android.ads.api.DestroyableWebView;
import com.dorvero.android.ads.common.listeners.ViewabilityListener;
import com.dorvero.android.ads.util.Utility;

/**
 * The web view client of an ad page (an HTML ad or a companion). It tells its listener when the
 * page starts and when it has loaded, hands mraid:// calls to the ad's MRAID controller, and,
 * once loading is over, takes any other navigation as the user's interaction with the ad: the
 * listener is told and the URL opens outside the ad.
 */
public class ViewabilityTracker extends WebViewClient {

    /**
     * While true, navigations load inside the web view and are not taken as interactions.
     */
    private boolean loading;
    private boolean pageLoaded;
    private ViewabilityListener pageListener;
    private BaseAdController.ViewabilityListener adListener;
    private Context context;
    private AdDataHolder adData;

    /**
     * @param loading true while the page's own loads and redirects are still expected
     */
    public ViewabilityTracker(boolean loading, ViewabilityListener listener, Context context) {
        this.loading = loading;
        this.pageListener = listener;
        this.context = context;
    }

    public ViewabilityTracker(boolean loading, BaseAdController.ViewabilityListener listener, Context context) {
        this.loading = loading;
        this.adListener = listener;
        this.context = context;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The MRAID controller that takes the page's mraid:// calls.
     */
    public void setAdData(AdDataHolder adData) {
        this.adData = adData;
    }

    /**
     * Takes over a web view whose page is already loaded: its later navigations are interactions.
     */
    public void track(DestroyableWebView webView) {
        // This is set before the client is attached, so the loaded page does not report start or
        // load again.
        pageLoaded = true;
        loading = false;
        webView.setWebViewClient(this);
    }

    public void release() {
        pageListener = null;
        adListener = null;
        adData = null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Only starts before the first finish are reported. Later navigations are not page starts
        // for the listener.
        if (!pageLoaded && pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    /**
     * The listener hears of the first load only.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (pageLoaded) {
            return;
        }
        // This is set before the listeners run, so later finishes from redirects or new loads do
        // not repeat the notifications.
        pageLoaded = true;
        Utility.showDebugLog("vmax", "Ad page loaded: " + url);
        if (adListener != null) {
            // The web view is attached before the load is reported.
            adListener.attachWebView();
            adListener.onPageLoaded();
        }
        if (pageListener != null) {
            pageListener.onPageLoaded();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("mraid://")) {
            if (adData != null) {
                adData.handleMraidUrl(url);
            }
            return true;
        }
        if (loading) {
            // Returning false lets the web view load the URL itself.
            return false;
        }
        Utility.showDebugLog("vmax", "Ad page interaction: " + url);
        if (adListener != null) {
            adListener.onWebViewInteraction();
        }
        if (pageListener != null) {
            pageListener.onWebViewInteraction();
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Utility.showErrorLog("vmax", "No activity to open " + url);
        }
        // Once loading is over, the ad's web view never navigates away; the URL opens only outside
        // it.
        return true;
    }
}
