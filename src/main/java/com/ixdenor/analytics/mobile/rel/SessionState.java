package com.ixdenor.analytics.mobile.rel;

/**
 * The state of the library's tracking session in this process. Bridges stop sending updates once
 * it has ended.
 */
final class SessionState {

    /**
     * Each start moves the state from IDLE or back to ACTIVE, or to ENDED when it throws.
     */
    enum State {
        /** The library has not been started yet. */
        IDLE,
        /** Started: trackers may run. */
        ACTIVE,
        /** The start failed: tracking is off for the rest of the process. */
        ENDED
    }

    private static final SessionState instance = new SessionState();

    /**
     * Written by start and read by bridges on other threads.
     */
    volatile State state = State.IDLE;

    private SessionState() {
    }

    static SessionState getInstance() {
        return instance;
    }
}
