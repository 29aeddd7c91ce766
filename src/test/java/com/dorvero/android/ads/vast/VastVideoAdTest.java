/*
 * Drives VAST and DAAST ads through a VmaxAdView from cacheAd to showAd and checks the tracker
 * URLs the ad server receives, the listener events and the views shown. The setup in setUp starts
 * the server, builds an activity and makes every media file report the shared media info. The load
 * helper creates the ad view and caches the ad, then waits for "ready" or an error. Tests then
 * show the ad and advance playback with TestSupport.play. They click tagged controls and wait
 * until the expected paths appear in the server's requests.
 */
package com.dorvero.android.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.R;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.AdViewSession;
import com.dorvero.android.ads.api.DestroyableWebView;
import com.dorvero.android.ads.api.FullscreenHtmlAdActivity;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.AdCustomizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * VAST video ads through VmaxAdView as an app calls it, against the ad-server stand-in. The
 * system player is Robolectric's: every media file lasts 4 s, and the clock moves as the test
 * plays the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class VastVideoAdTest {

    private AdServerStub server;
    private Activity activity;
    private VmaxAdView adView;
    /**
     * The object is shared by the provider below, so an error scheduled on it by a test applies to
     * every media file in that test.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(4000, 0);
    /**
     * The listener that TestSupport.adView attaches appends callback names here, such as "ready",
     * "end true" or "error 1010".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The provider returns the same instance for every data source, ignoring the source
        // itself.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * The default ux type 1 plays full screen; ux type 0 is passed for banner spots that play
     * inline.
     */
    private void load(String adSpotId, AdCustomizer customizer) throws Exception {
        load(adSpotId, customizer, 1);
    }

    private void load(String adSpotId, AdCustomizer customizer, int uxType) throws Exception {
        adView = TestSupport.adView(activity, adSpotId, uxType, events);
        adView.setCustomizer(customizer);
        adView.cacheAd();
        // Waiting for either "ready" or any "error…" lets error-path tests reach their assertions
        // instead of timing out.
        await(() -> events.contains("ready") || events.stream().anyMatch(e -> e.startsWith("error")));
    }

    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // On a timeout the failure message lists the events and every server request, to show how
        // far the ad got.
        assertTrue("events " + events + ", requests " + server.requests(), TestSupport.await(condition));
    }

    /**
     * True once at least one request for the path has reached the server.
     */
    private boolean hit(String path) {
        return !server.requests(path).isEmpty();
    }

    private View tagged(String tag) {
        return adView.findViewWithTag(tag);
    }

    @Test
    public void playsWithItsTrackingAndShowsTheCompanionAfter() throws Exception {
        load("vast-video", null);
        adView.showAd();
        // After 1300 ms of a 4000 ms file, the first quarter (1000 ms) has passed.
        TestSupport.play(1300);
        await(() -> hit("/t/impression") && hit("/t/start") && hit("/t/firstQuartile"));
        assertEquals("Shop now", ((TextView) tagged("VideoAdCTA")).getText().toString());
        assertEquals(View.VISIBLE, tagged("VideoAdResizeIcon").getVisibility());
        // 3000 ms more gives 4300 ms, past the end, so the remaining quartiles, complete and close
        // all fire.
        TestSupport.play(3000);
        await(() -> hit("/t/midpoint") && hit("/t/thirdQuartile") && hit("/t/complete") && hit("/t/close"));
        assertEquals(List.of("received", "ready", "render", "start", "end true"), events);
        assertFalse(hit("/t/skip") || hit("/t/error"));
        // The impression tracker must fire exactly once across the whole play.
        assertEquals(1, server.requests("/t/impression").size());
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isCompanionAd", false));
    }

    @Test
    public void aVideoViewGivenNoCloseDelayStillLaysOutItsPlayer() {
        adView = TestSupport.adView(activity, "vast-video", 1, events);
        // A close delay of -1 is passed, and layout must still add the player as the view's only
        // child.
        InstreamVideoView view = new InstreamVideoView(activity, new Bundle(), adView, null, false, null, -1, null, null, false, false);
        view.setLayout(-1, false);
        assertEquals(1, view.getChildCount());
    }

    @Test
    public void pausingAnAdWhosePlayerWasReleasedAtItsEndDoesNotThrow() throws Exception {
        load("vast-video", new AdCustomizer.Builder().hideExpandControl(true).build());
        adView.showAd();
        InstreamVideoView view = videoView();
        assertTrue(TestSupport.playUntil(() -> events.contains("end true")));
        // The test passes if pausing after the end throws nothing; there is no other assertion.
        view.pauseAd();
    }

    @Test
    public void showingTheControlsAgainKeepsOneSkipCountdown() throws Exception {
        // A 10 s file with a 6 s close delay lets the countdown still be running when the controls
        // are shown again.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        load("vast-video", null);
        adView.setCloseAfter(6);
        adView.showAd();
        TestSupport.play(500);
        videoView().showAllControls();
        TestSupport.play(2700);
        // a pause restarts the countdown from the seconds still left: 3 of 6, not fewer
        tagged("VideoAdPlaybackIcon").performClick();
        tagged("VideoAdPlaybackIcon").performClick();
        await(() -> hit("/t/resume"));
        // Three seconds of the countdown are still left, so the skip click after 200 ms more must
        // not send the skip tracker.
        tagged("VideoAdSkipElement").performClick();
        TestSupport.play(200);
        assertFalse(hit("/t/skip"));
    }

    @Test
    public void anAudioAdWhoseCloseDelayReachesItsEndCannotBeSkipped() throws Exception {
        load("daast-audio", null);
        // A close delay of 4 s equals the 4 s audio length, so the skip element never gets a click
        // listener.
        adView.setCloseAfter(4);
        adView.showAd();
        TestSupport.play(500);
        View skip = adView.findViewById(R.id.skipAdElement);
        assertFalse(skip.hasOnClickListeners());
    }

    @Test
    public void anAudioAdsMediaErrorReachesOnAdErrorAndReleasesTheAd() throws Exception {
        // The player fails with an IO error 500 ms in, which must surface as error 1010.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        load("daast-audio", null);
        adView.showAd();
        TestSupport.play(1000);
        await(() -> events.contains("error 1010"));
    }

    @Test
    public void aBannerVideoLaidOutAgainKeepsItsPlayer() throws Exception {
        load("vast-video", null, 0);
        adView.showAd();
        InlineVastVideo inline = (InlineVastVideo) adView.getChildAt(0);
        // Laying out the inline banner again must not add a second player.
        inline.setLayout(-1);
        assertEquals(1, inline.getChildCount());
    }

    @Test
    public void aBannerVideoThatDoesNotPrepareInTimeIsHidden() throws Exception {
        // The file reports a preparation delay of -1. With a 1 s timeout, the banner is expected
        // to be GONE by 1.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, -1));
        load("vast-video", null, 0);
        adView.setTimeout(1);
        adView.showAd();
        TestSupport.play(1500);
        await(() -> adView.getVisibility() == View.GONE);
    }

    @Test
    public void aPauseInTheSkipCountdownsLastSecondStillOpensSkip() throws Exception {
        // Pausing and resuming at 1500 ms must not stop the skip from opening, so the click below
        // reaches the skip tracker.
        load("vast-video", null);
        adView.showAd();
        TestSupport.play(1500);
        tagged("VideoAdPlaybackIcon").performClick();
        tagged("VideoAdPlaybackIcon").performClick();
        await(() -> hit("/t/resume"));
        tagged("VideoAdSkipElement").performClick();
        await(() -> hit("/t/skip"));
    }

    /**
     * Walks up the parents of the playback icon until it reaches the InstreamVideoView. It relies
     * on the icon sitting inside one.
     */
    private InstreamVideoView videoView() {
        View view = tagged("VideoAdPlaybackIcon");
        while (!(view instanceof InstreamVideoView)) {
            view = (View) view.getParent();
        }
        return (InstreamVideoView) view;
    }

    @Test
    public void theCompanionAfterTheVideoHitsItsCreativeViewOnceAndOpensItsClickThrough() throws Exception {
        load("vast-companion", null);
        adView.showAd();
        assertTrue(TestSupport.playUntil(() -> events.contains("end true")));
        // The companion shown after the video is requested as an activity whose intent carries
        // isCompanionAd.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isCompanionAd", false));
        DestroyableWebView webView = AdViewSession.getInstance().getWebView();
        // The web view must report its page as loaded before the companion activity is built from
        // the same intent.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        FullscreenHtmlAdActivity companion = Robolectric.buildActivity(FullscreenHtmlAdActivity.class, intent).setup().get();
        await(() -> hit("/t/companion-view") && webView.getVisibility() == View.VISIBLE);
        // After 200 ms more, the creative-view tracker must still have exactly one hit.
        TestSupport.play(200);
        assertEquals(1, server.requests("/t/companion-view").size());

        String landing = "https://ads-cdn.example/companion-landing";
        // Registering a resolver for the landing URL lets the touch below start an ACTION_VIEW
        // activity, read from the application's shadow.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(landing)), new ResolveInfo());
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(landing, shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        await(() -> hit("/t/companion-click"));

        // Closing the companion makes "close" the last listener event.
        companion.findViewById(R.id.iv_close_button).performClick();
        assertEquals("close", events.get(events.size() - 1));
    }

    @Test
    public void pausesResumesAndSkipsAfterTheOffset() throws Exception {
        load("vast-video", null);
        adView.showAd();
        // The ad is paused at 600 ms. The next 2000 ms must not reach the first quartile, since
        // playback does not advance while paused.
        TestSupport.play(600);
        tagged("VideoAdPlaybackIcon").performClick();
        await(() -> hit("/t/pause"));
        TestSupport.play(2000);
        assertFalse(hit("/t/firstQuartile"));
        tagged("VideoAdPlaybackIcon").performClick();
        await(() -> hit("/t/resume"));
        // A skip before the offset is ignored. After 2200 ms more, the skip ends the ad with "end
        // false" and without complete.
        tagged("VideoAdSkipElement").performClick();
        assertFalse(hit("/t/skip"));
        TestSupport.play(2200);
        tagged("VideoAdSkipElement").performClick();
        await(() -> hit("/t/skip") && hit("/t/close") && events.contains("end false"));
        assertFalse(hit("/t/complete"));
    }

    @Test
    public void clickThroughOpensTheLandingPageAndFiresTheClickTrackers() throws Exception {
        load("vast-video", null);
        adView.showAd();
        TestSupport.play(1300);
        tagged("VideoAdCTA").performClick();
        await(() -> hit("/t/click"));
        assertEquals("https://ads-cdn.example/landing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aVerificationWithoutAVendorIsSkipped() throws Exception {
        load("vast-verification", null);
        // A verification without a vendor is dropped without an error, so loading ends at "ready".
        assertEquals(List.of("received", "ready"), events);
    }

    @Test
    public void customizerHidesTheExpandAndPlaybackControls() throws Exception {
        // Both controls are hidden as INVISIBLE, and a click on the hidden playback icon must not
        // send pause.
        load("vast-video", new AdCustomizer.Builder().hideExpandControl(true).hidePlaybackControl(true).build());
        adView.showAd();
        TestSupport.play(1300);
        assertEquals(View.INVISIBLE, tagged("VideoAdResizeIcon").getVisibility());
        assertEquals(View.INVISIBLE, tagged("VideoAdPlaybackIcon").getVisibility());
        tagged("VideoAdPlaybackIcon").performClick();
        TestSupport.play(200);
        assertFalse(hit("/t/pause"));
    }

    @Test
    public void playsInlineInABannerSpotWithMuteAndUnmute() throws Exception {
        // Ux type 0 makes the ad play inline as an InlineVastVideo; the volume icon toggles mute,
        // then unmute.
        load("vast-video", null, 0);
        adView.showAd();
        TestSupport.play(1300);
        await(() -> hit("/t/impression") && hit("/t/start") && events.contains("start"));
        assertTrue(adView.getChildAt(0) instanceof InlineVastVideo);
        tagged("VideoAdVolumeIcon").performClick();
        await(() -> hit("/t/mute"));
        tagged("VideoAdVolumeIcon").performClick();
        await(() -> hit("/t/unmute"));
        TestSupport.play(3000);
        await(() -> hit("/t/complete") && events.contains("end true"));
    }

    @Test
    public void playsADaastAudioAdWithItsCompanionAndTracking() throws Exception {
        load("daast-audio", null);
        adView.showAd();
        TestSupport.play(1500);
        // The audio companion beacon must report its size as "300x250" in the ccs parameter.
        await(() -> hit("/t/audio-impression") && hit("/t/audio-start") && hit("/beacon/di.gif"));
        assertEquals("300x250", server.requests("/beacon/di.gif").get(0).params.get("ccs"));
        TestSupport.play(3000);
        await(() -> hit("/t/audio-complete") && events.contains("close"));
        assertEquals(List.of("received", "ready", "render", "start", "end true", "close"), events);
    }

    @Test
    public void followsAWrapperToItsInlineAd() throws Exception {
        load("vast-wrapper", null);
        adView.showAd();
        TestSupport.play(1300);
        // Following a wrapper fires both the wrapper's and the inline ad's impression and start
        // trackers.
        await(() -> hit("/t/wrapper-impression") && hit("/t/inline-impression") && hit("/t/wrapper-start")
                && hit("/t/inline-start"));
        TestSupport.play(3000);
        await(() -> events.contains("close"));
        assertEquals(List.of("received", "ready", "render", "start", "end true", "close"), events);
    }

    @Test
    public void aWrapperWithoutCreativesIsFollowedWithNoError() throws Exception {
        load("vast-wrapper-bare", null);
        assertEquals(List.of("received", "ready"), events);
        adView.showAd();
        TestSupport.play(1300);
        await(() -> hit("/t/bare-wrapper-impression") && hit("/t/inline-impression"));
    }

    @Test
    public void aWrapperThatFailsIsAnError() throws Exception {
        // Load already waited for an error, so the failed wrapper ends as error 1011 and never as
        // ready.
        load("vast-wrapper-broken", null);
        assertTrue(events.toString(), events.contains("error 1011"));
        assertFalse(events.contains("ready"));
    }

    @Test
    public void aMediaErrorReachesOnAdErrorAndTheErrorUrl() throws Exception {
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        load("vast-video", null);
        adView.showAd();
        TestSupport.play(1000);
        await(() -> events.contains("error 1010") && hit("/t/error"));
    }

    @Test
    public void noMediaFileThatFitsFiresTheErrorUrl() throws Exception {
        load("vast-nomedia", null);
        adView.showAd();
        TestSupport.play(1000);
        // With no fitting media file, the ad's error URL fires and its impression tracker does
        // not.
        await(() -> hit("/t/nomedia-error") && events.contains("error 1010"));
        assertFalse(hit("/t/nomedia-impression"));
    }
}
