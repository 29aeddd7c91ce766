// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public class AdContent {
    public String getFilePath(String a0) { /* SKELETON */ return null; }
}
