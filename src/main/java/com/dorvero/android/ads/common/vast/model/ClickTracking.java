// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast.model;


public class ClickTracking {
    public String url; // SKELETON
    public ClickTracking(String a0) { /* SKELETON */ }
}
