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
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.VmaxAdError;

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

    private VmaxAdView adView(String adSpotId, int uxType) {
        VmaxAdView adView = new VmaxAdView(activity, adSpotId, uxType);
        activity.setContentView(adView);
        adView.setAdListener(new VmaxAdListener() {
            @Override
            public void onAdReceived(VmaxAdView view) {
                events.add("received " + view.getAdSpotId());
            }

            @Override
            public void onAdReady(VmaxAdView view) {
                events.add("ready " + view.getAdSpotId());
            }

            @Override
            public void onAdRender(VmaxAdView view) {
                events.add("render " + view.getAdSpotId());
            }

            @Override
            public void onAdError(VmaxAdError error, VmaxAdView view) {
                events.add("error " + view.getAdSpotId() + " " + error.getErrorCode());
            }
        });
        return adView;
    }

    private void await(String event) throws InterruptedException {
        assertTrue("no '" + event + "' in " + events, TestSupport.await(() -> events.contains(event)));
    }

    private long count(String event) {
        return events.stream().filter(event::equals).count();
    }

    @Test
    public void routesEachMarkupAndShowsTheCachedAd() throws Exception {
        VmaxAdView banner = adView("banner", 0);
        banner.cacheAd();
        await("ready banner");
        assertEquals(List.of("received banner", "ready banner"), events);
        assertEquals(VmaxAdView.AdState.STATE_AD_READY, banner.getAdState());
        assertEquals("VMAX", banner.getVmaxAdPartner().getPartnerName());

        banner.showAd();
        await("render banner");
        assertTrue(banner.getChildAt(0) instanceof WebView);
        assertEquals(VmaxAdView.AdState.STATE_AD_STARTED, banner.getAdState());

        VmaxAdView nativeView = adView("native", 3);
        nativeView.cacheAd();
        await("ready native");
        assertEquals("Dorvero native", nativeView.getNativeAd().getTitle());
        assertEquals("Install", nativeView.getNativeAd().getCtaText());
    }

    @Test
    public void noFillAndServerErrorReachOnAdError() throws Exception {
        adView("unknown-spot", 0).cacheAd();
        await("error unknown-spot 1001");
        adView("server-error", 0).cacheAd();
        await("error server-error 1030");
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("ready")));
    }

    @Test
    public void backupAdIsServedOnALaterNoFill() throws Exception {
        adView("spare", 0).cacheAd();
        await("error spare 1001");
        // the backup fetched after that response is kept for the next no-fill
        assertTrue(TestSupport.await(() -> activity.getSharedPreferences("vmax_BackupAd_Pref", Context.MODE_PRIVATE)
                .contains("spare")));
        assertEquals("1", server.requests("/getad.php").get(1).params.get("backup"));

        adView("spare", 0).cacheAd();
        await("ready spare");
        assertFalse(activity.getSharedPreferences("vmax_BackupAd_Pref", Context.MODE_PRIVATE).contains("spare"));
    }

    @Test
    public void adTimeoutServesTheCachedBackupThroughCheckBackupAd() throws Exception {
        VmaxAdView slow = adView("slow", 0);
        slow.cacheAd();
        await("ready slow");
        assertTrue(TestSupport.await(() -> activity.getSharedPreferences("vmax_BackupAd_Pref", Context.MODE_PRIVATE)
                .contains("slow")));

        slow.setAdTimeout(1);
        slow.cacheAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestSupport.await(() -> count("ready slow") == 2));
        assertEquals(2, server.requests("/getad.php").stream().filter(r -> !r.params.containsKey("backup")).count());
    }

    @Test
    public void cancelAdStopsTheRequestAndTimeoutWithoutBackupReports1032() throws Exception {
        VmaxAdView slow = adView("slow", 0);
        slow.cacheAd();
        slow.cancelAd();
        await("error slow 1001");
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("ready slow"));

        VmaxAdView timedOut = adView("slow", 0);
        timedOut.setAdTimeout(1);
        timedOut.cacheAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("error slow 1032");
    }

    @Test
    public void targetingAndUserDataReachTheRequest() throws Exception {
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
            await("ready banner");
        } finally {
            sdk.setUserAge(0);
            sdk.setUserGender(null);
            sdk.setUserCity("");
            sdk.setUserState(null);
            sdk.setUserPincode(0);
            sdk.setLoginId(null);
            sdk.setCustomData(null);
        }
        Map<String, String> params = server.requests("/getad.php").get(0).params;
        Map<String, String> expected = Map.ofEntries(Map.entry("zoneid", "banner"), Map.entry("kw", "cricket"),
                Map.entry("lc", "hi"), Map.entry("pcat", "article"), Map.entry("scat", "sports"),
                Map.entry("ck_team", "blue"), Map.entry("ck_tier", "gold"), Map.entry("sz", "320x50"),
                Map.entry("age", "31"), Map.entry("gender", "F"), Map.entry("city", "Pune"), Map.entry("state", "MH"),
                Map.entry("pin", "411001"), Map.entry("lid", "login-7"));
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
        await("ready chunked");
        assertTrue(TestSupport.await(() -> server.requests("/beacon/kv.gif").size() >= 2));
        List<AdServerStub.Request> hits = server.requests("/beacon/kv.gif");
        hits.sort((a, b) -> Integer.parseInt(a.params.get("seq")) - Integer.parseInt(b.params.get("seq")));
        StringBuilder data = new StringBuilder();
        for (AdServerStub.Request hit : hits) {
            assertEquals("req-chunked-1", hit.params.get("request-id"));
            assertEquals(String.valueOf(hits.size()), hit.params.get("total"));
            assertTrue(hit.params.get("data").length() <= 40);
            data.append(hit.params.get("data"));
        }
        JSONObject keyValues = new JSONObject(URLDecoder.decode(data.toString(), StandardCharsets.UTF_8));
        assertEquals("en", keyValues.getString("ck_loa"));
        assertEquals("home", keyValues.getString("ck_pcat"));
    }

    @Test
    public void adStorageAndRequestBlocking() throws Exception {
        VmaxAdView stored = adView("banner", 0);
        stored.enableAdStorage(true);
        stored.cacheAd();
        await("ready banner");
        JSONObject kept = new JSONObject(activity.getSharedPreferences("AdStorage_pref", Context.MODE_PRIVATE)
                .getString("banner", "{}"));
        assertTrue(kept.getString("Body").contains("Dorvero banner"));

        VmaxAdView blocking = adView("blocking", 0);
        blocking.cacheAd();
        await("ready blocking");
        blocking.cacheAd();
        await("error blocking 1001");
        assertEquals(1, server.requests("/getad.php").stream()
                .filter(r -> "blocking".equals(r.params.get("zoneid")) && !r.params.containsKey("backup")).count());

        VmaxSdk.getInstance().setBlockAd(true, activity);
        try {
            adView("native", 3).cacheAd();
            await("error native 1001");
        } finally {
            VmaxSdk.getInstance().setBlockAd(false, activity);
        }
        assertEquals(0, server.requests("/getad.php").stream().filter(r -> "native".equals(r.params.get("zoneid"))).count());
    }

    @Test
    public void vastResponseIsParsedPicksItsMediaFileAndGivesItsJson() throws Exception {
        VmaxAdView video = adView("vast", 1);
        video.cacheAd();
        await("ready vast");
        VastResponse vast = video.getVastDto();
        assertEquals("3.0", vast.vastVersion);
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

        adView("vast-broken", 1).cacheAd();
        await("error vast-broken 1011");
    }
}
