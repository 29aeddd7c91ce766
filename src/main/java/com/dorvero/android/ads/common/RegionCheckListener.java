// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;


public interface RegionCheckListener {
    void onFailure(int a0);
    void onSuccess(boolean a0);
}
