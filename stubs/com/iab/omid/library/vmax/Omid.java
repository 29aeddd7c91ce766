// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax;

import android.content.Context;

public final class Omid {

    private static final String VERSION = "1.2.0";
    private static boolean activated = false;

    private Omid() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * An API version is compatible when its major version is this build's.
     */
    public static boolean isCompatibleWithOmidApiVersion(String apiVersion) {
        if (apiVersion == null) {
            return false;
        }
        return apiVersion.split("\\.")[0].equals(VERSION.split("\\.")[0]);
    }

    public static boolean activateWithOmidApiVersion(String apiVersion, Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }
        if (isCompatibleWithOmidApiVersion(apiVersion)) {
            activated = true;
        }
        return activated;
    }

    public static boolean isActive() {
        return activated;
    }
}
