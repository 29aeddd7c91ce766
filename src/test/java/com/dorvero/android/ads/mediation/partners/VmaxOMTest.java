/*
 * Tests that VmaxOM opens measurement sessions of the right kind for a display web view, a native
 * view and a VAST video player, and records the expected events on each. Each test builds a VmaxOM
 * from the test application and calls its start or register method. It then takes the newest entry
 * of AdSession.getSessions() as the session under test. Events are compared as plain strings in
 * order. Player events are read only after the main looper has been idled. The last test checks
 * that no session is added when the VmaxOM was built off the main thread or the verification
 * script URL does not parse.
 */
package com.dorvero.android.ads.mediation.partners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.VmaxAdView;
import com.iab.omid.library.vmax.adsession.AdSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VmaxOMTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the most recently created session, so it must be called right after the start or
     * register call under test. It throws on an empty list, because it reads index size minus one.
     */
    private static AdSession lastSession() {
        List<AdSession> sessions = AdSession.getSessions();
        return sessions.get(sessions.size() - 1);
    }

    @Test
    public void htmlSessionForTheAdsWebView() {
        VmaxOM om = new VmaxOM(app);
        WebView webView = new WebView(app);
        View closeButton = new View(app);
        // The obstruction list holds a null on purpose; the assertion below shows only the real
        // close button is registered.
        om.registerDisplayAd(webView, Arrays.asList(closeButton, null));
        AdSession session = lastSession();
        assertSame(webView, session.getAdView());
        assertEquals("html", session.getAdSessionContext().getAdSessionContextType());
        assertEquals(Collections.singletonList(closeButton), session.getFriendlyObstructions());

        // The HTML session is only activated, with its single impression, once tracking starts,
        // not when the ad is registered.
        om.displayStartTracking();
        assertTrue(session.isActive());
        assertEquals(Collections.singletonList("impression"), session.getEvents());

        om.endDisplayAdSession();
        assertTrue(session.isFinished());
    }

    @Test
    public void nativeSessionStartsWithItsVerificationScript() {
        VmaxOM om = new VmaxOM(app);
        View adView = new View(app);
        // Unlike the display path, a native session is active and has its impression straight
        // after this one call. The one script URL gives exactly one verification resource.
        om.startNativeAdSession(adView, "vendor-1", "p=1", "https://ads-cdn.example/verify.js", "omid-js");
        AdSession session = lastSession();
        assertSame(adView, session.getAdView());
        assertEquals("native", session.getAdSessionContext().getAdSessionContextType());
        assertEquals(1, session.getAdSessionContext().getVerificationScriptResources().size());
        assertTrue(session.isActive());
        assertEquals(Collections.singletonList("impression"), session.getEvents());

        om.endNativeAdSession();
        assertTrue(session.isFinished());
    }

    @Test
    public void vastSessionTakesTheVideoEvents() throws Exception {
        String video = "https://ads-cdn.example/ad.mp4";
        // The shadow player reports a 30000 ms duration with no preparation delay. This is why the
        // start event below reads 30.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video);
        player.prepare();
        VmaxOM om = new VmaxOM(app);
        View playerView = new View(app);
        View skipButton = new View(app);
        // A skip offset of 5 and autoplay true come back as "loaded skippable 5.0 autoPlay=true
        // STANDALONE", the first of three events recorded at start.
        om.startVastAdSession(player, playerView, "vendor-1", "https://ads-cdn.example/verify.js",
                null, "omid-js", 5, Collections.singletonList(skipButton), true);
        AdSession session = lastSession();
        assertSame(playerView, session.getAdView());
        assertEquals(Collections.singletonList(skipButton), session.getFriendlyObstructions());
        assertEquals(Arrays.asList("loaded skippable 5.0 autoPlay=true STANDALONE", "impression",
                "playerStateChange FULLSCREEN"), session.getEvents());

        // Fourteen names are sent but thirteen events are recorded, because "unknown" maps to
        // nothing. Mute and unmute become volume changes of 0.0 and 1.0, and click becomes a CLICK
        // user interaction.
        for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "pause", "resume",
                "mute", "unmute", "expand", "collapse", "click", "skipped", "complete", "unknown"}) {
            om.recordVastEvent(event);
        }
        // The player events are asserted only after the main looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("firstQuartile", "midpoint", "thirdQuartile", "pause", "resume",
                "volumeChange 0.0", "volumeChange 1.0", "playerStateChange EXPANDED", "playerStateChange COLLAPSED",
                "adUserInteraction CLICK", "skipped", "complete"), session.getEvents().subList(4, 16));
        // "start" lands at index 3, after the three start-up events. It is checked on its own
        // because it carries the 30.0 s duration and a 1.0 volume.
        assertEquals("start 30.0 1.0", session.getEvents().get(3));

        // Once the session ends, a further "pause" adds nothing: the count stays at 3 + 13 = 16.
        om.endVastAdSession();
        om.recordVastEvent("pause");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isFinished());
        assertEquals(16, session.getEvents().size());
    }

    @Test
    public void aVastAdsSessionIsLoadedWithItsSkipOffsetAndFinishedAfterItsLastEvent() throws Exception {
        AdServerStub server = TestSupport.startServer();
        try {
            // Every media file reports 4000 ms here, so the full ad plays to its end within the
            // test.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
            List<String> events = new ArrayList<>();
            VmaxAdView adView = TestSupport.adView(Robolectric.buildActivity(Activity.class).setup().get(), "vast-omid", 1, events);
            adView.cacheAd();
            TestSupport.await(events, "ready");
            adView.showAd();
            assertTrue(events.toString(), TestSupport.playUntil(() -> events.contains("end true")));
            shadowOf(Looper.getMainLooper()).idle();
            AdSession session = lastSession();
            List<String> recorded = session.getEvents();
            // The served ad is loaded with a 1 s skip offset, and its last recorded event must be
            // "complete".
            assertEquals("loaded skippable 1.0 autoPlay=true STANDALONE", recorded.get(0));
            assertEquals("complete", recorded.get(recorded.size() - 1));
            assertTrue(session.isFinished());
        } finally {
            TestSupport.stopServer(server);
        }
    }

    @Test
    public void noSessionWhenNotActivatedOnTheMainThreadOrTheScriptUrlIsBad() throws Exception {
        // A one-slot array carries the instance out of the thread, since the anonymous Runnable
        // can only capture effectively final locals.
        final VmaxOM[] offMain = new VmaxOM[1];
        Thread thread = new Thread(new Runnable() {
            public void run() {
                offMain[0] = new VmaxOM(app);
            }
        });
        thread.start();
        thread.join();
        // The count is taken as a baseline because sessions from earlier tests stay in the list.
        int sessions = AdSession.getSessions().size();
        offMain[0].registerDisplayAd(new WebView(app), null);
        offMain[0].displayStartTracking();
        assertEquals(sessions, AdSession.getSessions().size());

        new VmaxOM(app).startNativeAdSession(new View(app), "vendor-1", null, "not a url", "omid-js");
        assertEquals(sessions, AdSession.getSessions().size());
    }
}
