package com.dorvero.android.ads.vast;

import android.media.MediaPlayer;

import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.dorvero.android.ads.util.Utility;

/**
 * The audio ad's player: a MediaPlayer that VastEventTracker can poll.
 */
public class InstreamMediaPlayer extends MediaPlayer implements VmaxTrackingEventInterface {

    @Override
    public int getAdCurrentPosition() {
        return getCurrentPosition();
    }

    @Override
    public int getAdDuration() {
        return getDuration();
    }

    /**
     * Stops the playback and frees the player; it cannot be used afterwards.
     */
    public void cleanUp() {
        try {
            stop();
        } catch (IllegalStateException e) {
            Utility.showDebugLog("vmax", "InstreamMediaPlayer: nothing to stop");
        }
        reset();
        release();
    }
}
