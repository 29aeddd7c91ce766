/*
 * Measures a video ad on a hidden web view and bridge of its own, built on the first start.
 * trackVideoAd stores the metadata and start play head that describe sends, then starts. Reported
 * events always reach the listener, and reach the bridge only while active, each carrying the last
 * volume set when it has none of its own.
 */
package com.ixdenor.analytics.mobile.rel;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Tracks a video ad from the events its player reports. Each tracker runs its own hidden web
 * view and bridge, disposed when the tracker stops.
 */
final class ReactiveVideoTrackerImpl extends Tracker implements ReactiveVideoTracker {

    private WebView trackingView;
    private Map<String, String> metadata;
    private Integer startPlayhead;
    private Double playerVolume;
    private VideoTrackerListener videoListener;

    ReactiveVideoTrackerImpl() {
        super(null);
    }

    @Override
    WebViewBridge openBridge() throws MoatException {
        // A new hidden web view is made each time startTracking finds no bridge, such as after
        // stopTracking has set it to null.
        trackingView = MoatAnalyticsImpl.newTrackingWebView();
        return new WebViewBridge(trackingView, WebViewBridge.Mode.VIDEO);
    }

    @Override
    JSONObject describe() throws JSONException {
        JSONObject json = super.describe();
        json.put("metadata", new JSONObject(metadata));
        json.put("startPlayhead", startPlayhead);
        json.put("volume", playerVolume);
        return json;
    }

    @Override
    public boolean trackVideoAd(Map<String, String> metadata, Integer playHeadMSec, View view) {
        this.metadata = metadata;
        this.startPlayhead = playHeadMSec;
        setView(view);
        startTracking();
        // The result says whether startTracking succeeded; on failure it reports the error and
        // leaves the tracker inactive.
        return isActive();
    }

    /**
     * Tells the video listener of every event; the bridge gets it while tracking.
     */
    @Override
    public void dispatchEvent(MoatAdEvent e) {
        if (videoListener != null) {
            videoListener.onVideoEventReported(e.eventType);
        }
        if (isActive()) {
            try {
                // For example, after setPlayerVolume(0.5), an event made without a volume is sent
                // with volume 0.5.
                bridge.dispatchEvent(id, e.toJson(playerVolume));
            } catch (JSONException ex) {
                MoatException.log(ex);
            }
        } else {
            Logger.log(Log.DEBUG, TAG, null, "Tracker " + id + " is not tracking: " + e.eventType + " not sent");
        }
    }

    @Override
    public void changeTargetView(View view) {
        setView(view);
    }

    @Override
    public void setPlayerVolume(Double playerVolume) {
        this.playerVolume = playerVolume;
    }

    @Override
    public void setVideoListener(VideoTrackerListener videoTrackerListener) {
        videoListener = videoTrackerListener;
    }

    @Override
    public void removeVideoListener() {
        videoListener = null;
    }
}
