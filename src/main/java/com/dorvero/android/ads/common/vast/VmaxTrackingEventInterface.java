// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common.vast;


public interface VmaxTrackingEventInterface {
    int getAdCurrentPosition();
    int getAdDuration();
}
