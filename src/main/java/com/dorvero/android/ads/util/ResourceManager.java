package com.dorvero.android.ads.util;

import com.dorvero.android.ads.api.NativeViewHolder;

/**
 * The SDK's process-wide holders of ad objects that VmaxSdk.release drops besides the HTML ad
 * session and the VAST cache: the native ad holder.
 */
public class ResourceManager {

    private static ResourceManager instance;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private ResourceManager() {
    }

    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * Drops the native ad, its view and listener, so the next native ad starts with an empty holder.
     */
    public void clear() {
        // Only the native holder is cleared; this singleton itself stays.
        NativeViewHolder.getInstance().reset();
    }
}
