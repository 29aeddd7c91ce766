package com.dorvero.android.ads.common;

/**
 * Result of the region (EEA) check: whether the device is in the region, or an error code.
 */
public interface RegionCheckListener {
    void onSuccess(boolean isInRegion);

    void onFailure(int errorCode);
}
