// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession;

import android.view.View;
import android.webkit.WebView;

public class AdSession {
    public void addFriendlyObstruction(View a0) { /* SKELETON */ }
    public static AdSession createAdSession(AdSessionConfiguration a0, AdSessionContext a1) { /* SKELETON */ return null; }
    public void finish() { /* SKELETON */ }
    public String getAdSessionId() { /* SKELETON */ return null; }
    public void registerAdView(View a0) { /* SKELETON */ }
    public void registerAdView(WebView a0) { /* SKELETON */ }
    public void start() { /* SKELETON */ }
}
