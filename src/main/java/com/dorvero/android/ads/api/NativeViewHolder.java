/*
 * Keeps one shared holder for a VmaxAdView, its NativeViewListener and its NativeAd, so other code
 * can reach them through getInstance. init overwrites all three fields together. reset only drops
 * the static instance, so the next getInstance creates an empty holder, while references already
 * obtained still see the old fields.
 */
package com.dorvero.android.ads.api;

import com.dorvero.android.ads.nativeads.NativeViewListener;

/**
 * {@link NativeViewHolder} is the singleton that holds the {@link VmaxAdView} ref,
 * its native view listener and the native ad.
 */
public class NativeViewHolder {
    private static NativeViewHolder instance;
    private VmaxAdView adView;
    private NativeViewListener listener;
    private NativeAd nativeAd;

    private NativeViewHolder() {
    }

    public synchronized static NativeViewHolder getInstance() {
        if (instance == null){
            instance = new NativeViewHolder();
            return instance;
        } else {
            return instance;
        }
    }

    public void init(VmaxAdView adView, NativeViewListener listener, NativeAd nativeAd) {
        this.adView = adView;
        this.listener = listener;
        this.nativeAd = nativeAd;
    }

    public VmaxAdView getAdView() {
        return this.adView;
    }

    public NativeViewListener getListener() {
        return this.listener;
    }

    public NativeAd getNativeAd(){
        return nativeAd;
    }

    public void reset() {
        instance = null;
    }
}
