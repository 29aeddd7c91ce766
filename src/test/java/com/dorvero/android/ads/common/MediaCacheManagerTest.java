/*
 * Tests the ads' media cache, kept as files under filesDir/vmax/<type>/ with one JSON entry per
 * media URL in VmaxMediaCachingPref. Each entry holds cachePath, adId, mediaExpiry and lastUsedOn.
 * store() writes both the file and its entry. The first test downloads a video through
 * MediaDownloadTask, clears it by type, and removes an image by ad id. The second lowers
 * THRESHOLD_CACHE_SIZE and checks which entries ensureSpace evicts.
 */
package com.dorvero.android.ads.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.util.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ads' cached media: download, clearing by type and by ad, and making room.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheManagerTest {

    private AdServerStub server;
    private Activity activity;
    private VmaxAdView adView;
    private SharedPreferences entries;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The advertising id is set before the view is constructed, as in the other tests that
        // build a VmaxAdView.
        VmaxAdView.mAdvertisingId = "adv-1";
        adView = new VmaxAdView(activity, "vast", 1);
        entries = activity.getSharedPreferences("VmaxMediaCachingPref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * A media file of the given size and its entry, as the players store them.
     */
    private File store(String type, String key, String adId, int size, long lastUsedOn) throws Exception {
        File file = new File(activity.getFilesDir(), "vmax/" + type + "/" + adId + ".bin");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // The expiry is set one minute ahead so the entry stays valid for the test. lastUsedOn is
        // the caller's value, which the eviction test relies on.
        entries.edit().putString(key, new JSONObject().put("cachePath", file.getAbsolutePath()).put("adId", adId)
                .put("mediaExpiry", System.currentTimeMillis() + 60000).put("lastUsedOn", lastUsedOn).toString()).commit();
        return file;
    }

    @Test
    public void downloadedVideoIsClearedByTypeAndImagesByAd() throws Exception {
        AtomicReference<MediaCacheManager.DownloadResult> done = new AtomicReference<>();
        // The task is an inner class, so it is created through a MediaCacheManager instance.
        // onPostExecute is overridden to capture the result for the test thread.
        new MediaCacheManager().new MediaDownloadTask(activity, "Video", "ad-1") {
            @Override
            protected void onPostExecute(MediaCacheManager.DownloadResult result) {
                done.set(result);
            }
        }.executeOnExecutor(BackgroundTask.EXECUTOR, "https://ads-cdn.example/media/clip.mp4?ccb=1");
        assertTrue(TestSupport.await(() -> done.get() != null));
        MediaCacheManager.DownloadResult result = done.get();
        // The URL was requested with "?ccb=1", but the key has no query string, so the same media
        // under different query strings maps to one key.
        assertEquals("https://ads-cdn.example/media/clip.mp4", result.key);
        assertEquals("ad-1", result.adId);
        // The expiry is a 24-hour duration (86,400,000 ms), not a point in time.
        assertEquals(24 * 60 * 60 * 1000L, result.expiry);
        File video = new File(result.cachePath);
        assertEquals(new File(activity.getFilesDir(), "vmax/Video"), video.getParentFile());
        assertEquals("stand-in media bytes\n", new String(Files.readAllBytes(video.toPath())));
        // The test writes the entry for the downloaded file itself, which gives clearCachedMedia a
        // key to remove.
        entries.edit().putString(result.key, new JSONObject().put("cachePath", result.cachePath).put("adId", "ad-1").toString()).commit();
        File image = store("Image", "https://ads-cdn.example/icon.png", "ad-2", 10, 0);

        // Clearing VIDEO removes the video file and its entry but leaves the image under
        // vmax/Image.
        assertTrue(VmaxSdk.getInstance().clearCachedMedia(activity, VmaxSdk.MediaType.VIDEO));
        assertFalse(video.exists());
        assertFalse(entries.contains(result.key));
        assertTrue(image.exists());

        // Removal by ad id deletes ad-2's file and entry, which leaves the preferences empty.
        MediaCacheManager.removeFromCache("ad-2");
        assertFalse(image.exists());
        assertTrue(entries.getAll().isEmpty());
    }

    @Test
    public void makingRoomEvictsTheLeastRecentlyUsedMediaNoViewShows() throws Exception {
        int threshold = VmaxSdk.THRESHOLD_CACHE_SIZE;
        // The static threshold is lowered so the three small files are over it. The finally block
        // restores it for other tests.
        VmaxSdk.THRESHOLD_CACHE_SIZE = 1;
        try {
            long now = System.currentTimeMillis();
            // Before the updates, lastUsedOn orders a (now-3000) before c (now-2000) before b
            // (now-1000). Linking a to the view and refreshing c leaves b as the least recently
            // used unlinked entry.
            File shown = store("Video", "https://ads-cdn.example/a.mp4", "a", 300 * 1024, now - 3000);
            File old = store("Video", "https://ads-cdn.example/b.mp4", "b", 300 * 1024, now - 1000);
            File recent = store("Video", "https://ads-cdn.example/c.mp4", "c", 300 * 1024, now - 2000);
            MediaCacheManager.linkMediaToAdView(adView, "https://ads-cdn.example/a.mp4");
            MediaCacheManager.updateLastUsed("https://ads-cdn.example/c.mp4");

            // The test expects only b's file and entry to go. a survives though oldest, because a
            // view shows it, and c survives because it was just used.
            MediaCacheManager.ensureSpace(300 * 1024, new File(activity.getFilesDir(), "vmax"));
            assertTrue(shown.exists());
            assertFalse(old.exists());
            assertFalse(entries.contains("https://ads-cdn.example/b.mp4"));
            assertTrue(recent.exists());
        } finally {
            VmaxSdk.THRESHOLD_CACHE_SIZE = threshold;
        }
    }
}
