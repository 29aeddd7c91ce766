// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.exception.VmaxAdError;
import org.json.JSONObject;

public interface AdsSPCListener {
    void onFailure(VmaxAdError a0);
    void onSuccess(JSONObject a0);
}
