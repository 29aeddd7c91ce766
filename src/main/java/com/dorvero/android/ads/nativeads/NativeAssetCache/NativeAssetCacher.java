package com.dorvero.android.ads.nativeads.NativeAssetCache;

import android.content.Context;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxDataListener;

import org.json.JSONObject;

/**
 * Stores the images of a native ad on disk and puts their bytes into the ad's JSON, so the ad is
 * shown without downloading them again; the listener hears when that is done.
 */
public interface NativeAssetCacher {

    /**
     * @param root the layout the ad will be shown in: only the images it has a place for are
     *             cached; null caches them all
     */
    void cacheAssets(Context context, VmaxDataListener listener, JSONObject json, RelativeLayout root, String adId,
                     VmaxAdView adView);
}
