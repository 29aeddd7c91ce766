// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;


public interface NativeImageDownloadListener {
    void onTaskDone();
    void onTaskError();
}
