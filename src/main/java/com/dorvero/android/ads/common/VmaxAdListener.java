// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.exception.VmaxAdError;

public abstract class VmaxAdListener {
    public void onAdClick(VmaxAdView a0) { /* SKELETON */ }
    public void onAdClose(VmaxAdView a0) { /* SKELETON */ }
    public void onAdError(VmaxAdError error, VmaxAdView view) { /* SKELETON */ }
    public void onAdMediaCollapse(VmaxAdView a0) { /* SKELETON */ }
    public void onAdMediaEnd(boolean a0, long a1, VmaxAdView a2) { /* SKELETON */ }
    public void onAdMediaExpand(VmaxAdView a0) { /* SKELETON */ }
    public void onAdMediaProgress(int secondsWatched, int totalDurationInSeconds, VmaxAdView view) { /* SKELETON */ }
    public void onAdMediaStart(VmaxAdView a0) { /* SKELETON */ }
    public void onAdReady(VmaxAdView a0) { /* SKELETON */ }
    public void onAdReceived(VmaxAdView a0) { /* SKELETON */ }
    public void onAdRefresh(VmaxAdView view) { /* SKELETON */ }
    public void onAdRender(VmaxAdView a0) { /* SKELETON */ }
    public void onAdSkippable(VmaxAdView a0) { /* SKELETON */ }
    public void onAdView(int viewActive, VmaxAdView view) { /* SKELETON */ }
}
