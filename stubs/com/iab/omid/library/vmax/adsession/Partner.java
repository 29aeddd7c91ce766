// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession;


public class Partner {
    public static Partner createPartner(String a0, String a1) { /* SKELETON */ return null; }
}
