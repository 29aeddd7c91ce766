/*
 * Drives UnityBridge the way a Unity script would, inside a Robolectric host activity, with ad
 * traffic going to an AdServerStub started for each test and the Play services and advertising id
 * lookups replaced by the shadows below. Events the bridge raises reach the events list through a
 * dynamic proxy of VmaxAdEvents, while direct messages to Unity are read from
 * UnityPlayer.sentMessages. setUp points UnityPlayer.currentActivity at the activity and empties
 * those messages; tearDown clears the static bridge, activity and Unity flags and resets the SDK,
 * so no test carries state into the next. Asynchronous work is waited for by polling conditions
 * through await.
 */
package com.dorvero.unity.plugin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.vast.VmaxTrackingEventInterface;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * UnityBridge's jobs as a Unity C# script calls them, in the plug-in's host activity, against the
 * ad-server stand-in; Unity's side is the UnityPlayer stand-in and a VmaxAdEvents of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UnityBridgeTest.PlayServices.class, UnityBridgeTest.AdvertisingIdService.class})
public class UnityBridgeTest {

    /**
     * The device's Google Play services: present, with an advertising id.
     */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        /**
         * Robolectric calls this in place of the real check, so every test runs as though Play
         * services were installed and usable.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    // Answers the same fixed id on every lookup, with the limit-ad-tracking flag read from
    // limitAdTracking at the moment of the call.
    @Implements(AdvertisingIdClient.class)
    public static class AdvertisingIdService {
        /**
         * Static, so it outlives a test; the test that sets it ends with it false again, which is
         * its starting value.
         */
        static boolean limitAdTracking;

        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("adv-unity-1", limitAdTracking);
        }
    }

    /**
     * The host activity, noting each window focus change.
     */
    public static class HostActivity extends VmaxMainActivity {
        /**
         * One entry per window focus change, appended after the superclass has handled it, in the
         * order they arrive.
         */
        final List<Boolean> focus = new ArrayList<>();

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            focus.add(hasFocus);
        }
    }

    private AdServerStub server;
    private HostActivity activity;
    private final List<String> events = new ArrayList<>();
    // Any VmaxAdEvents call is recorded as its method name, a space and its first argument, so
    // "onAdReady 4|STATE_AD_READY" means onAdReady was called with the single string
    // "4|STATE_AD_READY". This relies on every listener method taking at least one argument.
    private final VmaxAdEvents unityEvents = (VmaxAdEvents) java.lang.reflect.Proxy.newProxyInstance(
            VmaxAdEvents.class.getClassLoader(), new Class<?>[] {VmaxAdEvents.class},
            (proxy, method, args) -> events.add(method.getName() + " " + args[0]));

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // setup() takes the activity through create, start, resume and visible, so it has already
        // gained focus once when a test begins.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Set before any bridge is created in a test; the tests expect the bridge's views inside
        // this activity's content.
        UnityPlayer.currentActivity = activity;
        // sentMessages is static and shared, so it is emptied before each test, whose assertions
        // compare its exact contents.
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() throws Exception {
        UnityPlayer.currentActivity = null;
        // currentBridge and isUnityPresent are static; clearing them with the SDK reset keeps one
        // test's bridge from affecting the next.
        UnityBridge.currentBridge = null;
        VmaxAdView.isUnityPresent = false;
        TestSupport.resetSdk();
        TestSupport.stopServer(server);
    }

    // Wires a bridge the usual way: a named callback handler, events into the proxy and request
    // code 4, which is why expected events begin with 4.
    private UnityBridge bridge(String zoneId, int uxType) {
        UnityBridge bridge = new UnityBridge(zoneId, uxType);
        bridge.setCallbackHandlerName("VmaxManager");
        bridge.setAdListener(unityEvents);
        bridge.setRequestCode(4);
        return bridge;
    }

    // Waits through TestSupport.await and, on a timeout, fails with the events and every server
    // request seen so far, which shows whether the request, the answer or the event never came.
    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("events " + events + ", requests " + server.requests(), TestSupport.await(condition));
    }

    // True only when each listed path prefix has at least one recorded request; requests(path)
    // matches by prefix, so "/x/start" would also count a longer path that begins with it.
    private boolean hit(String... paths) {
        for (String path : paths) {
            if (server.requests(path).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void hostActivityResumesWithFocus() {
        // The activity from setUp has gained focus exactly once.
        assertEquals(List.of(true), activity.focus);
        HostActivity resumed = Robolectric.buildActivity(HostActivity.class).create().start().resume().pause().resume().get();
        // A pause followed by a resume must record focus again: two trues, with no false between
        // them.
        assertEquals(List.of(true, true), resumed.focus);
    }

    @Test
    public void placesTheAdViewInTheActivityByPosition() {
        // Built without bridge(): layout needs no handler, listener or request code.
        UnityBridge bridge = new UnityBridge("banner", 0);
        bridge.setAdviewBackgroundColor("#ff0000");
        // Position 9 is asserted to mean bottom-right, and a banner of ux type 0 to be 50 high.
        bridge.setPosition(9);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(content, bridge.adView.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bridge.adView.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, params.gravity);
        assertEquals(50, params.height);

        // a second call moves the same view; a native banner is 250dp high; 0 is outside 1..9
        bridge.setUxType(5);
        bridge.setPosition(0);
        params = (FrameLayout.LayoutParams) bridge.adView.getLayoutParams();
        // Position 0 is out of range and falls back to bottom, centred horizontally.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, params.gravity);
        assertEquals(250, params.height);
        assertEquals(5, bridge.adView.getUxType());
        bridge.setAdSpotId("native");
        assertEquals("native", bridge.adView.getAdSpotId());
        bridge.setAdVisiblity(View.INVISIBLE);
        assertEquals(View.INVISIBLE, bridge.adView.getVisibility());
        // Hiding the view and changing its spot id leave it attached as the only child of content.
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void loadsShowsAndClosesTheAdWithItsEventsToUnity() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.setPosition(8);
        // Hidden before caching, so that showAd is what makes it visible again, as asserted below.
        bridge.setAdVisiblity(View.INVISIBLE);
        bridge.cacheAd();
        // cacheAd returns before the ad loads; the first event is the ready callback, whose
        // argument joins request code and state with '|'.
        await(() -> !events.isEmpty());
        assertEquals(List.of("onAdReady 4|STATE_AD_READY"), events);
        assertEquals("STATE_AD_READY", bridge.getAdState());
        bridge.showAd();
        assertEquals(View.VISIBLE, bridge.adView.getVisibility());
        assertEquals("STATE_AD_STARTED", bridge.getAdState());
        // A pause and resume while shown must raise no events: the list below has nothing between
        // onAdView and onAdClose.
        bridge.onPause();
        bridge.onResume();
        assertTrue(bridge.closeAd());
        assertEquals(List.of("onAdReady 4|STATE_AD_READY", "onAdRender 4", "onAdView 4|1", "onAdClose 4"), events);
        bridge.onDestroy();
        // After destroy the bridge reports the same state as a bridge that never requested an ad.
        assertEquals("STATE_AD_NOT_REQUESTED", bridge.getAdState());
    }

    @Test
    public void gettersCalledFromUnitysThreadAnswerThisCallsResult() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.cacheAd();
        await(() -> !events.isEmpty());
        bridge.showAd();
        // Each result comes from a call made on its own thread, so the bridge must hand back the
        // value computed for that call; clearCachedMedia answers true for 0 and false for 1 here.
        assertEquals(List.of(VmaxSdk.getSDKVersion(), true, true, false), onUnitysThread(bridge::getSDkVersion,
                bridge::closeAd, () -> bridge.clearCachedMedia(0), () -> bridge.clearCachedMedia(1)));
    }

    /**
     * Makes each call on a thread of its own, as Unity does, while the UI thread runs.
     */
    private List<Object> onUnitysThread(java.util.concurrent.Callable<?>... calls) throws Exception {
        // Calls never overlap: each FutureTask is awaited before the next thread starts, so
        // results keep argument order.
        List<Object> results = new ArrayList<>();
        for (java.util.concurrent.Callable<?> call : calls) {
            java.util.concurrent.FutureTask<?> unity = new java.util.concurrent.FutureTask<>(call);
            new Thread(unity).start();
            // Polling isDone instead of blocking in get turns a hung call into a failed await with
            // its diagnostics; get then rethrows any exception from the call wrapped in
            // ExecutionException.
            await(unity::isDone);
            results.add(unity.get());
        }
        return results;
    }

    @Test
    public void eventsReachUnityOnlyOnceAHandlerIsNamed() throws Exception {
        // No handler name is set, and this zone is expected to have no ad, so the request ends in
        // the error state.
        UnityBridge bridge = new UnityBridge("no-ad-here", 0);
        bridge.setAdListener(unityEvents);
        bridge.setRequestCode(7);
        bridge.cacheAd();
        await(() -> "STATE_AD_ERROR".equals(bridge.getAdState()));
        // The error happened, yet no event reached the listener while no handler was named.
        assertTrue(events.isEmpty());
        bridge.setCallbackHandlerName("VmaxManager");
        bridge.cacheAd();
        await(() -> !events.isEmpty());
        // Splitting into at most four parts, "onAdError 7|a|b|c" gives "onAdError 7" and three
        // fields, and a fourth field that itself contains '|' stays whole; only the count is
        // checked, not the field contents.
        String[] error = events.get(0).split("\\|", 4);
        assertEquals("onAdError 7", error[0]);
        assertEquals(4, error.length);
    }

    @Test
    public void targetingUserDataAndSettingsFromUnityReachTheSdk() throws Exception {
        UnityBridge bridge = bridge("banner", 0);
        bridge.setKeyword("cricket");
        bridge.setLanguageOfArticle("hi");
        bridge.setCustomData("{\"team\":\"blue\",\"level\":5}");
        // Malformed JSON right after a valid object; the request below must still carry the first
        // call's keys, so the bad value does not wipe them.
        bridge.setCustomData("{broken");
        bridge.setUserAge(30);
        bridge.setUserCity("Pune");
        bridge.setLoginId("login-7");
        bridge.setUserEmail("player@example.com");
        bridge.setUserGender("female");
        bridge.setUID("uid-7");
        // Log level 1 is asserted to become DEBUG in the SDK.
        bridge.setLogLevel(1);
        assertEquals(VmaxSdk.LogLevel.DEBUG, VmaxSdk.getInstance().getLogLevel());
        assertEquals(VmaxSdk.getSDKVersion(), bridge.getSDkVersion());
        bridge.cacheAd();
        await(() -> !events.isEmpty());
        Map<String, String> params = server.requests("/getad.php").get(0).params;
        // Values as the server receives them after the SDK's mapping: age 30 arrives as "1",
        // gender "female" as "F", and custom-data keys gain a ck_ prefix.
        Map<String, String> expected = Map.of("kw", "cricket", "lc", "hi", "ck_team", "blue", "ck_level", "5",
                "age", "1", "city", "Pune", "lid", "login-7", "email", "player@example.com", "gender", "F",
                "uid", "uid-7");
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            // Each mismatch is reported under its parameter name; only the listed keys are
            // checked, and params merges the query string and the form body, so either way of
            // sending passes.
            assertEquals(entry.getKey(), entry.getValue(), params.get(entry.getKey()));
        }
    }

    @Test
    public void sendsTheAdvertisingIdToUnityUnlessTrackingIsLimited() {
        UnityBridge bridge = bridge("banner", 0);
        AdvertisingIdService.limitAdTracking = true;
        // Asserted right after the call with no await, so getIdThread must have finished sending,
        // or not sending, before it returns.
        bridge.getIdThread();
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        AdvertisingIdService.limitAdTracking = false;
        bridge.getIdThread();
        // With tracking allowed, the id reaches the named handler's advId method as the only
        // message.
        assertEquals(List.of("VmaxManager.advId(adv-unity-1)"), UnityPlayer.sentMessages);
    }

    @Test
    public void sendsTheAdsOrientationToUnity() throws Exception {
        UnityBridge bridge = bridge("landscape", 1);
        bridge.cacheAd();
        await(() -> !events.isEmpty());
        bridge.showAd();
        // Exactly one message after caching and showing, so caching alone sends none.
        assertEquals(List.of("VmaxManager.setOrientation(landscape)"), UnityPlayer.sentMessages);
    }

    @Test
    public void unitysPlayerEventsFireTheCustomVastAdsTracking() throws Exception {
        UnityBridge bridge = bridge("vast-extract", 1);
        bridge.cacheAd();
        await(() -> !events.isEmpty());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A mutable array lets the anonymous player report whatever position and duration the test
        // sets: 0 of 8000 at the start, then 2500.
        int[] player = {0, 8000};
        bridge.setPlayer(new VmaxTrackingEventInterface() {
            @Override
            public int getAdCurrentPosition() {
                return player[0];
            }

            @Override
            public int getAdDuration() {
                return player[1];
            }
        });
        bridge.onVideoStart();
        // 2500 of 8000 is past a quarter (2000), so the first-quartile beacon is due along with
        // impression and start.
        player[0] = 2500;
        await(() -> hit("/x/impression", "/x/start", "/x/firstQuartile"));
        bridge.onVideoEnd();
        // Completion, the close beacon and the close event all have to follow onVideoEnd before
        // the list is compared.
        await(() -> hit("/x/complete", "/x/close") && events.contains("onAdClose 4"));
        assertEquals(List.of("onAdReady 4|STATE_AD_READY", "onAdRender 4", "onAdMediaStart 4", "onAdMediaEnd 4|true|0",
                "onAdClose 4"), events);
    }

    @Test
    public void givesTheNativeAdsDataToUnityAndReportsItsImpressionAndClick() throws Exception {
        UnityBridge bridge = bridge("unity-native", 3);
        bridge.cacheAd();
        await(() -> !events.isEmpty());
        assertEquals("Unity native", bridge.getTitle());
        assertEquals("For the game", bridge.getDesc());
        assertEquals("Play", bridge.getCtaText());
        // The CTA URL keeps its wrapped form, while the activity started below opens only the
        // inner landing URL.
        assertEquals("vmax://open?url=https://ads-cdn.example/n/landing", bridge.getCTAUrl());
        assertEquals("https://ads-cdn.example/n/icon.png", bridge.getIconUrl());
        // This ad has neither a main image nor a video.
        assertNull(bridge.getImageMainUrl());
        assertNull(bridge.getVideoUrl());
        assertArrayEquals(new String[] {"https://ads-cdn.example/n/impression"}, bridge.getImpressionTracker());
        assertArrayEquals(new String[] {"https://ads-cdn.example/n/click"}, bridge.getClickTracker());
        // Impression and click trackers fire as requests to the local server, found by path.
        bridge.handleAdImpression();
        await(() -> hit("/n/impression"));
        bridge.handleAdInteraction();
        await(() -> hit("/n/click"));
        // Interaction also starts an activity for the landing page, read back from the shadow's
        // next started intent.
        assertEquals("https://ads-cdn.example/n/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(events.contains("onAdClick 4"));
    }

    @Test
    public void aBridgeWithoutItsViewOrNativeAdAnswersEmpty() throws Exception {
        // One-element array so the lambda on the other thread can hand the bridge back.
        UnityBridge[] bridge = new UnityBridge[1];
        // Unity calls from its own thread: the view is made later on the UI thread
        Thread unityThread = new Thread(() -> bridge[0] = new UnityBridge("banner", 0));
        unityThread.start();
        unityThread.join();
        assertNull(bridge[0].adView);
        // Before the main looper has run, the state getter already answers not requested.
        assertEquals("STATE_AD_NOT_REQUESTED", bridge[0].getAdState());
        // Running the pending main-looper tasks is what must create adView.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge[0].adView == null);
        // With no ad loaded, impression and interaction do nothing and the native getters give
        // null; no request of any kind reaches the server.
        bridge[0].handleAdImpression();
        bridge[0].handleAdInteraction();
        assertNull(bridge[0].getTitle());
        assertNull(bridge[0].getImpressionTracker());
        assertNull(bridge[0].getIconUrl());
        assertNull(bridge[0].getVideoUrl());
        assertTrue(server.requests().isEmpty());
    }
}
