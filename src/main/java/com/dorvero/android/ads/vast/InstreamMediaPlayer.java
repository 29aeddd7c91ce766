// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.vast;

import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;

public class InstreamMediaPlayer extends android.media.MediaPlayer implements VmaxTrackingEventInterface {
    public void cleanUp() { /* SKELETON */ }
    public int getAdCurrentPosition() { /* SKELETON */ return 0; }
    public int getAdDuration() { /* SKELETON */ return 0; }
}
