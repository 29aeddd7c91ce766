// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession;


public class AdEvents {
    public static AdEvents createAdEvents(AdSession a0) { /* SKELETON */ return null; }
    public void impressionOccurred() { /* SKELETON */ }
}
