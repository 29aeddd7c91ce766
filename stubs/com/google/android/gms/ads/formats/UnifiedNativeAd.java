package com.google.android.gms.ads.formats;

/**
 * Stand-in for Google Mobile Ads' UnifiedNativeAd (play-services-ads, which no package registry
 * here serves): a native ad the Google network loaded, as a mediation adapter hands it to the SDK.
 * Only the member the SDK calls.
 */
public abstract class UnifiedNativeAd {

    /**
     * The ad's icon, or null when it has none.
     */
    public abstract NativeAd.Image getIcon();
}
