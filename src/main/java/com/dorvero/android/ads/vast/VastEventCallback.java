// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.vast;

import android.media.MediaPlayer;
import android.view.View;
import java.util.List;

public interface VastEventCallback {
    String getCachePath();
    default String getVideoUrl() { /* SKELETON */ return null; }
    default void onAdEnd(boolean a0) { /* SKELETON */ }
    default void onAdEvent() { /* SKELETON */ }
    void onAdMediaCollapse();
    void onAdMediaExpand();
    void onAdSkippable();
    void onClick();
    default void onClose() { /* SKELETON */ }
    default void onCollapse() { /* SKELETON */ }
    void onComplete(boolean skipped);
    void onError(String error);
    default void onExpand() { /* SKELETON */ }
    void onPlayerPrepared();
    default void onSkipAvailable() { /* SKELETON */ }
    void onSkipRequest();
    void onStart();
    default void onTrackingEvent(String a0) { /* SKELETON */ }
    default void onVastEvent(String a0) { /* SKELETON */ }
    default void onVideoError(String a0) { /* SKELETON */ }
    default void onVideoPrepared() { /* SKELETON */ }
    default void onVideoStarted() { /* SKELETON */ }
    void registerInteractiveViews(View adView, MediaPlayer player, List<View> childViews);
    default void registerViewabilityObservers(VastVideoView a0, MediaPlayer a1, List<View> a2) { /* SKELETON */ }
}
