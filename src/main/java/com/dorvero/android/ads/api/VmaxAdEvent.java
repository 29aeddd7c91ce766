package com.dorvero.android.ads.api;

import android.view.View;

/**
 * The events of a VAST ad that the app plays in its own player: the SDK fires the ad's tracking
 * for them (VastAdEventTracker).
 */
public interface VmaxAdEvent {
    /**
     * Each method marks an event of the ad being played by the app's own player.
     */
    void onAdStart();

    void onAdEnd();

    /**
     * view: the view the user clicked.
     */
    void onAdClicked(View view);
}
