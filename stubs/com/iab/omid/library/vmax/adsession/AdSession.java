// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax.adsession;

import android.view.View;

import com.iab.omid.library.vmax.Omid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class AdSession {

    private static final List<AdSession> sessions = new ArrayList<>();

    private final String adSessionId = UUID.randomUUID().toString();
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private View adView;
    private final List<View> friendlyObstructions = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private boolean started = false;
    private boolean finished = false;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        AdSession session = new AdSession(configuration, context);
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    public void registerAdView(View adView) {
        if (!finished) {
            this.adView = adView;
        }
    }

    public void addFriendlyObstruction(View view) {
        if (view == null) {
            throw new IllegalArgumentException("Friendly obstruction is null");
        }
        if (!finished && !friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    /**
     * How the event classes record on their session: only a started session that has not
     * finished takes events.
     */
    public void recordEvent(String event) {
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        events.add(event);
    }

    /**
     * Video events need natively owned video events and are created before the session starts.
     */
    public void checkVideoEventsCanBeCreated() {
        if (configuration.videoEventsOwner != Owner.NATIVE) {
            throw new IllegalStateException("Video events are not owned natively");
        }
        if (started) {
            throw new IllegalStateException("AdSession is started");
        }
    }

    // The state a run or a test checks.

    /**
     * Every session created in this process, oldest first.
     */
    public static List<AdSession> getSessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions);
        }
    }

    public AdSessionContext getAdSessionContext() {
        return context;
    }

    public View getAdView() {
        return adView;
    }

    public List<View> getFriendlyObstructions() {
        return Collections.unmodifiableList(friendlyObstructions);
    }

    public boolean isActive() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public List<String> getEvents() {
        return Collections.unmodifiableList(events);
    }
}
