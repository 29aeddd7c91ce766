package com.dorvero.android.ads.common;

/**
 * Gives the packager of each part of the data that apps carrying the SDK broadcast to each other.
 */
public class DataPackagerRegistry {

    /**
     * The packager of the "user" or the "ad" part; null for any other name.
     */
    public DataPackager getDataPackager(String name) {
        // A new packager is returned on each call; none is cached.
        if ("user".equals(name) || "ad".equals(name)) {
            return new DataPackager(name);
        }
        return null;
    }
}
