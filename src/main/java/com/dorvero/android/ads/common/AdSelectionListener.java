package com.dorvero.android.ads.common;

import java.util.HashMap;

/**
 * Receives the ad chosen by MultiAdSelector2, or the reason no ad could be chosen.
 */
public interface AdSelectionListener {
    void onAdReceived(HashMap<String, Object> response);

    /**
     * Called instead of onAdReceived, with the reason no ad was chosen.
     */
    void onAdFailed(String errorMessage);
}
