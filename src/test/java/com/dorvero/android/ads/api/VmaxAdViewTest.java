/*
 * Drives VmaxAdView the way an app does, through cacheAd, showAd, cancelAd, timeouts and targeting
 * setters, against the local ad server stub. Outcomes are read from the callback names gathered in
 * events, from the view's state, from shared preferences and from the requests the server
 * recorded. Each test gets a fresh server and Activity, but every view built by adView writes to
 * the same events list, so tests clear it between phases. Timing matters in several cases: tests
 * advance the Robolectric main looper to fire timers and sleep on real time so that late network
 * answers arrive before the asserts.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.util.UrlUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad request jobs through VmaxAdView as an app calls it, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VmaxAdViewTest {

    private AdServerStub server;
    private Activity activity;
    /**
     * Shared by all views built in a test; an await on a name already present returns at once,
     * which is why tests clear the list between phases.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * A view for the ad spot; its callbacks are noted in events.
     */
    private VmaxAdView adView(String adSpotId, int uxType) {
        return TestSupport.adView(activity, adSpotId, uxType, events);
    }

    /**
     * Returns once the named event is in events; the boolean result is not checked here.
     */
    private void await(String event) throws InterruptedException {
        TestSupport.await(events, event);
    }

    @Test
    public void routesEachMarkupAndShowsTheCachedAd() throws Exception {
        // uxType 0 is used for banners here and 3 for the native spot below.
        VmaxAdView banner = adView("banner", 0);
        banner.cacheAd();
        await("ready");
        assertEquals(List.of("received", "ready"), events);
        assertEquals(VmaxAdView.AdState.STATE_AD_READY, banner.getAdState());
        assertEquals("VMAX", banner.getVmaxAdPartner().getPartnerName());

        // showAd renders the cached ad; the state moves from STATE_AD_READY to STATE_AD_STARTED.
        banner.showAd();
        await("render");
        assertTrue(banner.getChildAt(0) instanceof WebView);
        assertEquals(VmaxAdView.AdState.STATE_AD_STARTED, banner.getAdState());

        // Without this clear, the next await("ready") would match the banner's earlier event
        // instead of the native view's.
        events.clear();
        VmaxAdView nativeView = adView("native", 3);
        nativeView.cacheAd();
        await("ready");
        assertEquals("Dorvero native", nativeView.getNativeAd().getTitle());
    }

    @Test
    public void noFillAndServerErrorReachOnAdError() throws Exception {
        // An unknown spot gives 1001 and the server-error spot gives 1030, and neither reaches
        // ready.
        adView("unknown-spot", 0).cacheAd();
        await("error 1001");
        adView("server-error", 0).cacheAd();
        await("error 1030");
        assertFalse(events.contains("ready"));
    }

    @Test
    public void blankRecommendationIsANoFillForTheViewAskedFor() throws Exception {
        VmaxAdView view = adView("banner", 0);
        // The requester is set up with only the spot id, then asked for a recommendation from the
        // server's /recommend path; a blank answer must end as 1001 on the view passed in.
        AdRequester requester = new AdRequester();
        requester.initAdRequest(activity, null, 0, false, null, "banner", null, 0, null, null, null, null, null);
        requester.requestRecommendAd(System.getProperty(UrlUtils.SERVER_PROPERTY) + "/recommend", null, view);
        await("error 1001");
    }

    @Test
    public void backupAdIsServedOnALaterNoFill() throws Exception {
        // The first request is a no-fill; after it a backup is fetched and saved under the spot
        // id.
        adView("spare", 0).cacheAd();
        await("error 1001");
        // the backup fetched after that response is kept for the next no-fill
        assertTrue(TestSupport.await(() -> activity.getSharedPreferences("vmax_BackupAd_Pref", Context.MODE_PRIVATE)
                .contains("spare")));
        // Request 0 is the ad itself; request 1 is the backup fetch, which carries backup=1.
        assertEquals("1", server.requests("/getad.php").get(1).params.get("backup"));

        // A second no-fill for the same spot is answered from the saved backup, so this view
        // reaches ready.
        VmaxAdView spare = adView("spare", 0);
        spare.cacheAd();
        await("ready");
        assertTrue(spare.getHeaderWrapper().isBackupAd());
    }

    @Test
    public void adTimeoutServesTheCachedBackupThroughCheckBackupAd() throws Exception {
        // Without a timeout the first request waits for the late answer and also saves a backup
        // for "slow".
        adView("slow", 0).cacheAd();
        await("ready");
        assertTrue(TestSupport.await(() -> activity.getSharedPreferences("vmax_BackupAd_Pref", Context.MODE_PRIVATE)
                .contains("slow")));

        // the stand-in answers this ad spot after a second: the timeout serves the backup before
        events.clear();
        VmaxAdView slow = adView("slow", 0);
        slow.setAdTimeout(1);
        slow.cacheAd();
        // Advancing the main looper by one second fires the one-second timeout, which serves the
        // saved backup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("ready");
        // the main answer, due after a second, is not delivered: the backup stays
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // Only one received and ready pair appears, so the late main answer did not replace the
        // backup.
        assertEquals(List.of("received", "ready"), events);
        assertTrue(slow.getHeaderWrapper().isBackupAd());
        // the backup's own caching of the next backup goes on
        assertTrue(TestSupport.await(() -> activity.getSharedPreferences("vmax_BackupAd_Pref", Context.MODE_PRIVATE)
                .contains("slow")));
    }

    @Test
    public void cancelAdStopsTheRequestAndTimeoutWithoutBackupReports1032() throws Exception {
        VmaxAdView slow = adView("slow", 0);
        slow.cacheAd();
        // cancelAd right after cacheAd ends the request with 1001; the sleep and drain then show
        // that the late answer never turns into ready.
        slow.cancelAd();
        await("error 1001");
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("ready"));

        // No backup was saved in this test because the request was cancelled, so the timeout has
        // nothing to serve and reports 1032.
        VmaxAdView late = adView("slow", 0);
        late.setAdTimeout(1);
        late.cacheAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("error 1032");
    }

    @Test
    public void targetingAndUserDataReachTheRequest() throws Exception {
        // VmaxSdk is a single shared instance, so the user data set here would reach later tests;
        // the finally block resets every field it sets.
        VmaxSdk sdk = VmaxSdk.getInstance();
        sdk.setUserAge(31);
        sdk.setUserGender(VmaxSdk.Gender.GENDER_FEMALE);
        sdk.setUserCity("Pune");
        sdk.setUserState("MH");
        sdk.setUserPincode(411001);
        sdk.setLoginId("login-7");
        sdk.setCustomData(Map.of("tier", "gold"));
        try {
            VmaxAdView banner = adView("banner", 0);
            banner.setKeyword("cricket");
            banner.setLanguageOfArticle("hi");
            banner.setPageCategory(Section.PageCategory.ARTICLE);
            banner.setSectionCategory(Section.SectionCategory.SPORTS);
            banner.setCustomData(new HashMap<>(Map.of("team", "blue")));
            banner.setStrictSize(VmaxAdView.AdspotSize.STANDARD_BANNER_320x50);
            banner.cacheAd();
            await("ready");
        } finally {
            sdk.setUserAge(0);
            sdk.setUserGender(null);
            sdk.setUserCity("");
            sdk.setUserState(null);
            sdk.setUserPincode(0);
            sdk.setLoginId(null);
            sdk.setCustomData(null);
        }
        // Request 0 is the ad request built from the settings above.
        Map<String, String> params = server.requests("/getad.php").get(0).params;
        // Custom data from both the view and the SDK gets a ck_ prefix, the gender enum becomes
        // "F" and the strict size becomes "320x50".
        Map<String, String> expected = Map.ofEntries(Map.entry("zoneid", "banner"), Map.entry("kw", "cricket"),
                Map.entry("lc", "hi"), Map.entry("pcat", "article"), Map.entry("scat", "sports"),
                Map.entry("ck_team", "blue"), Map.entry("ck_tier", "gold"), Map.entry("sz", "320x50"),
                Map.entry("age", "31"), Map.entry("gender", "F"), Map.entry("city", "Pune"), Map.entry("state", "MH"),
                Map.entry("pin", "411001"), Map.entry("lid", "login-7"));
        // Only the listed keys are checked, so other parameters may be present.
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            assertEquals(entry.getKey(), entry.getValue(), params.get(entry.getKey()));
        }
    }

    @Test
    public void keyValueBeaconCarriesTheTargetingInChunks() throws Exception {
        VmaxAdView chunked = adView("chunked", 0);
        chunked.setLanguageOfArticle("en");
        chunked.setPageCategory(Section.PageCategory.HOME);
        chunked.cacheAd();
        await("ready");
        // The key-value data is too long for one beacon and must arrive split over two or more
        // hits.
        assertTrue(TestSupport.await(() -> server.requests("/beacon/kv.gif").size() >= 2));
        List<AdServerStub.Request> hits = server.requests("/beacon/kv.gif");
        // Hits can arrive in any order, so they are sorted by seq before their data parts are
        // joined.
        hits.sort((a, b) -> Integer.parseInt(a.params.get("seq")) - Integer.parseInt(b.params.get("seq")));
        StringBuilder data = new StringBuilder();
        for (AdServerStub.Request hit : hits) {
            assertEquals("req-chunked-1", hit.params.get("request-id"));
            assertEquals(String.valueOf(hits.size()), hit.params.get("total"));
            // Every chunk shares the request id, names the total hit count and holds at most 40
            // characters of data.
            assertTrue(hit.params.get("data").length() <= 40);
            data.append(hit.params.get("data"));
        }
        // The joined chunks are URL-encoded JSON; the view's language and page category appear as
        // ck_loa and ck_pcat.
        JSONObject keyValues = new JSONObject(URLDecoder.decode(data.toString(), StandardCharsets.UTF_8));
        assertEquals("en", keyValues.getString("ck_loa"));
        assertEquals("home", keyValues.getString("ck_pcat"));
    }

    @Test
    public void adStorageAndRequestBlocking() throws Exception {
        VmaxAdView stored = adView("banner", 0);
        // With storage on, the fetched ad is kept in AdStorage_pref under the spot id, with its
        // markup in "Body".
        stored.enableAdStorage(true);
        stored.cacheAd();
        await("ready");
        JSONObject kept = new JSONObject(activity.getSharedPreferences("AdStorage_pref", Context.MODE_PRIVATE)
                .getString("banner", "{}"));
        assertTrue(kept.getString("Body").contains("Dorvero banner"));

        events.clear();
        VmaxAdView blocking = adView("blocking", 0);
        blocking.cacheAd();
        await("ready");
        // A second cacheAd on the "blocking" spot fails with 1001 without a new request; only one
        // non-backup request for it may reach the server.
        blocking.cacheAd();
        await("error 1001");
        assertEquals(1, server.requests("/getad.php").stream()
                .filter(r -> "blocking".equals(r.params.get("zoneid")) && !r.params.containsKey("backup")).count());

        // Blocking is switched off in finally so later tests can request ads; while on, the native
        // request fails with 1001 and never reaches the server.
        VmaxSdk.getInstance().setBlockAd(true, activity);
        events.clear();
        try {
            adView("native", 3).cacheAd();
            await("error 1001");
        } finally {
            VmaxSdk.getInstance().setBlockAd(false, activity);
        }
        assertEquals(0, server.requests("/getad.php").stream().filter(r -> "native".equals(r.params.get("zoneid"))).count());
    }

    @Test
    public void vastResponseIsParsedPicksItsMediaFileAndGivesItsJson() throws Exception {
        VmaxAdView video = adView("vast", 1);
        video.cacheAd();
        await("ready");
        VastResponse vast = video.getVastDto();
        assertEquals("3.0", vast.vastVersion);
        // Picks for 1000, 300 and 1500 give the 400, 400 and 1200 files; resetSelectedUrl runs
        // between them so each rate gets a fresh pick.
        video.setRequestedBitRate(1000);
        assertEquals("https://ads-cdn.example/media/video-400.mp4", vast.getMediaFileUrl(activity, video));
        vast.resetSelectedUrl();
        video.setRequestedBitRate(300);
        assertEquals("https://ads-cdn.example/media/video-400.mp4", vast.getMediaFileUrl(activity, video));
        vast.resetSelectedUrl();
        video.setRequestedBitRate(1500);
        assertEquals("https://ads-cdn.example/media/video-1200.mp4", vast.getMediaFileUrl(activity, video));
        assertEquals(15, vast.getAdDuration());
        JSONObject ad = vast.toJsonObject().getJSONObject("ad");
        assertEquals("vast-ad-1", ad.getString("id"));
        assertEquals("Stand-in video", ad.getString("title"));
        assertEquals("A video ad from the stand-in", ad.getString("description"));

        events.clear();
        // A broken VAST response fails with 1011; after the sleep and drain it is the only event,
        // with no received before it.
        adView("vast-broken", 1).cacheAd();
        await("error 1011");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error 1011"), events);
    }
}
