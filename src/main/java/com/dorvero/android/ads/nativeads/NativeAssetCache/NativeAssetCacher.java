// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.nativeads.NativeAssetCache;

import android.content.Context;
import android.widget.RelativeLayout;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxDataListener;
import org.json.JSONObject;

public interface NativeAssetCacher {
    void cacheAssets(Context context, VmaxDataListener listener, JSONObject json, RelativeLayout root, String adId, VmaxAdView adView);
}
