package com.dorvero.android.ads.vast;

import android.media.MediaPlayer;
import android.view.View;

import java.util.List;

/**
 * What InstreamVideoView and VastEventTracker report to the party that runs the ad (the instream
 * pod controller), when one is set on the view.
 */
public interface VastEventCallback {

    /**
     * The media the player is to play.
     */
    String getCachePath();

    /**
     * Gives the party running the ad the ad's view, its player and its child views.
     */
    void registerInteractiveViews(View adView, MediaPlayer player, List<View> childViews);

    /**
     * A VAST event of the playing ad was fired (start, quartiles, pause, resume, complete, skip,
     * close).
     */
    void onVastEvent(String event);

    /**
     * The ad ended; true when it played to the end.
     */
    void onComplete(boolean completed);

    /**
     * The media is ready, so playback can start.
     */
    void onPlayerPrepared();

    void onError(String error);

    void onStart();

    void onClick();

    void onAdMediaExpand();

    void onAdMediaCollapse();

    /**
     * From here on, the ad may be skipped.
     */
    void onAdSkippable();

    /**
     * The ad is closing, after its close events.
     */
    void onSkipRequest();
}
