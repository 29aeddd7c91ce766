/*
 * Measures a native ad view on the one hidden web view and bridge that MoatAnalyticsImpl keeps,
 * adds the ad's ids and prepared ad unit to the base view state, and forwards user interactions
 * while tracking.
 */
package com.ixdenor.analytics.mobile.rel;

import android.util.Log;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Tracks a native ad's view. All native trackers share one hidden web view and its bridge (see
 * {@link MoatAnalyticsImpl#prepareNativeDisplayTracking(String)}).
 */
final class NativeDisplayTrackerImpl extends Tracker implements NativeDisplayTracker {

    private final Map<String, String> adIds;

    NativeDisplayTrackerImpl(View adView, Map<String, String> adIds) {
        super(adView);
        this.adIds = adIds;
    }

    @Override
    WebViewBridge openBridge() throws MoatException {
        // Returns the shared bridge, building it on the first call if prepareNativeDisplayTracking
        // has not; Tracker.startTracking only calls this while its bridge field is null.
        return ((MoatAnalyticsImpl) MoatAnalytics.getInstance()).getNativeBridge();
    }

    @Override
    JSONObject describe() throws JSONException {
        JSONObject json = super.describe();
        json.put("adIds", new JSONObject(adIds));
        json.put("adUnit", ((MoatAnalyticsImpl) MoatAnalytics.getInstance()).nativeAdUnitId);
        return json;
    }

    @Override
    public void reportUserInteractionEvent(MoatUserInteractionType eventType) {
        // Interactions before startTracking succeeds or after tracking stops are logged and
        // dropped, not queued.
        if (!isActive()) {
            Logger.log(Log.DEBUG, TAG, null, "Tracker " + id + " is not tracking: " + eventType + " dropped");
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("type", eventType.name());
            event.put("time", System.currentTimeMillis());
            bridge.dispatchEvent(id, event);
        } catch (JSONException e) {
            MoatException.log(e);
        }
    }
}
