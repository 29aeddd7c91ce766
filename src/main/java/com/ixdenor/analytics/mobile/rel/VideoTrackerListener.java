package com.ixdenor.analytics.mobile.rel;

/**
 * Receives each playback event type the video tracker is told about.
 */
public interface VideoTrackerListener {
    /**
     * Called when the tracker gets an event notification.
     *
     * @param event MoatAdEventType
     * @see com.ixdenor.analytics.mobile.rel.MoatAdEventType
     */

    void onVideoEventReported(MoatAdEventType event);
}
