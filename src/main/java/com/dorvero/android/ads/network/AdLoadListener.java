// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.network;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdLoadListener {
    public void fireClickUrls(List<String> a0) { /* SKELETON */ }
    public void fireErrorUrls(List<String> a0) { /* SKELETON */ }
    public void fireErrors(List<String> a0) { /* SKELETON */ }
    public void fireEventUrls(List<String> a0) { /* SKELETON */ }
    public void fireEvents(List<String> a0) { /* SKELETON */ }
    public void fireImpressionUrls(List<String> a0) { /* SKELETON */ }
    public void fireImpressions(List<String> a0) { /* SKELETON */ }
    public void fireTrackingUrls(List<String> a0) { /* SKELETON */ }
    public void fireUrls(ArrayList<String> a0) { /* SKELETON */ }
    public void fireVastErrorEvent(List<String> a0) { /* SKELETON */ }
    public void fireVastTrack(List<String> a0) { /* SKELETON */ }
    public HashMap<String,String> initSpcRequest(Context a0, String a1, int a2, boolean a3, String a4, String a5, String a6, int a7, Map<String,String> a8, String a9, String a10, String a11) { /* SKELETON */ return null; }
    public void sendClickUrls(List<String> a0) { /* SKELETON */ }
    public void sendErrorUrls(List<String> a0) { /* SKELETON */ }
    public void sendImpressionUrls(List<String> a0) { /* SKELETON */ }
    public void sendUrls(List<String> a0) { /* SKELETON */ }
}
