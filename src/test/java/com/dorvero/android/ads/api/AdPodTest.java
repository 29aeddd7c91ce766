/*
 * Runs ad pods end to end under Robolectric. Each test wraps a main VmaxAdView in an
 * AdPodController or an InfiniteAdPodController, and the controller fetches its ads from
 * AdServerStub. The test then moves the main looper on until a condition holds over the listener's
 * recorded events or the server's request log, and checks the order of callbacks, the tracking
 * hits and the container's children. setUp rebuilds the server, the activity and the container for
 * every test. The events and dataSources lists fill up as the test runs. Some tests read private
 * controller fields by reflection to check the state of single ad views.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.common.IVmaxAdEvents;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.util.UrlUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Ad pods as an app runs them, against the ad-server stand-in: the pod controllers request the
 * ads, and the SDK plays them in the app's container. Robolectric's system player gives every
 * media file 4 s, and the clock moves as the test plays the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPodTest {

    private AdServerStub server;
    private Activity activity;
    private FrameLayout container;
    /**
     * Listener callbacks in the order they arrived, as short strings such as "start" or "end
     * true"; the tests compare the whole list, so one extra or missing callback fails them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Each media source the shadow player was asked about, in order, so index 1 is the second ad's
     * media; tests use it to tell a streamed URL from a cached file.
     */
    private final List<DataSource> dataSources = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The provider is static and is set again for each test; it records the source and gives
        // every media file 4000 ms of duration and no preparation delay, which is why pod ads
        // report 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            dataSources.add(dataSource);
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * Every pod is built around this one view; the ad spot id picks the server's canned response,
     * and the break length goes in as the requested ad duration (0 in the infinite pod tests).
     */
    private VmaxAdView mainView(String adSpotId, int breakSeconds) {
        VmaxAdView view = new VmaxAdView(activity, adSpotId, 4);
        view.setRequestedAdDuration(breakSeconds);
        return view;
    }

    private final VmaxAdListener listener = new TestSupport.Recorder(events);

    /**
     * Fails with the event list and the full request log in the message, so a timeout shows how
     * far the pod got.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("events " + events + ", requests " + server.requests(), TestSupport.await(condition));
    }

    /**
     * Like await, but goes through TestSupport.playUntil; used where playback time has to pass
     * before the condition can hold.
     */
    private void playUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue("events " + events + ", requests " + server.requests(), TestSupport.playUntil(condition));
    }

    /**
     * Requests with a "backup" parameter are left out, so counts cover only the other requests; a
     * zoneid parameter is added after a space, e.g. "/getad.php pod-ad".
     */
    private List<String> hits(String prefix) {
        List<String> paths = new ArrayList<>();
        for (AdServerStub.Request request : server.requests(prefix)) {
            if (request.params.containsKey("backup")) {
                continue;
            }
            paths.add(request.path + (request.params.containsKey("zoneid") ? " " + request.params.get("zoneid") : ""));
        }
        return paths;
    }

    /**
     * The number of entries sets how many ads the pod requests: three entries give three
     * /getad.php requests in podOfSeveralRequestsHandsItsAdsOutInTurn.
     */
    private static ArrayList<ExtraData> podOf(int ads) {
        ArrayList<ExtraData> list = new ArrayList<>();
        for (int i = 0; i < ads; i++) {
            list.add(new ExtraData());
        }
        return list;
    }

    @Test
    public void vastSequenceInOneResponsePlaysInSequenceOrder() throws Exception {
        // One server response holds ads a, b and c, and the app's listener sees them as a single
        // ad: one received, one start, one end and one close.
        AdPodController pod = new AdPodController(activity, mainView("vast-pod", 30), listener, true, false);
        pod.setContainer(container);
        pod.cacheNextAd();
        playUntil(() -> hits("/t/pod-b-start").size() == 1);
        // While the second ad plays, the pod counter view tagged "VideoAdPodCount" reads "2 of 3".
        assertEquals("2 of 3", ((TextView) container.findViewWithTag("VideoAdPodCount")).getText().toString());
        playUntil(() -> events.contains("close"));
        List<String> starts = hits("/t/pod-");
        starts.removeIf(path -> !path.endsWith("-start"));
        assertEquals(List.of("/t/pod-a-start", "/t/pod-b-start", "/t/pod-c-start"), starts);
        // Nine tracking hits across the three ads, three of them starts; the container is left
        // empty after the close.
        assertEquals(9, hits("/t/pod-").size());
        assertEquals(List.of("received", "render", "start", "end true", "close"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void anAdOfAVastSequenceWithNoMediaThePlayerTakesIsPassedOver() throws Exception {
        AdPodController pod = new AdPodController(activity, mainView("vast-pod-nomedia", 30), listener, true, false);
        pod.setContainer(container);
        pod.cacheNextAd();
        playUntil(() -> hits("/t/k3-start").size() == 1);
        // The passed-over ad sends only its error beacon and never a start, and playback goes on
        // to the ad after it.
        assertEquals(List.of("/t/k2-error"), hits("/t/k2-"));
    }

    @Test
    public void podOfSeveralRequestsHandsItsAdsOutInTurn() throws Exception {
        AdPodController pod = new AdPodController(activity, mainView("pod-ad", 30), listener, false, true);
        List<String> podEvents = new ArrayList<>();
        IVmaxAdEvents adEvents = new IVmaxAdEvents() {
            @Override
            public void onReady(VmaxAd ad) {
                podEvents.add("ad of " + ad.getDuration() + " s");
            }

            @Override
            public void onNextAdReady() {
                podEvents.add("next");
                // Asking for the next ad from inside onNextAdReady is what moves the chain along,
                // so a working pod alternates "ad" and "next" until "all".
                pod.showNextAd(activity, this);
            }

            @Override
            public void onAllAdsConsumed() {
                podEvents.add("all");
            }
        };
        // The pod holds three ads, as MultiAdSelector2 hands its list over once it is chosen.
        pod.setAdList(podOf(3));
        pod.cacheNextAd();
        pod.onPodPrepared();
        await(() -> events.contains("ready"));
        pod.showNextAd(activity, adEvents);
        await(() -> podEvents.contains("all"));
        // Every ad reports 4 s, the shadow player's duration.
        assertEquals(List.of("ad of 4 s", "next", "ad of 4 s", "next", "ad of 4 s", "all"), podEvents);
        assertEquals(List.of("/getad.php pod-ad", "/getad.php pod-ad", "/getad.php pod-ad"), hits("/getad.php"));
    }

    @Test
    public void noFillInTheMiddleOfAPodIsSkipped() throws Exception {
        VmaxAdView main = mainView("pod-ad", 30);
        AdPodController pod = new AdPodController(activity, main, listener, true, false);
        pod.setContainer(container);
        pod.setAdList(podOf(3));
        pod.cacheNextAd();
        // The second request, made when the first ad starts, names an ad spot the stand-in answers
        // late and empty: a no fill.
        main.setAdSpotId("pod-late-no-fill");
        // The spot id stays on the late no-fill one until the first ad starts, so only the second
        // request gets it.
        playUntil(() -> events.contains("start"));
        main.setAdSpotId("pod-ad");
        playUntil(() -> events.contains("close"));
        assertEquals(List.of("/getad.php pod-ad", "/getad.php pod-late-no-fill", "/getad.php pod-ad"), hits("/getad.php"));
        // The no fill does not reach the listener, which still sees one clean pod.
        assertEquals(List.of("received", "render", "start", "end true", "close"), events);
        // The second ad's complete beacon may still be on its way when the pod closes.
        await(() -> hits("/t/pod-x-complete").size() >= 2);
        // Exactly two complete beacons, from the first and third ads; the skipped ad sends none.
        assertEquals(2, hits("/t/pod-x-complete").size());
    }

    @Test
    public void podTimeoutBeforeTheFirstAdIsReadyEndsThePodWithAnError() throws Exception {
        VmaxAdView main = mainView("slow", 30);
        AdPodController pod = new AdPodController(activity, main, listener, false, false);
        pod.setContainer(container);
        pod.cacheNextAd();
        // The pod waits 1 s for its first ad, which takes longer to come.
        main.setAdTimeout(1);
        pod.showFirstAd();
        // 1100 ms takes the clock just past the 1 s timeout.
        TestSupport.play(1100);
        assertEquals(List.of("error 1031"), events);
        // The error is the only callback, and the pod drops its ad list.
        assertNull(pod.getAdList());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void destroyingThePodDestroysTheLastAdCachedAndNotStarted() throws Exception {
        AdPodController pod = new AdPodController(activity, mainView("pod-ad", 30), listener, true, false);
        pod.setContainer(container);
        pod.setAdList(podOf(2));
        pod.cacheNextAd();
        // The private adViews list is read directly, because only the controller holds the views
        // it has cached.
        Field field = AdPodController.class.getDeclaredField("adViews");
        field.setAccessible(true);
        List<VmaxAdView> views = (List<VmaxAdView>) field.get(pod);
        // The first ad plays; the second, the last, is cached.
        playUntil(() -> views.size() == 2 && views.get(1).getAdState() == VmaxAdView.AdState.STATE_AD_READY);
        VmaxAdView cached = views.get(1);
        pod.destroyAdPod();
        // Destroying the pod resets the cached, never-started view to STATE_AD_NOT_REQUESTED.
        assertEquals(VmaxAdView.AdState.STATE_AD_NOT_REQUESTED, cached.getAdState());
    }

    @Test
    public void infinitePodKeepsRequestingAndShowingUntilItIsClosed() throws Exception {
        InfiniteAdPodController pod = new InfiniteAdPodController(activity, mainView("pod-ad", 0), listener, false, false);
        pod.setContainer(container);
        pod.loadNextAd();
        await(() -> events.contains("ready"));
        pod.showAd();
        // Three ad requests and two starts mean the third ad was requested while the second
        // played; the infinite pod does not stop on its own.
        playUntil(() -> hits("/getad.php").size() == 3 && hits("/t/pod-x-start").size() == 2);
        pod.forceCloseAdPod();
        // A forced close ends with "end false", and only the first ad, which ran to the end, sends
        // a complete beacon.
        assertEquals(List.of("ready", "render", "start", "end false", "close"), events);
        assertEquals(1, hits("/t/pod-x-complete").size());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void anAdShownFromItsReadyCallbackReleasesTheAdBeforeIt() throws Exception {
        VmaxAdView main = mainView("pod-ad", 0);
        InfiniteAdPodController pod = new InfiniteAdPodController(activity, main, listener, false, false);
        pod.setContainer(container);
        pod.loadNextAd();
        await(() -> events.contains("ready"));
        // The next ad, requested when this one starts, comes after this one ended.
        main.setAdSpotId("pod-late");
        pod.showAd();
        playUntil(() -> events.contains("start"));
        // currentAdView is read right after the first start, so it holds the first ad.
        Field field = InfiniteAdPodController.class.getDeclaredField("currentAdView");
        field.setAccessible(true);
        VmaxAdView first = (VmaxAdView) field.get(pod);
        playUntil(() -> hits("/t/pod-x-start").size() == 2);
        // Once the second ad starts, the first ad's view is reset to STATE_AD_NOT_REQUESTED.
        assertEquals(VmaxAdView.AdState.STATE_AD_NOT_REQUESTED, first.getAdState());
        pod.forceCloseAdPod();
    }

    /**
     * The media file the cache holds for the media URL, null when none.
     */
    private String cachedPath(String url) throws Exception {
        // The cache keeps a JSON record per media URL in the "VmaxMediaCachingPref" preferences;
        // its cachePath field names the file.
        String entry = activity.getSharedPreferences("VmaxMediaCachingPref", Context.MODE_PRIVATE).getString(url, null);
        return entry == null ? null : new JSONObject(entry).getString("cachePath");
    }

    /**
     * Media is downloaded on a fast network only.
     */
    private void useWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed active network is a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Starts a pod of the VAST sequence with its video cached; its first ad shows once ready.
     */
    private void startVastPodWithMediaCaching() {
        // Events are cleared so each pod's callbacks compare from empty; dataSources is cleared by
        // the caller when needed.
        events.clear();
        VmaxAdView main = mainView("vast-pod", 30);
        // Video caching is turned on for this main view only.
        main.enableMediaCaching(VmaxSdk.CacheMode.VIDEO);
        AdPodController pod = new AdPodController(activity, main, listener, true, false);
        pod.setContainer(container);
        pod.cacheNextAd();
    }

    @Test
    public void instreamControllerDownloadsThePodsMediaAndPlaysItFromTheCache() throws Exception {
        useWifi();
        startVastPodWithMediaCaching();
        playUntil(() -> events.contains("close"));
        // The first ad streams; the ads after it are downloaded while the one before plays.
        assertEquals(List.of("/media/pod-b.mp4", "/media/pod-c.mp4"), hits("/media/"));
        String media = cachedPath("https://ads-cdn.example/media/pod-b.mp4");
        // The downloaded file sits under the app's files directory, in vmax/Video.
        assertTrue(media, media.startsWith(activity.getFilesDir() + "/vmax/Video/"));
        // The second ad plays from that file, not from its URL.
        assertEquals(DataSource.toDataSource(media), dataSources.get(1));

        // The next pod plays them from the cache, without downloading them again.
        dataSources.clear();
        startVastPodWithMediaCaching();
        playUntil(() -> events.contains("close"));
        assertEquals(List.of("received", "render", "start", "end true", "close"), events);
        // Still two media requests in all, so the second pod downloaded nothing.
        assertEquals(2, hits("/media/").size());
        assertEquals(DataSource.toDataSource(media), dataSources.get(1));
    }

    @Test
    public void aDownloadThatFailsLeavesTheAdToStream() throws Exception {
        useWifi();
        startVastPodWithMediaCaching();
        // Waits until the first ad's media has been asked for, so the pod is loaded before the
        // server stops.
        await(() -> !dataSources.isEmpty());
        // The pod is loaded; the media host goes away before the downloads.
        server.stop();
        playUntil(() -> events.contains("close"));
        assertEquals(List.of("received", "render", "start", "end true", "close"), events);
        // The failed download leaves no cache entry for the second ad.
        assertNull(cachedPath("https://ads-cdn.example/media/pod-b.mp4"));
        // The second ad streams from its URL as rewritten by UrlUtils.rewriteHost.
        assertEquals(DataSource.toDataSource(UrlUtils.rewriteHost("https://ads-cdn.example/media/pod-b.mp4")), dataSources.get(1));
    }
}
