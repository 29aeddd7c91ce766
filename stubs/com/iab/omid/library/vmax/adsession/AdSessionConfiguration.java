// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax.adsession;

public final class AdSessionConfiguration {

    final Owner impressionOwner;
    final Owner videoEventsOwner;
    final boolean isolateVerificationScripts;

    private AdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        this.impressionOwner = impressionOwner;
        this.videoEventsOwner = videoEventsOwner;
        this.isolateVerificationScripts = isolateVerificationScripts;
    }

    /**
     * @param videoEventsOwner null for a session without video events.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner videoEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null) {
            throw new IllegalArgumentException("Impression owner is required");
        }
        return new AdSessionConfiguration(impressionOwner, videoEventsOwner, isolateVerificationScripts);
    }
}
