// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession;


public class AdSessionConfiguration {
    public static AdSessionConfiguration createAdSessionConfiguration(Owner a0, Owner a1, boolean a2) { /* SKELETON */ return null; }
}
