// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import java.util.HashMap;

public interface AdSelectionListener {
    void onAdFailed(String a0);
    void onAdReceived(HashMap<String,Object> a0);
}
