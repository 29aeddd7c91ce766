// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.network;

import com.dorvero.android.ads.network.NetworkRequest.SuccessListener;
import com.dorvero.android.ads.network.NetworkRequest.ErrorListener;

import android.content.Context;
import com.dorvero.android.ads.api.AdPodController;
import com.dorvero.android.ads.api.InfiniteAdPodController;
import java.util.HashMap;
import java.util.Map;

public class AdRequestHandler {
    public HashMap<String,String> buildRequestParams(Context a0, String a1, int a2, boolean a3, String a4, String a5, String a6, int a7, String a8, Map<String,String> a9, String a10, String a11, String a12) { /* SKELETON */ return null; }
    public void cacheBackupAd(String a0) { /* SKELETON */ }
    public void cancel() { /* SKELETON */ }
    public void fetchRecommendAd(String a0, SuccessListener<String> a1, ErrorListener a2) { /* SKELETON */ }
    public int getChunkSizeLimit() { /* SKELETON */ return 0; }
    public int getRequestChunkSize() { /* SKELETON */ return 0; }
    public String getRequestId() { /* SKELETON */ return null; }
    public boolean isBackupCached() { /* SKELETON */ return false; }
    public boolean isBackupCaching() { /* SKELETON */ return false; }
    public void requestAd(Context a0, int a1, SuccessListener<String> a2, ErrorListener a3, String a4, Map<String,String> a5, int a6, boolean a7, String a8, String a9, String a10, com.dorvero.android.ads.api.VmaxAdView.AdspotSize a11, int a12, String a13, String a14, Map<String,String> a15, Map<String,String> a16, String a17, boolean a18, String a19, String a20, String a21, int a22, int a23, int a24, AdPodController a25, InfiniteAdPodController a26) { /* SKELETON */ }
    public boolean serveBackupAd(String a0, SuccessListener<String> a1, ErrorListener a2, String a3) { /* SKELETON */ return false; }
    public void setAffiliateData(String a0) { /* SKELETON */ }
}
