// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax.adsession.video;

import com.iab.omid.library.vmax.adsession.AdSession;

/**
 * Video events of a session whose video events are owned natively. Created before the session
 * starts; every event is recorded on the session.
 */
public final class VideoEvents {

    private final AdSession adSession;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        adSession.checkVideoEventsCanBeCreated();
        return new VideoEvents(adSession);
    }

    private void record(String event) {
        adSession.recordEvent(event);
    }

    public void loaded(VastProperties vastProperties) {
        record("loaded " + vastProperties);
    }

    /**
     * This takes any values; the SDK throws on a duration of 0 or less or a volume outside 0 to 1.
     */
    public void start(float duration, float volume) {
        record("start " + duration + " " + volume);
    }

    public void firstQuartile() {
        record("firstQuartile");
    }

    public void midpoint() {
        record("midpoint");
    }

    public void thirdQuartile() {
        record("thirdQuartile");
    }

    public void complete() {
        record("complete");
    }

    public void pause() {
        record("pause");
    }

    public void resume() {
        record("resume");
    }

    public void skipped() {
        record("skipped");
    }

    public void volumeChange(float volume) {
        record("volumeChange " + volume);
    }

    public void playerStateChange(PlayerState playerState) {
        record("playerStateChange " + playerState);
    }

    public void adUserInteraction(InteractionType interactionType) {
        record("adUserInteraction " + interactionType);
    }
}
