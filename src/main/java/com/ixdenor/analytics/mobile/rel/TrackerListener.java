package com.ixdenor.analytics.mobile.rel;

/**
 * Lifecycle callbacks for a tracker. Each callback carries a reason string.
 */
public interface TrackerListener {
    /**
     * Called if the tracker fails to start.
     *
     * @param reason Explains why the tracker could not start.
     */
    void onTrackingFailedToStart(String reason);

    /**
     * Called when the tracker successfully starts.
     *
     * @param reason Explains how the tracker actually started.
     */
    void onTrackingStarted(String reason);

    /**
     * Called when the tracker stops.
     *
     * @param reason Explains why the tracker stopped.
     */
    void onTrackingStopped(String reason);
}
