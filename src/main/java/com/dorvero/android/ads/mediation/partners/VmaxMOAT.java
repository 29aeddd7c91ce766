/*
 * Passes the SDK's ad events to the MOAT analytics library. The constructor starts the library;
 * each kind of ad then gets a tracker, created by a register or start call, fed by event calls and
 * cleared by an end call. VAST events arrive as names mapped to MOAT event types, while the app's
 * player events arrive as ordinal indexes. Both paths stop their tracker on complete, skipped or
 * stopped. Player trackers are keyed by media object in a WeakHashMap.
 */
package com.dorvero.android.ads.mediation.partners;

import android.app.Application;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.Utility;
import com.ixdenor.analytics.mobile.rel.MoatAdEvent;
import com.ixdenor.analytics.mobile.rel.MoatAdEventType;
import com.ixdenor.analytics.mobile.rel.MoatAnalytics;
import com.ixdenor.analytics.mobile.rel.MoatOptions;
import com.ixdenor.analytics.mobile.rel.NativeDisplayTracker;
import com.ixdenor.analytics.mobile.rel.ReactiveVideoTracker;
import com.ixdenor.analytics.mobile.rel.TrackerFactory;
import com.ixdenor.analytics.mobile.rel.TrackerListener;
import com.ixdenor.analytics.mobile.rel.VideoTrackerListener;
import com.ixdenor.analytics.mobile.rel.WebAdTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The viewability partner VmaxMOATAdapter loads by name: it starts the analytics library and runs
 * one display (HTML), native and VAST tracker at a time, plus one tracker per media object of the
 * app's own player. The adapter calls these methods by reflection, so their names and parameter
 * lists must stay as they are.
 */
public class VmaxMOAT {

    /**
     * Maps the VAST event names the SDK records to MOAT types; recordVastEvent ignores names not
     * in the map. Mute and unmute share one type and differ only in the volume sent.
     */
    private static final Map<String, MoatAdEventType> VAST_EVENTS = new HashMap<>();

    static {
        VAST_EVENTS.put("start", MoatAdEventType.AD_EVT_START);
        VAST_EVENTS.put("firstQuartile", MoatAdEventType.AD_EVT_FIRST_QUARTILE);
        VAST_EVENTS.put("midpoint", MoatAdEventType.AD_EVT_MID_POINT);
        VAST_EVENTS.put("thirdQuartile", MoatAdEventType.AD_EVT_THIRD_QUARTILE);
        VAST_EVENTS.put("complete", MoatAdEventType.AD_EVT_COMPLETE);
        VAST_EVENTS.put("pause", MoatAdEventType.AD_EVT_PAUSED);
        VAST_EVENTS.put("resume", MoatAdEventType.AD_EVT_PLAYING);
        VAST_EVENTS.put("skipped", MoatAdEventType.AD_EVT_SKIPPED);
        VAST_EVENTS.put("stop", MoatAdEventType.AD_EVT_STOPPED);
        VAST_EVENTS.put("expand", MoatAdEventType.AD_EVT_ENTER_FULLSCREEN);
        VAST_EVENTS.put("collapse", MoatAdEventType.AD_EVT_EXIT_FULLSCREEN);
        VAST_EVENTS.put("mute", MoatAdEventType.AD_EVT_VOLUME_CHANGE);
        VAST_EVENTS.put("unmute", MoatAdEventType.AD_EVT_VOLUME_CHANGE);
    }

    /**
     * Set by registerDisplayAd, started by displayStartTracking and cleared by
     * endDisplayAdSession; starting before registering does nothing.
     */
    private WebAdTracker displayTracker;
    private NativeDisplayTracker nativeTracker;
    private ReactiveVideoTracker vastTracker;
    /**
     * The player of the VAST session, read for the play head each time a VAST event is sent and
     * cleared together with vastTracker.
     */
    private MediaPlayer vastPlayer;
    /**
     * Weak keys let a media object the app drops leave the map without an end event.
     */
    private final Map<Object, ReactiveVideoTracker> playerTrackers = new WeakHashMap<>();

    /**
     * Shared by every tracker this class creates; it only logs.
     */
    private final TrackerListener trackerListener = new TrackerListener() {
        @Override
        public void onTrackingFailedToStart(String reason) {
            Utility.showErrorLog("vmax", "MOAT tracking failed to start: " + reason);
        }

        @Override
        public void onTrackingStarted(String reason) {
            Utility.showDebugLog("vmax", "MOAT tracking started: " + reason);
        }

        @Override
        public void onTrackingStopped(String reason) {
            Utility.showDebugLog("vmax", "MOAT tracking stopped: " + reason);
        }
    };

    private final VideoTrackerListener videoListener = new VideoTrackerListener() {
        @Override
        public void onVideoEventReported(MoatAdEventType event) {
            Utility.showDebugLog("vmax", "MOAT video event: " + event);
        }
    };

    public VmaxMOAT(Application application) {
        MoatOptions options = new MoatOptions();
        // Library logging follows the SDK's log level: only DEBUG turns it on.
        options.loggingEnabled = VmaxSdk.getInstance().getLogLevel() == VmaxSdk.LogLevel.DEBUG;
        MoatAnalytics.getInstance().start(options, application);
    }

    public void registerDisplayAd(WebView webView) {
        displayTracker = TrackerFactory.createWebAdTracker(webView);
        displayTracker.setListener(trackerListener);
    }

    public void displayStartTracking() {
        if (displayTracker != null) {
            displayTracker.startTracking();
        }
    }

    public void endDisplayAdSession() {
        if (displayTracker != null) {
            displayTracker.stopTracking();
            displayTracker = null;
        }
    }

    /**
     * The three strings name the ad in the report.
     */
    public void startNativeAdSession(View adView, String adId, String adSpotId, String campaignId) {
        Map<String, String> adIds = new HashMap<>();
        adIds.put("adId", adId);
        adIds.put("adSpotId", adSpotId);
        adIds.put("campaignId", campaignId);
        nativeTracker = TrackerFactory.createNativeDisplayTracker(adView, adIds);
        nativeTracker.setListener(trackerListener);
        // Native tracking starts at once, unlike display tracking, which waits for
        // displayStartTracking.
        nativeTracker.startTracking();
    }

    public void registerNativeAdClick() {
        if (nativeTracker != null) {
            nativeTracker.reportUserInteractionEvent(NativeDisplayTracker.MoatUserInteractionType.CLICK);
        }
    }

    public void endNativeAdSession() {
        if (nativeTracker != null) {
            nativeTracker.stopTracking();
            nativeTracker = null;
        }
    }

    /**
     * Tracks a VAST ad played by the SDK's player.
     * @param verificationScripts the ad's Moat verification script URLs.
     */
    public void startVastAdSession(String adSpotId, MediaPlayer player, View adView, String adId,
                                   List<String> verificationScripts, String campaignId) {
        Map<String, String> metadata = new HashMap<>();
        metadata.put("adId", adId);
        metadata.put("adSpotId", adSpotId);
        metadata.put("campaignId", campaignId);
        // The script URLs are joined with single spaces, so two URLs a and b become "a b"; without
        // a list the key is left out.
        if (verificationScripts != null) {
            metadata.put("verificationScripts", TextUtils.join(" ", verificationScripts));
        }
        vastPlayer = player;
        vastTracker = newVideoTracker();
        // The first play head is read here; a player in a state where its position cannot be read
        // gives null through playhead.
        vastTracker.trackVideoAd(metadata, playhead(player), adView);
    }

    /**
     * Takes the VAST event names the SDK records (VastAdController.recordVastEvent); mute and
     * unmute report a volume of 0 and 1, as for OM. An event that ends the ad ends the session.
     */
    public void recordVastEvent(String eventName) {
        MoatAdEventType type = VAST_EVENTS.get(eventName);
        if (vastTracker == null || type == null) {
            Utility.showDebugLog("vmax", "No MOAT VAST session for event: " + eventName);
            return;
        }
        // The volume is 0 for mute, 1 for unmute and null for every other event.
        Double volume = "mute".equals(eventName) ? Double.valueOf(0) : "unmute".equals(eventName) ? Double.valueOf(1) : null;
        vastTracker.dispatchEvent(new MoatAdEvent(type, playhead(vastPlayer), volume));
        // After complete, skipped or stop the tracker is gone, so later events are logged and
        // dropped until a new session starts.
        if (endsAd(type)) {
            endVastAdSession();
        }
    }

    public void endVastAdSession() {
        if (vastTracker != null) {
            vastTracker.stopTracking();
            vastTracker = null;
            vastPlayer = null;
        }
    }

    /**
     * An event of the app's own player (ViewabilityTracker.dispatchEvent): event is the index of
     * the MoatAdEventType. The first event of a media object starts its tracker on the view.
     */
    public void recordCustomPlayerEvent(Object mediaObj, View adContainer, Integer event, String packageName, String adId) {
        // Looked up by the media object itself, so each player instance keeps its own session.
        ReactiveVideoTracker tracker = playerTrackers.get(mediaObj);
        if (tracker == null) {
            Map<String, String> metadata = new HashMap<>();
            metadata.put("packageName", packageName);
            metadata.put("adId", adId);
            tracker = newVideoTracker();
            playerTrackers.put(mediaObj, tracker);
            tracker.trackVideoAd(metadata, playhead(mediaObj), adContainer);
        }
        // The index is the ordinal of MoatAdEventType; an index outside its range throws
        // ArrayIndexOutOfBoundsException, and a null Integer throws on unboxing.
        MoatAdEventType type = MoatAdEventType.values()[event];
        tracker.dispatchEvent(new MoatAdEvent(type, playhead(mediaObj)));
        if (endsAd(type)) {
            // Once stopped and removed, the next event for the same media object opens a fresh
            // tracker.
            tracker.stopTracking();
            playerTrackers.remove(mediaObj);
        }
    }

    /**
     * Moves the tracking of the app's player (or else of the VAST ad) to another view.
     */
    public void changeTargetView(View view) {
        // Every live player tracker moves to the view, and the VAST tracker too when one is open.
        for (ReactiveVideoTracker tracker : playerTrackers.values()) {
            tracker.changeTargetView(view);
        }
        if (vastTracker != null) {
            vastTracker.changeTargetView(view);
        }
    }

    public void setPlayerVolume(Object mediaObj, float volume) {
        ReactiveVideoTracker tracker = playerTrackers.get(mediaObj);
        if (tracker != null) {
            // The volume is set on the tracker and also reported as a change event, so 0.5f sends
            // 0.5; media objects without a session are ignored.
            tracker.setPlayerVolume((double) volume);
            tracker.dispatchEvent(new MoatAdEvent(MoatAdEventType.AD_EVT_VOLUME_CHANGE, playhead(mediaObj), (double) volume));
        }
    }

    /**
     * MUTED reports 0, UNMUTED 1 (ViewabilityTracker.VOLUME_EVENTS).
     */
    public void setPlayerVolume(Object mediaObj, Enum volumeEvent) {
        // Any name other than MUTED counts as unmuted.
        setPlayerVolume(mediaObj, "MUTED".equals(volumeEvent.name()) ? 0f : 1f);
    }

    /**
     * The three types that close a video session, used by both the VAST path and the app-player
     * path.
     */
    private static boolean endsAd(MoatAdEventType type) {
        return type == MoatAdEventType.AD_EVT_COMPLETE || type == MoatAdEventType.AD_EVT_SKIPPED
                || type == MoatAdEventType.AD_EVT_STOPPED;
    }

    private ReactiveVideoTracker newVideoTracker() {
        ReactiveVideoTracker tracker = TrackerFactory.createReactiveVideoTracker();
        tracker.setListener(trackerListener);
        tracker.setVideoListener(videoListener);
        return tracker;
    }

    /**
     * The play head in milliseconds when the media object is a MediaPlayer, else unknown.
     */
    private static Integer playhead(Object mediaObj) {
        try {
            // getCurrentPosition throws IllegalStateException in some player states; both that and
            // an object that is not a MediaPlayer give null.
            return mediaObj instanceof MediaPlayer ? ((MediaPlayer) mediaObj).getCurrentPosition() : null;
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
