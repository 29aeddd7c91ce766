package com.dorvero.android.ads.common;

import com.dorvero.android.ads.exception.VmaxAdError;

import org.json.JSONObject;

/**
 * Result of a single-page-call (SPC) ad request.
 */
public interface AdsSPCListener {
    void onSuccess(JSONObject response);

    /**
     * Called instead of onSuccess, with the error that ended the request.
     */
    void onFailure(VmaxAdError error);
}
