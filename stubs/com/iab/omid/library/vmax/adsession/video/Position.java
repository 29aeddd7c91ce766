// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax.adsession.video;

/**
 * Only STANDALONE here; the SDK also has PREROLL, MIDROLL and POSTROLL.
 */
public enum Position {
    STANDALONE
}
