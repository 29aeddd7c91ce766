package com.dorvero.android.ads.util;

/**
 * File name helpers for the media the SDK keeps on disk.
 */
public class FileUtils {

    /**
     * The extension of the last part of a path, with its dot: "/img/icon.png" gives ".png"; a
     * name without one gives "".
     */
    public static String getFileExtension(String path) {
        String name = UrlUtils.getFileName(path);
        // Only the last segment is searched, so a dot in a folder name does not count: "/a.b/c"
        // gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
