/*
 * Checks a VAST ad that the server lets the app extract and play in its own player. Each test
 * starts a fresh test server and caches the "vast-extract" spot in setUp, so every test begins
 * with a parsed VAST response held by the view. Tracking is judged only by the requests the server
 * recorded: hit reports whether every given beacon path under /x/ was requested, and await retries
 * that check until it holds. The shared player array is what the bridge reads as playback position
 * and duration, and tests move the position forward to cross each quartile mark.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.common.VmaxTracker;
import com.dorvero.android.ads.common.vast.VastParser;
import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;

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

/**
 * A VAST ad the server lets the app extract, played by the app's own player: its data through
 * VmaxAd, its tracking through VmaxTracker and through VastAdEventTracker, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VmaxAdTest {

    private AdServerStub server;
    private Activity activity;
    private VmaxAdView adView;
    /**
     * Callback names from the ad view, in arrival order; several tests assert the exact list, so
     * order and count both matter.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Index 0 is the current position and index 1 the duration the bridge reads; with 8000 the
     * quartile marks fall at 2000, 4000 and 6000.
     */
    private final int[] player = {0, 8000};

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view's callbacks are written into events, and cacheAd fetches and parses the VAST
        // response for this spot.
        adView = TestSupport.adView(activity, "vast-extract", 1, events);
        adView.cacheAd();
        // Tests build VmaxAd from getVastDto, so setUp blocks until the view reports ready and the
        // response is parsed.
        TestSupport.await(events, "ready");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * On failure the message lists the events and every recorded request, which shows which beacon
     * never arrived.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("events " + events + ", requests " + server.requests(), TestSupport.await(condition));
    }

    /**
     * Returns false at the first path with no recorded request; with no paths given it returns
     * true.
     */
    private boolean hit(String... paths) {
        for (String path : paths) {
            if (server.requests("/x/" + path).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void givesTheAdsDataAndFiresItsTrackingFromTheAppsPlayer() throws Exception {
        // VmaxAd wraps the same view, and setVastDto hands it the response parsed in setUp.
        VmaxAd ad = new VmaxAd(activity, adView, false);
        ad.setVastDto(adView.getVastDto());
        // The metadata holds an "ads" array; each item has a "meta" object and a "trackingEvents"
        // object mapping an event name to a list of URLs.
        JSONObject item = ad.getMetaData().getJSONArray("ads").getJSONObject(0);
        assertEquals("extract-1", item.getJSONObject("meta").getString("id"));
        assertEquals("Video for the app's player", item.getJSONObject("meta").getString("title"));
        assertEquals("3", item.getJSONObject("meta").getString("skipOffset"));
        assertEquals("https://ads-cdn.example/x/midpoint", item.getJSONObject("trackingEvents").getJSONArray("midpoint").get(0));
        assertEquals("https://ads-cdn.example/media/extract.mp4", ad.getUrl());
        assertEquals(10, ad.getDuration());
        assertEquals("https://ads-cdn.example/vast/extract.xml", adView.getVastUrl());

        // Each tracker call should fire its own beacon; the await below only checks that every
        // path was hit, not the order of the hits.
        VmaxTracker tracker = ad.getVmaxTracker();
        tracker.onImpression();
        tracker.onStart();
        tracker.onFirstQ();
        tracker.onMidpoint();
        tracker.onThirdQ();
        tracker.onPause();
        tracker.onResume();
        tracker.onMute();
        tracker.onUnmute();
        tracker.onSkip();
        tracker.onComplete();
        tracker.onClick();
        await(() -> hit("impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume",
                "mute", "unmute", "skip", "complete", "click"));
        // Besides its beacon, onClick opens the landing page, which Robolectric records as the
        // next started activity.
        assertEquals("https://ads-cdn.example/x/landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aWrappersBeaconsTakeTheCreativeIdForAPlaceholderWithBrackets() throws Exception {
        // A wrapper response is parsed straight from inline XML; its beacon URLs hold the [cb]
        // placeholder.
        VastAdController wrapper = new VastAdController();
        wrapper.onParseComplete(new VastParser().parse("<VAST version=\"3.0\"><Ad id=\"w\"><InLine>"
                + "<Impression>https://ads-cdn.example/x/w-[cb]/impression</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents><Tracking event=\"start\">https://ads-cdn.example/x/w-[cb]/start</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>"), null);
        // The wrapper controller is passed with "[cb]" and creative id "c1", so its beacons must
        // go out as w-c1/impression and w-c1/start.
        VmaxTracker tracker = new VmaxTracker(activity, new VastAdController(), wrapper, adView, null, false, "[cb]", "c1");
        tracker.onImpression();
        tracker.onStart();
        await(() -> hit("w-c1/impression", "w-c1/start"));
    }

    /**
     * The music stream volume is set before the bridge is built; a zero volume disables tracking,
     * as the zero-volume test shows.
     */
    private VastAdEventTracker appPlayerBridge(int mediaVolume) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
        VastAdEventTracker bridge = new VastAdEventTracker(activity, adView, "vast-extract", adView.getHash(), 0);
        bridge.setTrackingEventInterface(new VmaxTrackingEventInterface() {
            @Override
            public int getAdCurrentPosition() {
                return player[0];
            }

            @Override
            public int getAdDuration() {
                return player[1];
            }
        });
        return bridge;
    }

    @Test
    public void forwardsTheAppPlayersEventsToTheAdsTracking() throws Exception {
        VastAdEventTracker bridge = appPlayerBridge(5);
        // Starting the ad through the bridge moves the view to render and start right away, before
        // any beacon is awaited.
        bridge.onAdStart();
        assertEquals(List.of("received", "ready", "render", "start"), events);
        // 2500 is past the first mark (8000 / 4 = 2000), so impression, start and firstQuartile
        // should all be sent.
        player[0] = 2500;
        await(() -> hit("impression", "start", "firstQuartile"));
        player[0] = 4500;
        await(() -> hit("midpoint"));
        player[0] = 6500;
        await(() -> hit("thirdQuartile"));
        // onAdEnd runs twice, yet the asserts below expect a single "end true", one close and one
        // complete beacon.
        bridge.onAdEnd();
        bridge.onAdEnd();
        await(() -> hit("complete", "close") && events.contains("close"));
        assertEquals(List.of("received", "ready", "render", "start", "end true", "close"), events);
        assertEquals(1, server.requests("/x/complete").size());
    }

    @Test
    public void tracksNothingWhileTheMediaVolumeIsZero() throws Exception {
        VastAdEventTracker bridge = appPlayerBridge(0);
        bridge.onAdStart();
        player[0] = 2500;
        bridge.onAdEnd();
        // A real-time pause, then a drain of the main looper, gives any delayed callback or beacon
        // time to run before the asserts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the events from setUp remain, so with zero volume neither start nor end reached the
        // view.
        assertEquals(List.of("received", "ready"), events);
        assertTrue(server.requests("/x/").isEmpty());
    }

    @Test
    public void podItemsCarryThePodsCallToAction() throws Exception {
        List<String> podEvents = new ArrayList<>();
        VmaxAdView pod = TestSupport.adView(activity, "vast-pod-cta", 1, podEvents);
        pod.cacheAd();
        TestSupport.await(podEvents, "ready");
        VmaxAd ad = new VmaxAd(activity, pod, false);
        ad.setVastDto(pod.getVastDto());
        // Item 1 is the pod's second ad, which must carry the call-to-action text along with its
        // own id.
        JSONObject meta = ad.getMetaData().getJSONArray("ads").getJSONObject(1).getJSONObject("meta");
        assertEquals("cta-b", meta.getString("id"));
        assertEquals("Shop now", meta.getString("ctaText"));
    }
}
