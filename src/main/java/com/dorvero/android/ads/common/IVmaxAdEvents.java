package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAd;

/**
 * Events of an ad pod whose ads the app shows itself.
 */
public interface IVmaxAdEvents {
    void onReady(VmaxAd vmaxAd);

    void onNextAdReady();

    void onAllAdsConsumed();
}
