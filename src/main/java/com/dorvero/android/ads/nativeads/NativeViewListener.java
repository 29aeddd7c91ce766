package com.dorvero.android.ads.nativeads;

import android.widget.RelativeLayout;

/**
 * Told whether a native ad could be put into its layout: the renderers, the native interstitial
 * and the native video report to it.
 */
public interface NativeViewListener {

    /**
     * The ad is in its layout; the layout is null when the ad was bound to the views it was given.
     */
    void onAttachSuccess(RelativeLayout layout);

    /**
     * Called instead of onAttachSuccess; reason describes why the ad could not be attached.
     */
    void onAttachFailed(String reason);
}
