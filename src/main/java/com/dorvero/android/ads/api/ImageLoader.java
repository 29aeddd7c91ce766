// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.api;

import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class ImageLoader {
    public ImageLoader(HashSet<NativeImageDownload> a0, Context a1) { /* SKELETON */ }
    public ImageLoader(Set<NativeImageDownload> a0, Context a1) { /* SKELETON */ }
    public void execute() { /* SKELETON */ }
    public void setNativeImageDownloadListener(NativeImageDownloadListener a0) { /* SKELETON */ }
}
