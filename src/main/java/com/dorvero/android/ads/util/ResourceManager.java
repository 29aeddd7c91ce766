// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.util;


public class ResourceManager {
    public void clear() { /* SKELETON */ }
    public static ResourceManager getInstance() { /* SKELETON */ return null; }
}
