package com.dorvero.android.ads.common;

import com.dorvero.android.ads.exception.VmaxRequestError;

/**
 * Result of a VmaxRequest (VMAP URL or XML).
 */
public interface VmaxRequestListener {
    /**
     * The request completed.
     */
    void onSuccess();

    /**
     * The request failed with the given error.
     */
    void onFailure(VmaxRequestError error);
}
