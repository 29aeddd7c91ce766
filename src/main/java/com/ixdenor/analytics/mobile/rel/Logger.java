package com.ixdenor.analytics.mobile.rel;

import android.util.Log;

/**
 * Writes the library's log lines. Errors are always written; the other levels only once logging
 * is enabled through {@link MoatOptions#loggingEnabled}.
 */
final class Logger {

    /**
     * Set by start on any thread, so volatile.
     */
    static volatile boolean enabled = false;

    private Logger() {
    }

    /**
     * @param priority an android.util.Log priority (3 debug ... 6 error).
     * @param bridge the bridge the line is about, or null.
     */
    static void log(int priority, String tag, WebViewBridge bridge, String message) {
        // Error and above are written even when logging is off.
        if (!enabled && priority < Log.ERROR) {
            return;
        }
        // The bridge's identity hash in hex tags its lines, e.g. "[1b6d3586] Started", without
        // calling the bridge's own methods.
        Log.println(priority, tag, bridge == null ? message
                : "[" + Integer.toHexString(System.identityHashCode(bridge)) + "] " + message);
    }

    static void debug(String tag, WebViewBridge bridge, String message) {
        log(Log.DEBUG, tag, bridge, message);
    }

    static void error(String tag, WebViewBridge bridge, String message, Exception e) {
        log(Log.ERROR, tag, bridge, message + "\n" + Log.getStackTraceString(e));
    }
}
