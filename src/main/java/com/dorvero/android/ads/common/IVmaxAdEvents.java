// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAd;

public interface IVmaxAdEvents {
    void onAllAdsConsumed();
    void onNextAdReady();
    void onReady(VmaxAd a0);
}
