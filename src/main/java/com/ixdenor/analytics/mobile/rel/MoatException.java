package com.ixdenor.analytics.mobile.rel;

import android.util.Log;

/**
 * The library's own error, thrown where tracking cannot go on (a web view gone or without
 * javascript). Its static methods write any exception to the log: log for one the library
 * recovers from, report for one that stops a tracker or a bridge.
 */
class MoatException extends Exception {

    private static final String TAG = "MoatException";

    MoatException(String message) {
        super(message);
    }

    static void log(Exception e) {
        // Debug level, so it is written only when logging is enabled.
        Logger.log(Log.DEBUG, TAG, null, Log.getStackTraceString(e));
    }

    static void report(Exception e) {
        // Error level, so it is always written.
        Logger.log(Log.ERROR, TAG, null, Log.getStackTraceString(e));
    }
}
