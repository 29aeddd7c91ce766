package com.dorvero.android.ads.common.vast;

/**
 * A player whose position and duration, both in milliseconds, VastEventTracker polls to fire the
 * VAST progress events.
 */
public interface VmaxTrackingEventInterface {
    /**
     * Current play position in milliseconds.
     */
    int getAdCurrentPosition();

    /**
     * Total length in milliseconds.
     */
    int getAdDuration();
}
