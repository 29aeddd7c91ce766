package com.dorvero.android.ads.common;

import com.dorvero.android.ads.exception.VmaxError;

/**
 * Result of an SDK data fetch; the error may be null.
 */
public interface VmaxDataListener {
    /**
     * Called with the fetched data as a string.
     */
    void onSuccess(String data);

    /**
     * Called when the fetch fails.
     */
    void onFailure(VmaxError error);
}
