// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;


public class HeaderWrapper {
    public String getCustomData() { /* SKELETON */ return null; }
    public String getHeaderData() { /* SKELETON */ return null; }
    public int getScreenOrientation(int requestedOrientation) { /* SKELETON */ return 0; }
}
