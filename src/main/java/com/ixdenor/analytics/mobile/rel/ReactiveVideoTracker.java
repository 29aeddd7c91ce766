package com.ixdenor.analytics.mobile.rel;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * Video tracker driven by the host player's own playback events rather than by observing the view.
 */
public interface ReactiveVideoTracker {
    /**
     * Notify the video tracker of playback events.
     * @param e MoatAdEvent
     */
    void dispatchEvent(MoatAdEvent e);

    /**
     * Stop tracking the current ad.
     */
    void stopTracking();

    /**
     * Get notified when an error occurs that prevents tracking from starting, as well as when
     * tracking begins and stops.
     *
     * @param trackerListener TrackerListener
     */
    void setListener(TrackerListener trackerListener);

    void removeListener();

    void setVideoListener(VideoTrackerListener videoTrackerListener);

    void removeVideoListener();

    /**
     * Moves tracking to a different view without starting a new ad.
     */
    void changeTargetView(View view);

    /**
     * Boxed Double, so a caller may pass null rather than a number.
     */
    void setPlayerVolume(Double playerVolume);

    /**
     * Starts tracking one ad. The play head is given in milliseconds as a boxed Integer.
     */
    boolean trackVideoAd(Map<String, String> metadata, Integer playHeadMSec, View view);

    @Deprecated
    void setActivity(Activity activity);
}
