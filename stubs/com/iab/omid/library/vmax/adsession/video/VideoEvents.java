// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.iab.omid.library.vmax.adsession.video;

import com.iab.omid.library.vmax.adsession.AdSession;

public class VideoEvents {
    public void adUserInteraction(InteractionType a0) { /* SKELETON */ }
    public void complete() { /* SKELETON */ }
    public static VideoEvents createVideoEvents(AdSession a0) { /* SKELETON */ return null; }
    public void firstQuartile() { /* SKELETON */ }
    public void loaded(VastProperties a0) { /* SKELETON */ }
    public void midpoint() { /* SKELETON */ }
    public void pause() { /* SKELETON */ }
    public void playerStateChange(PlayerState a0) { /* SKELETON */ }
    public void resume() { /* SKELETON */ }
    public void skipped() { /* SKELETON */ }
    public void start(int a0, int a1) { /* SKELETON */ }
    public void thirdQuartile() { /* SKELETON */ }
    public void volumeChange(int a0) { /* SKELETON */ }
}
