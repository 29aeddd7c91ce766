// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession.video;


public class VastProperties {
    public static VastProperties createVastPropertiesForNonSkippableVideo(boolean a0, Position a1) { /* SKELETON */ return null; }
    public static VastProperties createVastPropertiesForSkippableVideo(int a0, boolean a1, Position a2) { /* SKELETON */ return null; }
}
