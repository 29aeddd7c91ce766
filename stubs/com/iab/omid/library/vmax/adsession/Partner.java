// Stand-in for the IAB Open Measurement SDK, partner build "vmax" (distributed by IAB Tech Lab to
// registered partners, not served by a package registry). Only the members the SDK calls; sessions
// keep their state and the events sent to them, so that runs and tests can check them.
package com.iab.omid.library.vmax.adsession;

public final class Partner {

    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Partner name and version are required");
        }
        return new Partner(name, version);
    }

}
