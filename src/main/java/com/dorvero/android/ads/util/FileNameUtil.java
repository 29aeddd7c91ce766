package com.dorvero.android.ads.util;

import android.net.Uri;

/**
 * File names taken from URLs.
 */
public class FileNameUtil {

    /**
     * The last segment of the URL's path, query left out (https://host/img/a.png?x=1 gives
     * a.png); null when the URL has no path.
     */
    public static String fromUrl(String url) {
        // A null URL throws.
        return Uri.parse(url).getLastPathSegment();
    }
}
