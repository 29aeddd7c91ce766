// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.network;

import com.dorvero.android.ads.network.NetworkRequest.SuccessListener;
import com.dorvero.android.ads.network.NetworkRequest.ErrorListener;

import java.util.List;

public class AdLoader {
    public void fireTrackingUrls(List<String> a0) { /* SKELETON */ }
    public void sendRequest(SuccessListener<String> a0, ErrorListener a1, String a2, int a3) { /* SKELETON */ }
}
