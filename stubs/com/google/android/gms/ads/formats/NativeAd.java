package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for Google Mobile Ads' NativeAd (play-services-ads, which no package registry here
 * serves): the base of its native ads, with the image type their assets come as. Only the member
 * the SDK calls.
 */
public abstract class NativeAd {

    /**
     * An image asset of a native ad, already loaded by the network.
     */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
