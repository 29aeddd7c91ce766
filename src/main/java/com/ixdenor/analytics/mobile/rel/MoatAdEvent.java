package com.ixdenor.analytics.mobile.rel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playback event of a video ad, for {@link ReactiveVideoTracker#dispatchEvent(MoatAdEvent)}.
 */
public class MoatAdEvent {

    public final MoatAdEventType eventType;

    /**
     * The play head in milliseconds, or null when not known.
     */
    public final Integer adPlayhead;

    /**
     * The player's volume with this event, or null to keep the one last set on the tracker.
     */
    public final Double adVolume;

    /**
     * The time the event was built, not the time it was dispatched.
     */
    final long timeStamp = System.currentTimeMillis();

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this(eventType, adPlayhead, null);
    }

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead, Double adVolume) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
        this.adVolume = adVolume;
    }

    JSONObject toJson(Double playerVolume) throws JSONException {
        JSONObject json = new JSONObject();
        // The constant's name is what the script receives.
        json.put("type", eventType.name());
        // org.json drops a key put with null, so an unknown playhead sends no "playhead".
        json.put("playhead", adPlayhead);
        // The event's own volume wins. Otherwise the tracker's is used, and with neither the key
        // is left out.
        json.put("volume", adVolume != null ? adVolume : playerVolume);
        json.put("time", timeStamp);
        return json;
    }
}
