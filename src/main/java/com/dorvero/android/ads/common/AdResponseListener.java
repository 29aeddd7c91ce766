// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import java.util.HashMap;

public interface AdResponseListener {
    void onAdFailed(String a0);
    void onAdResponse(HashMap<String,Object> a0);
}
