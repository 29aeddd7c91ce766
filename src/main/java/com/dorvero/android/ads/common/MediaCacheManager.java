// SKELETON: compile-only placeholder generated from gaps.md; replace with the real class.
package com.dorvero.android.ads.common;

import android.content.Context;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.util.BackgroundTask;
import java.io.File;

public class MediaCacheManager {
    public static boolean clearAudioCache(Context a0) { /* SKELETON */ return false; }
    public static void clearCache(int a0) { /* SKELETON */ }
    public static boolean clearImageCache(Context a0) { /* SKELETON */ return false; }
    public static boolean clearVideoCache(Context a0) { /* SKELETON */ return false; }
    public static void ensureSpace(int a0, File a1) { /* SKELETON */ }
    public static void linkMediaToAdView(VmaxAdView a0, String a1) { /* SKELETON */ }
    public static void registerAdMedia(VmaxAdView a0, String a1) { /* SKELETON */ }
    public static void removeCachedMedia(String a0) { /* SKELETON */ }
    public static void removeFromCache(String a0) { /* SKELETON */ }
    public static void updateLastUsed(String a0) { /* SKELETON */ }
    public static class DownloadResult {
        public String adId; // SKELETON
        public String cachePath; // SKELETON
        public long expiry; // SKELETON
        public String key; // SKELETON
    }
    public class MediaDownloadTask extends BackgroundTask<String, Void, MediaCacheManager.DownloadResult> {
        public MediaDownloadTask(Context context, String mediaType, String adId) { /* SKELETON */ }
        protected DownloadResult doInBackground(String... urls) { /* SKELETON */ return null; }
    }
}
