package com.dorvero.android.ads.common;

import java.util.HashMap;

/**
 * Receives the ad chosen by MultiAdSelector, or the reason no ad could be chosen.
 */
public interface AdResponseListener {
    void onAdResponse(HashMap<String, Object> response);

    /**
     * Called instead of onAdResponse, with the reason no ad was chosen.
     */
    void onAdFailed(String errorMessage);
}
