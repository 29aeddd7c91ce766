package com.ixdenor.analytics.mobile.rel;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the bridges that still wait for their page and the trackers that run, so that neither is
 * collected while it works (a bridge disposes itself when it is finalized, and holds its trackers
 * only weakly). A tracker that a bridge hands back has lost its bridge and is stopped.
 */
final class Dispatcher {

    private static final Dispatcher instance = new Dispatcher();

    /**
     * These strong references are what keep bridges and trackers from being collected while they
     * work.
     */
    private final Set<WebViewBridge> bridges = new HashSet<>();
    private final Set<Tracker> trackers = new HashSet<>();

    private Dispatcher() {
    }

    static Dispatcher getInstance() {
        return instance;
    }

    void register(Context context, WebViewBridge bridge) {
        bridges.add(bridge);
    }

    void unregister(WebViewBridge bridge) {
        bridges.remove(bridge);
    }

    /**
     * A tracker that has started on its bridge.
     */
    void register(Context context, Tracker tracker) {
        trackers.add(tracker);
    }

    /**
     * A tracker handed back by its bridge, which let go of it.
     */
    void unregister(Tracker tracker) {
        // remove is true only for a tracker still held. onBridgeDisposed therefore runs once per
        // registration, and unknown trackers are ignored.
        if (trackers.remove(tracker)) {
            tracker.onBridgeDisposed();
        }
    }
}
