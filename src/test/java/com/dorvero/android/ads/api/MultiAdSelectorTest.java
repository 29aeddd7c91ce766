/*
 * Tests offline multi-ad selection end to end. Each test builds campaign JSON, writes it through
 * MultiAdManager with store(), then reads it back with stored() and hands it to MultiAdSelector or
 * MultiAdSelector2. Every listener outcome is appended to the shared results list, and each ad's
 * headers go to headers. Assertions then read these lists, the stored preferences and the status
 * requests the server stub recorded. store() must run before a selection, because the selectors
 * receive only what stored() reads back from the preferences.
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
import android.webkit.WebViewClient;

import com.dorvero.adserver.AdServerStub;
import com.dorvero.android.ads.TestSupport;
import com.dorvero.android.ads.common.AdResponseListener;
import com.dorvero.android.ads.common.AdSelectionListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Offline multi-ad campaigns: stored by MultiAdManager, chosen by MultiAdSelector (one ad) and
 * MultiAdSelector2 (an ad pod by leftover duration), each ad checked at its status URL on the
 * ad-server stand-in; campaign targeting through CampaignQualifier's page and bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiAdSelectorTest {

    /**
     * The ad spot id. It is the preference key holding the spot's stored campaigns and the key
     * under "adspots" in the multi-ad data.
     */
    private static final String SPOT = "multiad";
    /**
     * A time far in the future, in epoch milliseconds. An ad or campaign whose expiry is later
     * than now is skipped by selection, as the first test shows with ad a2.
     */
    private static final long YEAR_2100 = 4102444800000L;

    private AdServerStub server;
    private Activity activity;
    private VmaxAdView adView;
    /**
     * Holds every outcome of every selection in one test as "ad <id> <body>" or "failed
     * <message>". JUnit builds a new instance per test, so the list starts empty each time.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The header map of each ad response, in arrival order, so headers.get(0) belongs to the first
     * ad served in the test.
     */
    private final List<Map<String, String>> headers = new ArrayList<>();

    /** Records the WebView CampaignQualifier creates, as the script's page would run in it. */
    @Implements(WebView.class)
    public static class ShadowQualifierWebView extends ShadowWebView {
        /**
         * Static so the test can reach a WebView that CampaignQualifier creates internally.
         * Because it outlives a single test, the targeting test sets it to null before each
         * selection.
         */
        static WebView last;
        /**
         * Robolectric injects the real WebView this shadow backs, so the hook can record the view
         * itself rather than its shadow.
         */
        @RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            // Recorded when a client is set, which happens on the qualifier's own WebView; super
            // still installs the client so the test can fire onPageFinished on it later.
            last = webView;
            super.setWebViewClient(client);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server stub, so the status requests it records count only that
        // test's checks.
        server = TestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is used only to build the pod controllers some tests pass in; it is never
        // loaded.
        adView = new VmaxAdView(activity, SPOT, 1);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer(server);
    }

    /**
     * Builds one video ad whose request-id is its id and whose single status URL names a status
     * file, such as noaction, DA or SC. The URL carries the [ccb] and [clientid] placeholders for
     * the selector to fill, and the same [ccb] sits in the markup. For example, ad("a1",
     * "noaction", 30) is checked at /status/noaction.json with ccb set to the value that also
     * replaces [ccb] in the served body.
     */
    private static JSONObject ad(String id, String status, int duration) throws Exception {
        return new JSONObject().put("ad", "<div>" + id + " [ccb]</div>")
                .put("adparams", new JSONObject().put("format", "video").put("video-duration", duration).put("request-id", id))
                .put("mod", new JSONObject().put("status-urls", new org.json.JSONArray()
                        .put("https://adserver.example/status/" + status + ".json?ccb=[ccb]&cid=[clientid]")));
    }

    /**
     * Keys each ad by its request-id under "ads". JSONObject.put replaces an earlier entry, so two
     * ads with the same id leave only the last one.
     */
    private static JSONObject campaign(int weight, JSONObject... ads) throws Exception {
        JSONObject adsObject = new JSONObject();
        for (int i = 0; i < ads.length; i += 1) {
            adsObject.put(ads[i].getJSONObject("adparams").getString("request-id"), ads[i]);
        }
        return new JSONObject().put("weight", weight).put("ads", adsObject);
    }

    /** Stores the ad spot's campaigns and its backup ads as the SDK keeps them. */
    private void store(JSONObject campaigns, JSONObject backupCampaigns) throws Exception {
        MultiAdManager.saveMultiAdResponse(activity, SPOT, new JSONObject().put("campaigns", campaigns).toString());
        JSONObject adSpot = new JSONObject();
        // A null argument leaves no "backup-ads" key at all. An empty object still writes
        // "backup-ads" with empty campaigns, and the exhaustion test relies on that difference.
        if (backupCampaigns != null) {
            adSpot.put("backup-ads", new JSONObject().put("campaigns", backupCampaigns));
        }
        MultiAdManager.setMultiAdData(new JSONObject().put("adspots", new JSONObject().put(SPOT, adSpot)).toString());
        MultiAdManager.cacheAdSpotConfig(SPOT);
    }

    private JSONObject stored() throws Exception {
        // Read afresh on every call, so a selection sees what earlier selections wrote back, such
        // as the expiry an SC action leaves.
        return new JSONObject(prefs().getString(SPOT, null));
    }

    private android.content.SharedPreferences prefs() {
        return activity.getApplicationContext().getSharedPreferences("multiAdPref", Context.MODE_PRIVATE);
    }

    /** Runs one selection of MultiAdSelector and returns what its listener heard. */
    private String select(String fcapHeader, InfiniteAdPodController pod, HashMap<String, String> params,
            String targeting) throws Exception {
        // results keeps growing across selections, so the wait below looks for an entry beyond
        // this count rather than for any entry.
        int before = results.size();
        MultiAdSelector selector = new MultiAdSelector(activity);
        selector.setAdListener(new AdResponseListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onAdResponse(HashMap<String, Object> response) {
                Map<String, String> h = (Map<String, String>) response.get("headers");
                headers.add(h);
                results.add("ad " + h.get("adId") + " " + response.get("body"));
            }

            @Override
            public void onAdFailed(String errorMessage) {
                results.add("failed " + errorMessage);
            }
        });
        // "client-7" is the client id substituted for [clientid] in status URLs. The pod and
        // params may both be null.
        selector.init(SPOT, fcapHeader, "client-7", pod, params);
        selector.setTargetingConfig(targeting, 0, 3);
        selector.startSelection(stored(), false);
        // With targeting, the answer comes only after the test drives the qualifier's page and
        // bridge, so the caller waits for the result itself.
        if (targeting != null) {
            return null;
        }
        assertTrue(TestSupport.await(() -> results.size() > before));
        return results.get(results.size() - 1);
    }

    private List<AdServerStub.Request> statusRequests() {
        return server.requests("/status/");
    }

    @Test
    public void offlineCampaignIsChosenByWeightAndServedAfterItsStatusCheck() throws Exception {
        // Given a future expiry, a2 is skipped even though its campaign is chosen.
        JSONObject skipped = ad("a2", "noaction", 30).put("expiry", YEAR_2100);
        // c0 has weight 0 and c1 weight 5; the expected result shows c1 being chosen.
        store(new JSONObject()
                .put("c0", campaign(0, ad("a0", "noaction", 30)))
                .put("c1", campaign(5, ad("a1", "noaction", 30), skipped)), null);

        String result = select(null, null, null, null);

        Map<String, String> h = headers.get(0);
        String ccb = h.get("ccbString");
        // The ccb value in the headers is the one substituted for [ccb] in the body.
        assertEquals("ad a1 <div>a1 " + ccb + "</div>", result);
        assertEquals("c1", h.get("campaignId"));
        assertEquals("vast", h.get("X-VSERV-MARKUP"));
        assertEquals("3", h.get("X-VSERV-CHUNK-SIZE"));
        // Only the served ad is checked: one request, carrying the same ccb and the client id.
        assertEquals(1, statusRequests().size());
        assertEquals("/status/noaction.json", statusRequests().get(0).path);
        assertEquals(ccb, statusRequests().get(0).params.get("ccb"));
        assertEquals("client-7", statusRequests().get(0).params.get("cid"));
    }

    @Test
    public void reachedFrequencyCapLeavesNoCampaign() throws Exception {
        // The campaign's frequency-cap limit is 3 under "i" and "d", and the fcap header passed to
        // select reports c1 at that count, so c1 cannot be chosen.
        JSONObject capped = campaign(5, ad("a1", "noaction", 30)).put("mod", new JSONObject()
                .put("fcr", new JSONObject().put("limit", new JSONObject().put("i", new JSONObject().put("d", 3)))));
        store(new JSONObject().put("c1", capped), null);

        assertEquals("failed Failed to Fetch ad", select("{\"i\": {\"c1\": {\"d\": 3}}}", null, null, null));

        // The capped campaign is recorded in preferences in exactly this JSON form, and no status
        // check is made.
        assertEquals("{\"camapigns\":[\"c1\"]}", prefs().getString("cappedCampaignList", null));
        assertTrue(statusRequests().isEmpty());
    }

    @Test
    public void deleteAdActionRemovesTheAdAndItsEmptiedCampaign() throws Exception {
        // The status file DA answers with the delete-ad action.
        store(new JSONObject().put("c1", campaign(5, ad("a1", "DA", 30))), null);

        assertEquals("failed Failed to Fetch ad", select(null, null, null, null));

        // Deleting the only ad empties c1, so the spot is left with no campaigns.
        assertFalse(MultiAdManager.hasCampaigns(SPOT));
    }

    @Test
    public void skipCampaignActionKeepsItsExpiryAndLaterSelectionsSkipIt() throws Exception {
        // The status file SC answers with the skip-campaign action.
        store(new JSONObject().put("c1", campaign(5, ad("a1", "SC", 30))), null);

        assertEquals("failed Failed to Fetch ad", select(null, null, null, null));
        assertEquals(YEAR_2100, stored().getJSONObject("campaigns").getJSONObject("c1").getLong("expiry"));

        // Every campaign is still skipped: no status check is made.
        assertEquals("failed Failed to Fetch ad", select(null, null, null, null));
        // The count is still 1: the second selection skips c1 by its expiry before any status
        // check.
        assertEquals(1, statusRequests().size());
    }

    @Test
    public void consumedBackupAdIsServedAgainOnceTheBackupHistoryIsCleared() throws Exception {
        // The backup ad's skip time is over: it is cleared and the backup data written back.
        store(new JSONObject(), new JSONObject().put("b1", campaign(1, ad("ba", "noaction", 30).put("expiry", 1000L))));
        // The SDK singleton holds the backup history, so it is cleared first to keep earlier tests
        // from leaking into this one.
        VmaxSdk sdk = VmaxSdk.getInstance();
        InfiniteAdPodController pod = new InfiniteAdPodController(activity, adView, null, false, true);
        sdk.clearBackupAds();

        assertTrue(select(null, pod, null, null).startsWith("ad ba"));
        // The pod records that the ad it was handed came from backup data.
        assertTrue(pod.isSelectedAdIsBackup());

        // The pod played it: the backup history holds it, so only clearing the history lets it run again.
        sdk.addConsumedBackupAd("ba");
        sdk.addConsumedBackupCampaign("b1");
        // With both the ad and its campaign in the history, ba is served again only after the
        // selection clears that history, as the next two checks show.
        assertTrue(select(null, pod, null, null).startsWith("ad ba"));
        assertTrue(sdk.getConsumedBackupAds().isEmpty());
        assertTrue(sdk.getConsumedBackupCampaigns().isEmpty());
    }

    @Test
    public void exhaustedCampaignsAfterThePreviousPairEndTheRequestWithOneFailure() throws Exception {
        // No production nor backup campaign left; the previous ad was from production.
        store(new JSONObject(), new JSONObject());
        InfiniteAdPodController pod = new InfiniteAdPodController(activity, adView, null, false, true);
        pod.setSelectedCampaign("c0");
        pod.setSelectedAdIsBackup(false);
        // The previous ad came from production and neither production nor backup campaigns remain,
        // which yields this message.
        assertEquals("failed No Fill. All campaigns are exausted. No backup ads available", select(null, pod, null, null));
        // The exhausted request reports one failure only, not one per step.
        assertEquals(1, results.size());

        // No backup data at all; the previous ad was a backup one.
        store(new JSONObject(), null);
        // With no backup data stored and the previous ad a backup one, the generic failure is
        // reported instead.
        pod.setSelectedAdIsBackup(true);
        assertEquals("failed Failed to Fetch ad", select(null, pod, null, null));
    }

    @Test
    public void anAdEntryThatIsNotAnObjectFailsTheRequest() throws Exception {
        // The ad entry is a string rather than an object.
        JSONObject broken = new JSONObject().put("weight", 5).put("ads", new JSONObject().put("a1", "a1"));
        store(new JSONObject().put("c1", broken), null);

        assertEquals("failed Error while selecting an ad", select(null, null, null, null));

        // MultiAdSelector2 reports the same error for the same stored data.
        assertEquals("failed Error while selecting an ad", selectOne());
    }

    /** Runs one single-ad selection of MultiAdSelector2 and returns what its listener heard. */
    private String selectOne() throws Exception {
        int before = results.size();
        MultiAdSelector2 selector = new MultiAdSelector2(activity);
        // A null pod with zero duration and latency asks MultiAdSelector2 for a single ad.
        selector.initialize(SPOT, null, "client-7", 0, 0, null, new HashMap<String, String>());
        selector.setTargeting(null, 0, 3);
        selector.setAdListener(new AdSelectionListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onAdReceived(HashMap<String, Object> response) {
                results.add("ad " + ((Map<String, String>) response.get("headers")).get("adId"));
            }

            @Override
            public void onAdFailed(String errorMessage) {
                results.add("failed " + errorMessage);
            }
        });
        selector.startAdSelection(stored(), false);
        assertTrue(TestSupport.await(() -> results.size() > before));
        return results.get(results.size() - 1);
    }

    @Test
    public void backupAdsWrittenBackByTheAdPodSelectorAreServedAgain() throws Exception {
        // The backup campaign's skip time is over: it is cleared and the backup data written back.
        store(new JSONObject(), new JSONObject().put("b1", campaign(1, ad("ba", "noaction", 30)).put("expiry", 1000L)));

        assertEquals("ad ba", selectOne());
        // The second selection serves ba again only because the first wrote the cleared backup
        // data back.
        assertEquals("ad ba", selectOne());
    }

    @Test
    @Config(shadows = ShadowQualifierWebView.class)
    public void campaignTargetingExpressionIsQualifiedThroughTheBridge() throws Exception {
        JSONObject targeted = campaign(5, ad("a1", "noaction", 30)).put("mod", new JSONObject()
                .put("targeting", new JSONObject().put("custom-data-expression", "ck_gender == 'male'")));
        store(new JSONObject().put("c1", targeted), null);
        HashMap<String, String> params = new HashMap<>();
        // The key and value carry spaces. The expected script call below shows both trimmed and
        // the "lc" entry left out.
        params.put("ck_gender ", " male ");
        params.put("lc", "en_IN");

        // The first pass answers true and the second false; results accumulates, so the awaited
        // count is 1 and then 2.
        for (boolean qualified : new boolean[] {true, false}) {
            ShadowQualifierWebView.last = null;
            select(null, null, params, "1");
            WebView webView = ShadowQualifierWebView.last;
            ShadowWebView page = shadowOf(webView);
            // The loaded page is a local file. Reading it confirms the script defining
            // matchTargetingExpression is in the page.
            String html = new String(Files.readAllBytes(new File(page.getLastLoadedUrl().substring("file://".length())).toPath()),
                    StandardCharsets.UTF_8);
            assertTrue(html.contains("matchTargetingExpression: function"));

            // The shadow WebView runs no page, so the test fires onPageFinished itself, after
            // which the qualifier evaluates the expression.
            page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
            assertEquals("cq.matchTargetingExpression(\"ck_gender == 'male'\",{\"ck_gender\":\"male\"})",
                    page.getLastEvaluatedJavascript());
            // The script's answer, as it calls the bridge.
            ((CampaignQualifier.JsBridge) page.getJavascriptInterface("cqJClass")).onMatchTargetingExpression(qualified);
            int count = qualified ? 1 : 2;
            assertTrue(TestSupport.await(() -> results.size() == count));
        }
        assertTrue(results.get(0).startsWith("ad a1"));
        assertEquals("failed Failed to Fetch ad", results.get(1));
        // Only the qualified pass reaches a status check.
        assertEquals(1, statusRequests().size());
    }

    @Test
    @Config(qualifiers = "land")
    public void adPodFillsTheLeftoverDurationWithTheLongestFittingAds() throws Exception {
        store(new JSONObject().put("c1", campaign(1, ad("d40", "noaction", 40), ad("d12", "noaction", 12),
                ad("d5", "noaction", 5), ad("d8", "noaction", 8), ad("d25", "noaction", 25))), null);
        // a sequential controller: its views are made only as the pod plays
        AdPodController podController = new AdPodController(activity, adView, null, false, true);
        MultiAdSelector2 selector = new MultiAdSelector2(activity);
        // 60 is the leftover pod duration and 1 the per-ad latency, as the trace below uses them.
        selector.initialize(SPOT, null, "client-7", 60, 1, podController, new HashMap<String, String>());
        selector.setTargeting(null, 0, 3);
        selector.setAdListener(new AdSelectionListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onAdReceived(HashMap<String, Object> response) {
                Map<String, String> h = (Map<String, String>) response.get("headers");
                results.add(h.get("adId") + " of " + h.get("leftOverDuration") + " " + h.get("X-VSERV-AD-ORIENTATION"));
            }

            @Override
            public void onAdFailed(String errorMessage) {
                results.add("failed " + errorMessage);
            }
        });

        selector.startAdSelection(stored(), false);

        // 60 s: the 40 s ad and 1 s latency leave 19, the 12 s ad then 6, the 5 s ad then none.
        assertTrue(TestSupport.await(podController::isPodPrepared));
        // the prepared pod takes no more ads
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first pod ad reaches the listener; the rest are kept in the controller's ad
        // list.
        assertEquals(Arrays.asList("d40 of 60 landscape"), results);
        List<String> pod = new ArrayList<>();
        for (ExtraData data : podController.getAdList()) {
            pod.add(data.getCustomData().get("adId"));
        }
        assertEquals(Arrays.asList("d40", "d12", "d5"), pod);
        // One status check is made per ad taken into the pod.
        assertEquals(3, statusRequests().size());
    }
}
