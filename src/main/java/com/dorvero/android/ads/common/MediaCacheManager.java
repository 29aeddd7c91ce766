package com.dorvero.android.ads.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.BackgroundTask;
import com.dorvero.android.ads.util.FileUtils;
import com.dorvero.android.ads.util.UrlUtils;
import com.dorvero.android.ads.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The ads' downloaded media (video, audio, images), kept in the app's files folder under
 * vmax/&lt;Video|Audio|Image&gt;, with one entry per media URL (its query left out) in the
 * "VmaxMediaCachingPref" preferences: cachePath, mediaExpiry, adId and lastUsedOn. The players and
 * the native asset cacher look the entries up to reuse the files; this class downloads the media,
 * makes room for it and clears it.
 */
public class MediaCacheManager {

    private static final String PREFS_NAME = "VmaxMediaCachingPref";

    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    /**
     * Media kept one day when the server sends no Cache-Control header.
     */
    private static final long DEFAULT_MEDIA_AGE_MILLIS = 24 * HOUR_MILLIS;

    /**
     * A max-age too long for a long makes parseLong throw. The download task catches this and
     * returns null.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

    /**
     * The media keys each live ad view shows; they are not evicted to make room.
     */
    private static final Map<VmaxAdView, Set<String>> linkedMedia = new WeakHashMap<>();

    /**
     * Kept in memory only, so the first ensureSpace in a new process always runs the clean-up.
     */
    private static long lastCleanupTime = 0;

    /**
     * A downloaded media file: its cache entry key (the URL without its query), path, ad id, and
     * how long it may be kept, in milliseconds from now.
     */
    public static class DownloadResult {
        public String adId;
        public String cachePath;
        public long expiry;
        public String key;
    }

    /**
     * Downloads the media URL given to execute into the folder of its media type ("Video",
     * "Audio", "Image"). The result is null when the server forbids caching, the media is larger
     * than THRESHOLD_CACHE_SIZE megabytes, or the download fails. The caller stores the entry.
     */
    public class MediaDownloadTask extends BackgroundTask<String, Void, DownloadResult> {

        private final Context context;
        private final String mediaType;
        private final String adId;

        public MediaDownloadTask(Context context, String mediaType, String adId) {
            this.context = context;
            this.mediaType = mediaType;
            this.adId = adId;
        }

        @Override
        protected DownloadResult doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                String url = urls[0];
                String key = url.contains("?") ? url.substring(0, url.indexOf("?")) : url;
                // Only the download uses the rewritten host; the key keeps the URL as given.
                connection = (HttpURLConnection) new URL(UrlUtils.rewriteHost(url)).openConnection();
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                // Redirects are followed, so this is the status of the last hop. Anything but 200,
                // including 206, is not cached.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                long mediaAge = getMediaAge(connection.getHeaderField("Cache-Control"));
                // -1 when the server sends no length. That passes the size check, and ensureSpace
                // counts it as 0.
                int size = connection.getContentLength();
                // A max-age of 0 also lands here. Media larger than the whole cache limit is
                // refused before any space is freed.
                if (mediaAge == 0 || size > VmaxSdk.THRESHOLD_CACHE_SIZE * 1024 * 1024) {
                    Utility.showErrorLog("vmax_cache", "Media is not cacheable: " + key);
                    return null;
                }
                File cacheDir = new File(context.getFilesDir(), "vmax");
                File mediaDir = new File(cacheDir, mediaType);
                mediaDir.mkdirs();
                // Room is made before the file is written, so the new media counts against the
                // limit.
                ensureSpace(size, cacheDir);
                // The name is the SHA-1 of the key plus the key path's extension, so the same key
                // always rewrites the same file.
                File mediaFile = new File(mediaDir, Utility.convertToSHA1(key) + FileUtils.getFileExtension(new URL(key).getPath()));
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(mediaFile);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
                Utility.showDebugLog("vmax_cache", mediaType + " cached at : " + mediaFile.getAbsolutePath());
                DownloadResult result = new DownloadResult();
                result.adId = adId;
                result.cachePath = mediaFile.getAbsolutePath();
                // This is a duration. ensureSpace compares the stored mediaExpiry with the clock
                // as a point in time.
                result.expiry = mediaAge;
                result.key = key;
                return result;
            } catch (Exception e) {
                Utility.showErrorLog("vmax_cache", "Media download failed: " + e);
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * How long media may be kept by its Cache-Control header: 0 for no-cache, no-store and the
     * revalidate directives, max-age in milliseconds, one day without the header.
     */
    private static long getMediaAge(String cacheControl) {
        if (cacheControl == null) {
            return DEFAULT_MEDIA_AGE_MILLIS;
        }
        // "revalidate" matches both must-revalidate and proxy-revalidate.
        if (cacheControl.contains("no-cache") || cacheControl.contains("no-store") || cacheControl.contains("revalidate")) {
            return 0;
        }
        Matcher matcher = MAX_AGE.matcher(cacheControl);
        // For example, "max-age=3600" gives 3,600,000 ms (one hour). A header without max-age gets
        // the one-day default.
        return matcher.find() ? Long.parseLong(matcher.group(1)) * 1000 : DEFAULT_MEDIA_AGE_MILLIS;
    }

    private static SharedPreferences getPreferences() {
        Context context = VmaxSdk.getInstance().getApplicationContext();
        // With no context, every caller returns without touching the cache.
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes room for new media of the given size in bytes (-1 when unknown) in the cache folder.
     * At most once every CLEANUP_INTERVAL_HRS it drops the media that has expired or has not been
     * used for MEDIA_ACCESS_INTERVAL_HRS; then, while the folder and the new media would pass
     * THRESHOLD_CACHE_SIZE megabytes, it drops the least recently used media. Media that a live
     * ad view shows stays.
     */
    public static synchronized void ensureSpace(int size, File cacheDir) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // With an interval of 24 hours, only the first call in each 24 hours drops stale media.
        // Later calls only enforce the size limit.
        boolean cleanup = now - lastCleanupTime >= VmaxSdk.CLEANUP_INTERVAL_HRS * HOUR_MILLIS;
        if (cleanup) {
            lastCleanupTime = now;
        }
        List<JSONObject> entries = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                // Values that are not JSON objects are skipped. "key" is added to this copy only,
                // not stored.
                entries.add(new JSONObject(entry.getValue().toString()).put("key", entry.getKey()));
            } catch (Exception e) {
            }
        }
        Collections.sort(entries, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Oldest first. An entry with no lastUsedOn counts as 0 and is the first to go.
                return Long.compare(a.optLong("lastUsedOn"), b.optLong("lastUsedOn"));
            }
        });
        Set<String> inUse = new HashSet<>();
        for (Set<String> keys : linkedMedia.values()) {
            inUse.addAll(keys);
        }
        // A size of -1 (unknown) adds nothing.
        long used = getFolderSize(cacheDir) + Math.max(size, 0);
        long limit = VmaxSdk.THRESHOLD_CACHE_SIZE * 1024L * 1024L;
        for (JSONObject entry : entries) {
            // An entry with no mediaExpiry reads as 0, so a clean-up always drops it.
            boolean stale = cleanup && (entry.optLong("mediaExpiry") <= now
                    || now - entry.optLong("lastUsedOn") >= VmaxSdk.MEDIA_ACCESS_INTERVAL_HRS * HOUR_MILLIS);
            // Media that is in use is never removed. The loop can therefore end with the folder
            // still over the limit.
            if ((stale || used > limit) && !inUse.contains(entry.optString("key"))) {
                // A file that is already missing has length 0, so its entry is removed without
                // freeing space.
                used -= new File(entry.optString("cachePath")).length();
                removeEntry(preferences, entry.optString("key"), entry.optString("cachePath"));
            }
        }
    }

    private static long getFolderSize(File folder) {
        long size = 0;
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getFolderSize(child) : child.length();
            }
        }
        return size;
    }

    private static void removeEntry(SharedPreferences preferences, String key, String cachePath) {
        new File(cachePath).delete();
        preferences.edit().remove(key).commit();
        Utility.showDebugLog("vmax_cache", "Removed cached media: " + key);
    }

    /**
     * Marks the media as used now, so that it is the last to be evicted.
     */
    public static synchronized void updateLastUsed(String key) {
        SharedPreferences preferences = getPreferences();
        // Only existing entries are touched; an unknown key creates nothing.
        if (preferences == null || !preferences.contains(key)) {
            return;
        }
        try {
            // An entry that is not valid JSON is left as it is.
            JSONObject entry = new JSONObject(preferences.getString(key, null));
            entry.put("lastUsedOn", System.currentTimeMillis());
            preferences.edit().putString(key, entry.toString()).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Records that the ad view shows the media, which keeps it from eviction while the view lives.
     */
    public static synchronized void linkMediaToAdView(VmaxAdView adView, String key) {
        if (adView == null || key == null) {
            return;
        }
        Set<String> keys = linkedMedia.get(adView);
        if (keys == null) {
            keys = new HashSet<>();
            linkedMedia.put(adView, keys);
        }
        // A set, so linking the same media twice has no extra effect.
        keys.add(key);
    }

    /**
     * The same as linkMediaToAdView.
     */
    public static void registerAdMedia(VmaxAdView adView, String key) {
        linkMediaToAdView(adView, key);
    }

    /**
     * Deletes the media of the ad (all entries stored with its ad id) and their files.
     */
    public static synchronized void removeCachedMedia(String adId) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null || adId == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                JSONObject data = new JSONObject(entry.getValue().toString());
                if (adId.equals(data.optString("adId"))) {
                    removeEntry(preferences, entry.getKey(), data.optString("cachePath"));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The same as removeCachedMedia.
     */
    public static void removeFromCache(String adId) {
        removeCachedMedia(adId);
    }

    /**
     * Clears the media of a VmaxSdk.CacheMode value: VIDEO, IMAGE, AUDIO, or ALL of them.
     */
    public static void clearCache(int cacheMode) {
        Context context = VmaxSdk.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        // A mode that matches none of the values clears nothing.
        boolean all = cacheMode == VmaxSdk.CacheMode.ALL.getCacheMode();
        if (all || cacheMode == VmaxSdk.CacheMode.VIDEO.getCacheMode()) {
            clearVideoCache(context);
        }
        if (all || cacheMode == VmaxSdk.CacheMode.IMAGE.getCacheMode()) {
            clearImageCache(context);
        }
        if (all || cacheMode == VmaxSdk.CacheMode.AUDIO.getCacheMode()) {
            clearAudioCache(context);
        }
    }

    public static boolean clearVideoCache(Context context) {
        return clearMedia(context, "Video");
    }

    public static boolean clearAudioCache(Context context) {
        return clearMedia(context, "Audio");
    }

    public static boolean clearImageCache(Context context) {
        return clearMedia(context, "Image");
    }

    /**
     * Deletes the folder of the media type and its entries; true when the folder is gone.
     */
    private static synchronized boolean clearMedia(Context context, String mediaType) {
        File mediaDir = new File(new File(context.getFilesDir(), "vmax"), mediaType);
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                String cachePath = new JSONObject(entry.getValue().toString()).optString("cachePath");
                // The separator keeps a folder such as "VideoX" from matching "Video". Entries go
                // before the folder is deleted.
                if (cachePath.startsWith(mediaDir.getAbsolutePath() + File.separator)) {
                    editor.remove(entry.getKey());
                }
            } catch (Exception e) {
            }
        }
        editor.commit();
        Utility.removeDirectory(mediaDir);
        Utility.showDebugLog("vmax_cache", mediaType + " cache cleared");
        // True only if the folder no longer exists, whether or not any entries were removed.
        return !mediaDir.exists();
    }
}
