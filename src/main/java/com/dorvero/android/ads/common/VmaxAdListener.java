package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;

/**
 * Receives the life-cycle events of a {@link VmaxAdView}. Every method does nothing by default, so
 * an app overrides only the events it needs.
 */
public abstract class VmaxAdListener {

    /**
     * The ad server answered with an ad for the view.
     */
    public void onAdReceived(VmaxAdView adView) {
    }

    /**
     * The ad is cached and showAd can show it.
     */
    public void onAdReady(VmaxAdView adView) {
    }

    /**
     * The ad request or the ad failed.
     */
    public void onAdError(VmaxAdError error, VmaxAdView adView) {
    }

    /**
     * The ad is shown.
     */
    public void onAdRender(VmaxAdView adView) {
    }

    /**
     * The user clicked the ad.
     */
    public void onAdClick(VmaxAdView adView) {
    }

    /**
     * The ad was closed.
     */
    public void onAdClose(VmaxAdView adView) {
    }

    /**
     * The ad's visibility changed: 1 when it is in view, 0 when it is not, 2 when it is expanded.
     */
    public void onAdView(int viewActive, VmaxAdView adView) {
    }

    /**
     * A refreshing ad loaded its next ad.
     */
    public void onAdRefresh(VmaxAdView adView) {
    }

    /**
     * The ad's media started playing.
     */
    public void onAdMediaStart(VmaxAdView adView) {
    }

    /**
     * The ad's media ended; isMediaCompleted is false when it was skipped or closed, and
     * mediaValue carries the reward or watched value, 0 when there is none.
     */
    public void onAdMediaEnd(boolean isMediaCompleted, long mediaValue, VmaxAdView adView) {
    }

    /**
     * Progress of the ad's media; both values are whole seconds.
     */
    public void onAdMediaProgress(int secondsWatched, int totalDurationInSeconds, VmaxAdView adView) {
    }

    /**
     * The ad's media was expanded.
     */
    public void onAdMediaExpand(VmaxAdView adView) {
    }

    /**
     * The ad's media returned from its expanded state.
     */
    public void onAdMediaCollapse(VmaxAdView adView) {
    }

    /**
     * The media ad can now be skipped.
     */
    public void onAdSkippable(VmaxAdView adView) {
    }
}
