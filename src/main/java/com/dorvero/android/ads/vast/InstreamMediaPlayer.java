package com.dorvero.android.ads.vast;

import android.media.MediaPlayer;

import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.io.IOException;

/**
 * The audio ad's player: a MediaPlayer that VastEventTracker can poll.
 */
public class InstreamMediaPlayer extends MediaPlayer implements VmaxTrackingEventInterface {

    @Override
    public int getAdCurrentPosition() {
        // Milliseconds, as MediaPlayer reports them.
        return getCurrentPosition();
    }

    @Override
    public int getAdDuration() {
        return getDuration();
    }

    /**
     * The media URL goes through the SDK's one server setting, as every URL the SDK opens does.
     */
    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(UrlUtils.rewriteHost(path));
    }

    /**
     * Stops the playback and frees the player; it cannot be used afterwards.
     */
    public void cleanUp() {
        try {
            // stop() throws IllegalStateException when the player was never prepared or has
            // failed. reset and release still run either way.
            stop();
        } catch (IllegalStateException e) {
            Utility.showDebugLog("vmax", "InstreamMediaPlayer: nothing to stop");
        }
        reset();
        release();
    }
}
