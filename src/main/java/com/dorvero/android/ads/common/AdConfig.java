// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import java.util.Map;

public class AdConfig {
    public int getAdHeight() { /* SKELETON */ return 0; }
    public int getAdWidth() { /* SKELETON */ return 0; }
    public Map<String,String> getResponseHeaders() { /* SKELETON */ return null; }
    public int resolveOrientation(int requestedOrientation) { /* SKELETON */ return 0; }
}
