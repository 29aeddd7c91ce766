package com.dorvero.android.ads.api;

/**
 * Told by ImageLoader once every image of a set is in its view, or that one of them failed.
 */
public interface NativeImageDownloadListener {
    /**
     * Exactly one of the two methods is called per ImageLoader.execute, after every image has been
     * tried.
     */
    void onTaskDone();

    void onTaskError();
}
